/*
 * Hooks vanilla's per-player game packet handler and forwards each watched packet, along with the
 * connection's player, to the PacketListener held in PacketListenerHolder. Most hooks sit right
 * after the thread hand-off call, so the listener sees the packet before the rest of vanilla's
 * handling. Command block, command minecart and structure block edits are reported only as exploit
 * types, without reading the packet. The send hook watches outgoing packets rather than incoming
 * ones, feeding the listener the knockback the server sends.
 */
package net.cynono.fabric.mixin;

import net.cynono.fabric.listener.PacketListener;
import net.cynono.fabric.listener.PacketListenerHolder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the listener from vanilla's game packet handler, and from the packets it sends the player.
 * No hook cancels, so vanilla handling always continues afterwards with the same packet.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public class ServerGamePacketListenerImplMixin {

    /**
     * Vanilla runs a handler first on the network thread, where this call hands the packet to the
     * server thread and leaves, then again on the server thread. Hooks placed right after it see
     * each packet once, on the server thread.
     */
    private static final String ON_SERVER_THREAD = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread";

    /**
     * The player this connection belongs to, read from the target class; each hook passes it on as
     * the packet's sender.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Does nothing until PacketListenerHolder has been set, so packets arriving before then are
     * never observed. The cynono$ prefix keeps injected names from clashing with members of the
     * target class.
     */
    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleMovePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onMovement(this.player, packet);
        }
    }

    /**
     * Interact and attack packets both end in the listener's attack tracking.
     */
    @Inject(method = "handleInteract", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onInteractEntity(this.player, packet);
        }
    }

    @Inject(method = "handleAttack", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleAttack(ServerboundAttackPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onAttack(this.player, packet);
        }
    }

    /**
     * Fires for every use-on packet, whether or not a block ends up placed.
     */
    @Inject(method = "handleUseItemOn", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleUseItemOn(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onBlockPlace(this.player, packet);
        }
    }

    /**
     * Runs before vanilla applies the action, so a finished break still finds the block in the
     * world when the listener classifies it.
     */
    @Inject(method = "handlePlayerAction", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandlePlayerAction(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onPlayerAction(this.player, packet);
        }
    }

    /**
     * Use-item packets drive item-use timing, elytra boosts and fishing-rod state in the listener.
     */
    @Inject(method = "handleUseItem", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleUseItem(ServerboundUseItemPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onUseItem(this.player, packet);
        }
    }

    @Inject(method = "handleAnimate", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleAnimate(ServerboundSwingPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onAnimate(this.player, packet);
        }
    }

    /**
     * Click and close together drive the listener's inventory-open flag.
     */
    @Inject(method = "handleContainerClick", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleContainerClick(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onContainerClick(this.player, packet);
        }
    }

    @Inject(method = "handleContainerClose", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleContainerClose(ServerboundContainerClosePacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onContainerClose(this.player, packet);
        }
    }

    /**
     * Vanilla filters sign text before any hand-off to the server thread, so this hook stays at
     * HEAD.
     */
    @Inject(method = "handleSignUpdate", at = @At("HEAD"))
    private void cynono$onHandleSignUpdate(ServerboundSignUpdatePacket packet, CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onSignUpdate(this.player, packet);
        }
    }

    /**
     * This handler and the two below take no packet argument, since only the exploit type is
     * reported. Every such packet reaches the listener, whatever its contents.
     */
    @Inject(method = "handleSetCommandBlock", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleSetCommandBlock(CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onSuspectedExploit(this.player, "command_block");
        }
    }

    @Inject(method = "handleSetCommandMinecart", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleSetCommandMinecart(CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onSuspectedExploit(this.player, "command_minecart");
        }
    }

    @Inject(method = "handleSetStructureBlock", at = @At(value = "INVOKE", target = ON_SERVER_THREAD, shift = At.Shift.AFTER))
    private void cynono$onHandleSetStructureBlock(CallbackInfo ci) {
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null) {
            listener.onSuspectedExploit(this.player, "structure_block");
        }
    }

    /**
     * Motion packets sent to this player become the knockback the velocity checks expect.
     */
    @Inject(method = "send", at = @At("HEAD"))
    private void cynono$onSend(Packet<?> packet, CallbackInfo ci) {
        // send runs for every outgoing packet. The type pattern keeps out all but motion packets,
        // and the listener then matches the entity id.
        PacketListener listener = PacketListenerHolder.get();
        if (listener != null && packet instanceof ClientboundSetEntityMotionPacket motion) {
            listener.onEntityVelocity(this.player.getUUID(), motion);
        }
    }
}
