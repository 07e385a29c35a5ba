// Stand-in for the host's Minecraft class (not served here): the players online.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserBanList bans = new UserBanList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public UserBanList getBans() { return bans; }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(p -> p.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        // Names match case-sensitively in this stub, unlike the game, which ignores case when
        // looking a player up by name.
        return players.stream().filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElse(null);
    }

    /** An offline-mode login: the id comes from the name. The player enters the level, then JOIN fires. */
    public ServerPlayer placeNewPlayer(String name, double x, double y, double z) {
        // Throws for a name already online, unlike the game, whose login instead disconnects the
        // earlier player with the same profile.
        if (getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server.nextEntityId(), new GameProfile(uuid, name), level, x, y, z);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        level.addEntity(player);
        level.updateChunks();
        MinecraftServer.show("[join] " + name + " (" + uuid + ")");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {}, server);
        return player;
    }

    /** DISCONNECT fires, then the player leaves the level. A player already gone is left alone. */
    public void remove(ServerPlayer player, Component reason) {
        if (!players.contains(player)) return;
        MinecraftServer.show("[disconnect " + player.getGameProfile().getName() + "] " + reason.getString());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.level().removeEntity(player);
        player.level().updateChunks();
    }
}
