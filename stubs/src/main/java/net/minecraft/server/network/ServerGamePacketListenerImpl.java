// Stand-in for the host's Minecraft class (not served here): a player's game connection. Each handler
// first runs the injectors of the loaded mixins (it is already on the server thread, so those placed
// after vanilla's thread check run here too), then does its plain vanilla part.
package net.minecraft.server.network;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCommandBlockPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    private void inject(String method, Object packet) {
        FabricLoaderImpl.injectHead(ServerGamePacketListenerImpl.class, this, method, packet);
    }

    /** Moves the player and keeps the fall distance: it grows while falling and clears on the ground. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        inject("handleMovePlayer", packet);
        if (packet.hasPosition()) {
            double dy = packet.getY(0) - player.getY();
            if (!packet.isOnGround() && dy < 0) player.fallDistance -= dy;
            player.setPos(packet.getX(0), packet.getY(0), packet.getZ(0));
            player.level().updateChunks();
        }
        player.setOnGround(packet.isOnGround());
        if (packet.isOnGround()) player.fallDistance = 0;
    }

    public void handleInteract(ServerboundInteractPacket packet) { inject("handleInteract", packet); }
    public void handleAttack(ServerboundAttackPacket packet) { inject("handleAttack", packet); }
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) { inject("handleUseItemOn", packet); }

    /** A finished dig breaks the block. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        inject("handlePlayerAction", packet);
        if (packet.getAction() == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            player.level().setBlock(packet.getPos(), Level.AIR, 3);
        }
    }

    public void handleUseItem(ServerboundUseItemPacket packet) { inject("handleUseItem", packet); }
    public void handleAnimate(ServerboundSwingPacket packet) { inject("handleAnimate", packet); }
    public void handleContainerClick(ServerboundContainerClickPacket packet) { inject("handleContainerClick", packet); }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        inject("handleContainerClose", packet);
        player.containerMenu = new AbstractContainerMenu(0);
    }

    public void handleSignUpdate(ServerboundSignUpdatePacket packet) { inject("handleSignUpdate", packet); }
    public void handleSetCommandBlock(ServerboundSetCommandBlockPacket packet) { inject("handleSetCommandBlock", packet); }

    /** Sends a packet to the player's client; there is no client here, so nothing goes further. */
    public void send(Packet<?> packet) { inject("send", packet); }

    public void disconnect(Component reason) {
        server.getPlayerList().remove(player, reason);
    }
}
