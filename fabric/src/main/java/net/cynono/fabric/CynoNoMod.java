/*
 * Fabric entry point that loads the config, builds a platform adapter and the shared core, and
 * then wires server lifecycle, tick, connection and chunk events into that core. The order
 * matters: the Floodgate checker is initialized and the core is initialized before any handler is
 * registered. Every handler reaches the core through the static INSTANCE field, and handlers only
 * run later, once the server fires the events. The adapter gets its server reference only at
 * server start, not during initialization.
 */
package net.cynono.fabric;

import java.time.Instant;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.cynono.common.CynoNo;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.db.DatabaseManager;
import net.cynono.common.player.PlayerData;
import net.cynono.fabric.command.CynoNoCommands;
import net.cynono.fabric.config.FabricConfigLoader;
import net.cynono.fabric.listener.PacketListener;
import net.cynono.fabric.listener.PacketListenerHolder;
import net.cynono.fabric.listener.WorldListener;
import net.cynono.fabric.platform.FabricPlatformAdapter;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CynoNoMod implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");
    /**
     * Set once in onInitialize before any callback is registered; only the tick handler guards
     * against null, while the join, disconnect and stop handlers dereference it directly.
     */
    public static CynoNo INSTANCE;

    @Override
    public void onInitialize() {
        // Load config
        CynoNoConfig config = FabricConfigLoader.load();

        // Create platform adapter
        FabricPlatformAdapter platform = new FabricPlatformAdapter(config);

        // Initialize Floodgate checker
        platform.getFloodgateChecker().initialize();

        // Create and initialize CynoNo core
        INSTANCE = new CynoNo(config, platform);
        INSTANCE.initialize();

        // Server starting: set server reference
        ServerLifecycleEvents.SERVER_STARTING.register(platform::setServer);

        // Server tick: player data tick
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Skips player-data ticking unless the core exists and reports that it is running.
            if (INSTANCE != null && INSTANCE.isRunning()) {
                INSTANCE.getPlayerDataManager().tick();
            }
        });

        // Player join: create PlayerData + check ban
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            UUID uuid = handler.player.getUUID();

            // Check ban
            DatabaseManager.BanEntry activeBan =
                INSTANCE.getDatabaseManager().getActiveBan(uuid);
            if (activeBan != null) {
                // An expiry of 0 means a permanent ban; any other value is read as epoch
                // milliseconds and printed in ISO-8601 form by Instant.toString.
                String expiry = activeBan.expiresAt() == 0 ? "permanently" :
                    "until " + Instant.ofEpochMilli(activeBan.expiresAt());
                // The § codes are legacy chat formatting, red for the heading and gray for the
                // reason and expiry lines, which are separated by newlines.
                handler.player.connection.disconnect(Component.literal(
                    "§cBanned by CynoNo\n§7" + activeBan.reason()
                    + "\n§7" + expiry));
                // Returning here means a banned player never gets a PlayerData entry.
                return;
            }

            PlayerData data = INSTANCE.getPlayerDataManager().getOrCreate(uuid);
            Vec3 position = handler.player.position();

            // Initialize positions
            data.setLastPosition(position.x, position.y, position.z);
            data.setLastPosition(position.x, position.y, position.z);
            // The safe and server positions also start at the join position, so every tracked
            // position shares the same starting point.
            data.setLastSafePosition(position.x, position.y, position.z);
            data.setLastServerPosition(position.x, position.y, position.z);
            data.setLastOnGround(handler.player.onGround());

            // Check Bedrock via Floodgate
            if (platform.getFloodgateChecker().isFloodgateAvailable()) {
                boolean isBedrock = platform.getFloodgateChecker().isBedrockPlayer(uuid);
                // The Bedrock flag is only written when Floodgate is available; otherwise it keeps
                // whatever value PlayerData already holds.
                data.setBedrock(isBedrock);
            }

            // Check ViaVersion protocol
            if (platform.getVersionAdapter().isViaVersionAvailable()) {
                try {
                    // Reflection calls Via.getAPI() and then getPlayerVersion(UUID), so there is
                    // no compile-time dependency on ViaVersion. A missing class or method, or a
                    // result that is not an Integer, lands in the catch block. That block logs a
                    // warning and leaves the protocol version unset, and the join continues.
                    Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
                    Object api = viaClass.getMethod("getAPI").invoke(null);
                    Object proto = api.getClass()
                        .getMethod("getPlayerVersion", UUID.class)
                        .invoke(api, uuid);
                    data.setProtocolVersion((int) proto);
                } catch (Exception e) {
                    LOGGER.warn("ViaVersion check failed: {}", e.getMessage());
                }
            }

            // Set dimension
            var dimension = handler.player.level().dimension();
            // Dimension keys are compared by reference. The overworld maps to 0 and the nether to
            // -1, and every other dimension, including any added by other mods, maps to 1.
            if (dimension == Level.OVERWORLD) {
                data.setCurrentDimension(0);
            } else if (dimension == Level.NETHER) {
                data.setCurrentDimension(-1);
            } else {
                data.setCurrentDimension(1); // END
            }
        });

        // Player disconnect: remove data
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            // Player data is dropped on disconnect, so a reconnecting player starts again from
            // getOrCreate.
            INSTANCE.getPlayerDataManager().remove(uuid);
        });

        // Server stopping: shutdown
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            INSTANCE.shutdown();
        });

        // Chunks in and out of the world copy
        ServerChunkEvents.CHUNK_LOAD.register(WorldListener::onChunkLoad);
        // Chunk load and unload events are forwarded to WorldListener's static handlers.
        ServerChunkEvents.CHUNK_UNLOAD.register(WorldListener::onChunkUnload);

        // Register commands
        CynoNoCommands.register(INSTANCE);

        // Set up packet listener
        PacketListener packetListener = new PacketListener(platform);
        // The listener is published through the holder rather than registered with an event here.
        PacketListenerHolder.set(packetListener);

        LOGGER.info("CynoNo initialized");
    }
}
