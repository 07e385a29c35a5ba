// Stand-in for the host's Minecraft class (not served here): a dedicated server with one level. It fires
// the mod's events and ticks every 50 ms of real time; it has no physics, networking or world generation.
package net.minecraft.server;

import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static final long TICK_MILLIS = 50;

    private final PlayerList playerList = new PlayerList(this);
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private int nextEntityId = 1;
    private long nextTickAt;
    private boolean running;

    /** Prints what reaches people, without the § colour codes. */
    public static void show(String text) {
        System.out.println(text.replaceAll("§.", ""));
    }

    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    public Path getServerDirectory() { return Path.of(""); }
    public boolean isRunning() { return running; }
    public int nextEntityId() { return nextEntityId++; }

    /** Everything here runs on the one server thread, so a task runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        nextTickAt = System.currentTimeMillis();
        show("[server] started");
    }

    public long millisUntilTick() {
        return Math.max(0, nextTickAt - System.currentTimeMillis());
    }

    /** Waits until the tick is due, then ends it; ticks are due every 50 ms, and a late one is caught up. */
    public void tick() throws InterruptedException {
        Thread.sleep(millisUntilTick());
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        nextTickAt += TICK_MILLIS;
    }

    /** Real time passes, and the server ticks as the ticks come due. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (nextTickAt <= end) tick();
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
    }

    /** A command line without its slash; an error goes back to whoever ran it. */
    public void runCommand(String command, CommandSourceStack source) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (var player : playerList.getPlayers()) playerList.remove(player, Component.literal("Server closed"));
        running = false;
        show("[server] stopped");
    }
}
