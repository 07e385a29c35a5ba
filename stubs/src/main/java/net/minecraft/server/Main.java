// Stand-in entry point of the dedicated server: loads the mods as Fabric Loader does, starts the server,
// and reads console lines from standard input or from the file given as argument. While no line is
// waiting, the server keeps ticking; the end of the input stops it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public class Main {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in));
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                MinecraftServer.show("[error] console: " + e);
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();

        MinecraftServer server = startServer();
        ServerConsole console = new ServerConsole(server);
        while (server.isRunning()) {
            Optional<String> line = lines.poll(server.millisUntilTick(), TimeUnit.MILLISECONDS);
            if (line == null) server.tick();
            else if (line.isEmpty()) server.stop();
            else console.run(line.get());
        }
    }

    /** Mods initialize first, then the server starts. */
    public static MinecraftServer startServer() throws Exception {
        FabricLoaderImpl.INSTANCE.load();
        MinecraftServer server = new MinecraftServer();
        server.start();
        return server;
    }
}
