package net.cynono.fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConsole;

/**
 * Starts the stand-in server with the mod, as Main does, in a working directory with no config and
 * no database, and runs console lines against it. Everything it prints is kept.
 */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    final MinecraftServer server;
    private final ServerConsole console;

    /** With a non-null config, that text is config/cynono.yml; with null the mod writes its defaults. */
    private TestServer(String config) throws Exception {
        Path dir = Path.of("config");
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (config != null) {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("cynono.yml"), config);
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = Main.startServer();
        console = new ServerConsole(server);
    }

    static TestServer start() throws Exception {
        return new TestServer(null);
    }

    /** Each entry becomes "checks.entries.KEY.enabled: true". */
    static TestServer withChecks(String... keys) throws Exception {
        StringBuilder yaml = new StringBuilder("checks:\n  enabled: true\n  entries:\n");
        for (String key : keys) yaml.append("    ").append(key).append(":\n      enabled: true\n");
        return new TestServer(yaml.toString());
    }

    static TestServer withConfig(String yaml) throws Exception {
        return new TestServer(yaml);
    }

    TestServer run(String... lines) throws InterruptedException {
        for (String line : lines) console.run(line);
        return this;
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** What /cynono violations NAME prints to the console. */
    String violations(String name) throws InterruptedException {
        int from = output().length();
        run("/cynono violations " + name);
        return output().substring(from);
    }

    @Override
    public void close() throws IOException, InterruptedException {
        if (server.isRunning()) run("stop");
        System.setOut(originalOut);
    }
}
