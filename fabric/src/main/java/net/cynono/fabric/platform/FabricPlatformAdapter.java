/*
 * Bridges the platform-independent common code to a Fabric server by looking up live ServerPlayer
 * objects by UUID and reading or acting on them. It owns one CheckManager, FloodgateChecker and
 * VersionAdapter, and it holds the server and config it is given through setters. The server stays
 * null until setServer is called; until then the player methods return fixed defaults or do
 * nothing. syncPlayerState copies many fields from a player into a PlayerData at once, and the
 * other lookups each fetch a single value when asked. Per-player data is kept in the player data
 * manager reached through CynoNoMod.INSTANCE.
 */
package net.cynono.fabric.platform;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.cynono.common.PlatformAdapter;
import net.cynono.common.checks.CheckManager;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;
import net.cynono.common.util.FloodgateChecker;
import net.cynono.common.util.VersionAdapter;
import net.cynono.fabric.CynoNoMod;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

/**
 * Fabric implementation of PlatformAdapter.
 * Version-independent using reflection where needed.
 */
public class FabricPlatformAdapter implements PlatformAdapter {

    /**
     * Null until setServer runs, and every method that touches players checks it first;
     * setServer(null) brings back the defaults.
     */
    private MinecraftServer server;
    /**
     * Not final, so setConfig can swap in a new config on the same adapter without rebuilding the
     * managers.
     */
    private CynoNoConfig config;
    private final CheckManager checkManager;
    private final FloodgateChecker floodgateChecker;
    private final VersionAdapter versionAdapter;

    public FabricPlatformAdapter(CynoNoConfig config) {
        this.config = config;
        this.checkManager = new CheckManager();
        this.floodgateChecker = new FloodgateChecker();
        this.versionAdapter = new VersionAdapter();
    }

    @Override
    public String getVersion() {
        // The id "cynono" must match the mod id that the loader registered, or the fixed fallback
        // below is returned.
        Optional<ModContainer> container = FabricLoader.getInstance()
            .getModContainer("cynono");
        if (container.isPresent()) {
            return container.get().getMetadata().getVersion().getFriendlyString();
        }
        // Fallback when no mod container with id "cynono" is loaded.
        return "1.0.0";
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }

    public void setConfig(CynoNoConfig config) {
        this.config = config;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public CynoNoConfig getConfig() {
        return config;
    }

    @Override
    public CheckManager getCheckManager() {
        return checkManager;
    }

    @Override
    public FloodgateChecker getFloodgateChecker() {
        return floodgateChecker;
    }

    public VersionAdapter getVersionAdapter() {
        return versionAdapter;
    }

    /**
     * Only reads from the manager; getOrCreatePlayerData is the variant that also creates an entry
     * when none exists.
     */
    public PlayerData getPlayerData(UUID uuid) {
        return CynoNoMod.INSTANCE.getPlayerDataManager().get(uuid);
    }

    public PlayerData getOrCreatePlayerData(UUID uuid) {
        return CynoNoMod.INSTANCE.getPlayerDataManager().getOrCreate(uuid);
    }

    public List<ServerPlayer> getOnlinePlayers() {
        // Returns an immutable empty list when there is no server, so callers can loop over the
        // result without a null check.
        if (server == null) {
            return List.of();
        }
        return server.getPlayerList().getPlayers();
    }

    /**
     * Overwrites the snapshot from the live player on each call, so the values reflect only the
     * moment of the call. If the player is offline, nothing in data changes.
     */
    public void syncPlayerState(PlayerData data, UUID uuid) {
        if (server == null) {
            return;
        }

        try {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                return;
            }

            // Elytra flying
            data.setElytraFlying(player.isFallFlying());

            // Vehicle
            Entity vehicle = player.getVehicle();
            if (vehicle != null) {
                data.setInVehicle(true);
                // The vehicle type is the lowercased simple class name, so an entity of class Boat
                // gives "boat"; it is cleared to "" when the player is not riding anything.
                data.setVehicleType(vehicle.getClass().getSimpleName().toLowerCase());
            } else {
                data.setInVehicle(false);
                data.setVehicleType("");
            }

            // Horizontal collision
            data.setHorizontalCollision(player.horizontalCollision);

            // Health
            data.updateHealth(player.getHealth());

            // Inventory open (simplified - check if player has any open container)
            data.setInventoryOpen(player.containerMenu.containerId != 0);

            // Game mode
            GameType gameType = player.gameMode.getGameModeForPlayer();
            // Maps the game mode to a number: creative is 1, adventure is 2, spectator is 3, and
            // anything else, meaning survival, is 0.
            int gameMode = gameType == GameType.CREATIVE ? 1 : gameType == GameType.SPECTATOR ? 3 : gameType == GameType.ADVENTURE ? 2 : 0;
            data.setGameMode(gameMode);

            // Abilities
            data.setAllowFlying(player.getAbilities().mayfly);
            data.setFlying(player.getAbilities().flying);

            // Potion effects
            Collection<MobEffectInstance> effects = player.getActiveEffects();
            // Each amplifier is reset to -1, meaning the effect is absent, before the loop, so an
            // effect that has worn off does not keep its old value. An active Speed II has
            // amplifier 1.
            data.setSpeedAmplifier(-1);
            data.setJumpAmplifier(-1);
            data.setLevitationAmplifier(-1);
            data.setSlowFallingAmplifier(-1);
            data.setDolphinsGraceAmplifier(-1);

            if (effects != null) {
                for (MobEffectInstance effect : effects) {
                    var holder = effect.getEffect();
                    var type = holder.value();
                    var key = BuiltInRegistries.MOB_EFFECT.getKey(type);
                    // An effect type that has no registry key is skipped instead of being matched
                    // by name.
                    if (key == null) continue;
                    // Only the path of the key is compared, so the namespace is ignored and any
                    // effect whose path matches is counted.
                    String effectName = key.getPath();
                    if ("speed".equals(effectName)) {
                        data.setSpeedAmplifier(effect.getAmplifier());
                    }
                    if ("jump_boost".equals(effectName)) {
                        data.setJumpAmplifier(effect.getAmplifier());
                    }
                    if ("levitation".equals(effectName)) {
                        data.setLevitationAmplifier(effect.getAmplifier());
                    }
                    if ("slow_falling".equals(effectName)) {
                        data.setSlowFallingAmplifier(effect.getAmplifier());
                    }
                    if ("dolphins_grace".equals(effectName)) {
                        data.setDolphinsGraceAmplifier(effect.getAmplifier());
                    }
                }
            }

            // Movement state
            data.setSneaking(player.isShiftKeyDown());
            data.setSprinting(player.isSprinting());
            data.setSwimming(player.isSwimming());

            // Using item (simplified - check if using any item)
            data.setUsingItem(player.isUsingItem());
            data.setBlocking(player.isBlocking());

        } catch (Exception e) {
            // A failure partway through leaves the fields set before it in place, and the rest
            // keep their old values.
            CynoNoMod.LOGGER.warn("syncPlayerState failed for {}: {}", uuid, e.getMessage());
        }
    }

    public float getHealth(UUID uuid) {
        // When there is no server or the player is offline, the result is 20.0f rather than an
        // error.
        if (server == null) return 20.0f;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return 20.0f;
        return player.getHealth();
    }

    public boolean hasContainerOpen(UUID uuid) {
        if (server == null) return false;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return false;
        // A container id other than 0 counts as an open container, the same test that
        // syncPlayerState uses.
        return player.containerMenu.containerId != 0;
    }

    public int getGameMode(UUID uuid) {
        if (server == null) return 0;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return 0;
        GameType gm = player.gameMode.getGameModeForPlayer();
        // Uses the same mapping as syncPlayerState and returns 0 when the server or player is
        // missing.
        return gm == GameType.CREATIVE ? 1 : gm == GameType.SPECTATOR ? 3 : gm == GameType.ADVENTURE ? 2 : 0;
    }

    public boolean hasPermission(UUID uuid, int level) {
        if (server == null) return false;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null) return false;
        
        try {
            // Called directly, so the name is remapped with the game's. A failed call reports no
            // permission.
            return player.hasPermissions(level);
        } catch (Exception e) {
            return false;
        }
    }

    public void teleportPlayer(UUID uuid, double x, double y, double z) {
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            // Teleports within the player's current level; an offline player is ignored silently.
            player.teleportTo(x, y, z);
        }
    }

    public void kickPlayer(UUID uuid, String reason) {
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            // The reason is sent as literal text, so it is shown to the player exactly as given.
            player.connection.disconnect(Component.literal(reason));
        }
    }

    /**
     * With a server, the task is passed to the server's execute method; without one, a new unnamed
     * thread is started for each task.
     */
    public void runAsync(Runnable task) {
        if (server != null) {
            server.execute(task);
        } else {
            new Thread(task).start();
        }
    }

    public String getDataDirectory() {
        if (server != null) {
            // Resolved under the server directory; the fallback is a relative path that depends on
            // the process working directory.
            return server.getServerDirectory().resolve("config/cynono").toString();
        }
        return "config/cynono";
    }

    public void log(String message) {
        CynoNoMod.LOGGER.info(message);
    }

    public void alert(String message) {
        // Does nothing at all when there is no server, including no log line.
        if (server != null) {
            String prefix = "§8[§cCynoNo§8] §7";
            MutableComponent text = Component.literal(prefix + message);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (isOp(player)) {
                    player.sendSystemMessage(text);
                }
            }
            // Logs the message without the chat prefix, once per alert, whether or not any op is
            // online.
            CynoNoMod.LOGGER.warn(message);
        }
    }

    /**
     * Treats permission level 2 as op. If that call throws, it looks up a public isOp(GameProfile)
     * method on the player list's runtime class and calls it by reflection.
     */
    public boolean isOp(ServerPlayer player) {
        if (server == null) return false;
        try {
            return player.hasPermissions(2);
        } catch (Exception e) {
            // Fallback: use server player op check
            try {
                Method isOpMethod = server.getPlayerList().getClass()
                    .getMethod("isOp", GameProfile.class);
                return (boolean) isOpMethod.invoke(server.getPlayerList(), player.getGameProfile());
            } catch (Exception e2) {
                // Any failure in the reflective lookup or call, including a missing method, gives
                // false.
                return false;
            }
        }
    }
}
