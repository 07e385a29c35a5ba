/*
 * Turns a player's incoming game packets into records on that player's PlayerData, which the
 * platform adapter supplies by UUID, with one handler per packet type called from the mixin hooks.
 * Most handlers go through getData, which skips exempt Bedrock players and frozen players, while
 * movement and outgoing motion look data up themselves. Movement stores the last accepted position
 * and rotation, which later handlers such as block placement and attack tracking read back.
 * Packets judged malformed or abusive set a suspected exploit type on the data instead of being
 * recorded, and no handler can block a packet.
 */
package net.cynono.fabric.listener;

import java.util.UUID;

import net.cynono.common.player.PlayerData;
import net.cynono.fabric.CynoNoMod;
import net.cynono.fabric.platform.FabricPlatformAdapter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PacketListener {

    private final FabricPlatformAdapter platform;

    public PacketListener(FabricPlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Validates one movement packet and records it if it passes. Any early return also skips
     * recordMovementPacket and syncPlayerState for this packet.
     */
    public void onMovement(ServerPlayer player, ServerboundMovePlayerPacket packet) {
        UUID uuid = player.getUUID();
        // Looks data up itself rather than through getData, so a frozen player's movement is still
        // recorded. Creation is only the fallback after a plain lookup.
        PlayerData data = platform.getPlayerData(uuid);
        if (data == null) {
            data = platform.getOrCreatePlayerData(uuid);
            if (data == null) {
                return;
            }
        }

        if (platform.getConfig().getGeyser().isExempt() && data.isBedrock()) {
            return;
        }

        long now = System.currentTimeMillis();
        data.setLastMovementPacketTime(now);
        data.incrementPacketsThisTick();

        // The counter is checked after this packet's increment. Counts 1 to 3 pass, while 4 or
        // more set packet_flood and record neither position nor rotation.
        if (data.getPacketsThisTick() > 3) {
            data.setSuspectedExploit("packet_flood");
            return;
        }

        if (packet.hasPosition()) {
            // getX(0) and its siblings return the default only when the packet has no position,
            // which hasPosition has ruled out.
            double x = packet.getX(0);
            double y = packet.getY(0);
            double z = packet.getZ(0);

            // Non-finite coordinates are dropped without any flag, and the rotation part of the
            // same packet is ignored with them.
            if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)
                    || Double.isInfinite(x) || Double.isInfinite(y) || Double.isInfinite(z)) {
                return;
            }

            if (y < -64.0) {
                return;
            }

            // This applies only to the second or third counted packet. Example: a last Y of 64.000
            // and a new Y of 64.005 give dy 0.005, inside the open range 0.001 to 0.01, so
            // criticals_fake_y is set and the position is not stored; a dy of 0.5 or 0.0005
            // passes.
            if (data.getPacketsThisTick() > 1) {
                double dy = y - data.getLastY();
                if (Math.abs(dy) > 0.001 && Math.abs(dy) < 0.01) {
                    data.setSuspectedExploit("criticals_fake_y");
                    return;
                }
            }

            // The client-reported position becomes both the last and the last server position, so
            // later handlers read the coordinates accepted here.
            data.setLastPosition(x, y, z);
            data.setLastServerPosition(x, y, z);
            data.setLastOnGround(packet.isOnGround());
            data.addPositionSnapshot(x, y, z);
            data.resetMovementTicks();
        }

        if (packet.hasRotation()) {
            float yaw = packet.getYRot(0);
            float pitch = packet.getXRot(0);

            // Returning here happens after any position from this packet has already been stored.
            if (Float.isNaN(yaw) || Float.isNaN(pitch) || Float.isInfinite(yaw) || Float.isInfinite(pitch)) {
                return;
            }

            // Pitch must stay within -90 to 90 inclusive, and yaw has no range check.
            if (pitch > 90 || pitch < -90) {
                return;
            }

            data.setLastRotation(yaw, pitch);
            data.recordRotationSnapshot();
        }

        data.recordMovementPacket(now);
        platform.syncPlayerState(data, uuid);
    }

    /**
     * Interact and attack packets are both recorded as attacks on the packet's entity. An id not
     * found in the player's level is ignored.
     */
    public void onInteractEntity(ServerPlayer player, ServerboundInteractPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        Entity target = player.level().getEntity(packet.entityId());
        if (target != null) {
            // distanceTo measures between the two entities' positions, not their hitboxes, and is
            // recorded as reach.
            double dist = player.distanceTo(target);
            recordAttackWithTracking(player, data, target, dist);
        }
    }

    public void onAttack(ServerPlayer player, ServerboundAttackPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        Entity target = player.level().getEntity(packet.entityId());
        if (target != null) {
            double dist = player.distanceTo(target);
            recordAttackWithTracking(player, data, target, dist);
        }
    }

    /**
     * Order matters: the vertical step comes from the Y values stored by earlier movement packets,
     * taken before this attack is recorded. Example: a last Y of 65.2 and a Y before it of 65.5
     * give dy -0.3.
     */
    private void recordAttackWithTracking(ServerPlayer player, PlayerData data, Entity target, double dist) {
        double dy = data.getLastY() - data.getLastLastY();
        data.recordPreAttackYVelocity(dy);

        data.recordReachDistance(dist);
        // A critical hit as the game judges it: falling, and not sprinting, in water, climbing or
        // riding.
        boolean critical = player.fallDistance > 0 && !player.onGround() && !player.isSprinting()
            && !player.isInWater() && !player.onClimbable() && !player.isPassenger();
        data.recordAttack(
            target.getX(), target.getY(), target.getZ(),
            target.getBbWidth(), target.getBbHeight(),
            critical, dist
        );

        // The critical-hit total follows data's own isLastAttackCritical, read after recordAttack,
        // rather than the local flag.
        data.incrementAttackedEntities();
        data.incrementTotalAttacks();
        if (data.isLastAttackCritical()) {
            data.incrementTotalCriticalHits();
        }
    }

    /**
     * Records the clicked block's position from the hit result, together with the position and
     * rotation stored by the last accepted movement packet rather than the server's copy.
     */
    public void onBlockPlace(ServerPlayer player, ServerboundUseItemOnPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        BlockPos pos = packet.getHitResult().getBlockPos();
        data.recordBlockPlace(
            pos.getX(), pos.getY(), pos.getZ(),
            data.getLastX(), data.getLastY(), data.getLastZ(),
            data.getLastYaw(), data.getLastPitch()
        );
        data.recordBlockInteraction(pos.getX(), pos.getY(), pos.getZ());
        data.endItemUse();
    }

    public void onPlayerAction(ServerPlayer player, ServerboundPlayerActionPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        BlockPos pos = packet.getPos();
        ServerboundPlayerActionPacket.Action action = packet.getAction();

        // Only these four actions are handled. Others, such as dropping items or swapping hands,
        // do nothing.
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            data.startBlockBreak(pos.getX(), pos.getY(), pos.getZ(), System.currentTimeMillis());
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            // A finished break is counted and classified, while an abort below only ends it.
            data.endBlockBreak();
            data.incrementBlocksBroken();
            recordBlockBreakType(player, data, pos);
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            data.endBlockBreak();
        } else if (action == ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM) {
            data.endItemUse();
        }
    }

    public void onUseItem(ServerPlayer player, ServerboundUseItemPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        data.startItemUse(System.currentTimeMillis(), 30);

        // While elytra flying, any use-item packet counts as a boost, whatever item is held.
        if (data.isElytraFlying()) {
            data.boostElytra();
        }

        ItemStack item = player.getMainHandItem();
        if (item.is(Items.FISHING_ROD)) {
            long now = System.currentTimeMillis();
            // Only the main hand is checked for a rod. A start time of zero means no cast is
            // recorded, so this packet casts, and any other value reels.
            if (data.getFishingStartTime() == 0) {
                data.castFishingRod(now);
            } else {
                data.reelFishingRod(now);
            }
        }
    }

    public void onAnimate(ServerPlayer player, ServerboundSwingPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;
        data.recordRotationSnapshot();
    }

    public void onContainerClick(ServerPlayer player, ServerboundContainerClickPacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;
        // The open state is inferred from clicks, and only the close packet clears it.
        data.setClickedContainerThisTick(true);
        data.setInventoryOpen(true);
    }

    public void onContainerClose(ServerPlayer player, ServerboundContainerClosePacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;
        data.setInventoryOpen(false);
    }

    public void onSignUpdate(ServerPlayer player, ServerboundSignUpdatePacket packet) {
        PlayerData data = getData(player);
        if (data == null) return;

        // Any line over 100 characters sets oversized_sign and stops the loop, while null lines or
        // a null array pass. Example: a 101-character line is flagged and a 100-character one is
        // not.
        String[] lines = packet.getLines();
        if (lines != null) {
            for (String line : lines) {
                if (line != null && line.length() > 100) {
                    data.setSuspectedExploit("oversized_sign");
                    return;
                }
            }
        }
    }

    public void onSuspectedExploit(ServerPlayer player, String exploitType) {
        PlayerData data = getData(player);
        if (data == null) return;
        data.setSuspectedExploit(exploitType);
    }

    public void onEntityVelocity(UUID playerUuid, ClientboundSetEntityMotionPacket packet) {
        // Uses getPlayerData, so no data is created, and frozen or Bedrock players are not skipped
        // here.
        PlayerData data = platform.getPlayerData(playerUuid);
        if (data == null) return;

        if (platform.getServer() != null) {
            ServerPlayer player = platform.getServer().getPlayerList().getPlayer(playerUuid);
            // The send hook sees motion packets for every entity on this connection, and only
            // those carrying the player's own id pass. A zero vector leaves any earlier
            // expectation in place: (0, 0.4, 0) is stored and (0, 0, 0) is not.
            if (player != null && player.getId() == packet.id()) {
                Vec3 vel = packet.movement();
                double motX = vel.x();
                double motY = vel.y();
                double motZ = vel.z();
                if (motX != 0 || motY != 0 || motZ != 0) {
                    data.setExpectedVelocity(motX, motY, motZ);
                }
            }
        }
    }

    /**
     * Returns null, which makes the caller skip the packet, for a Bedrock player when the
     * exemption is on, when no data can be had, or when the data is frozen. The Bedrock check uses
     * existing data only, and otherwise data is created on first use.
     */
    private PlayerData getData(ServerPlayer player) {
        if (platform.getConfig().getGeyser().isExempt()) {
            PlayerData data = platform.getPlayerData(player.getUUID());
            if (data != null && data.isBedrock()) {
                return null;
            }
        }
        PlayerData data = platform.getOrCreatePlayerData(player.getUUID());
        if (data == null) return null;
        if (data.isFrozen()) return null;
        return data;
    }

    @SuppressWarnings("deprecation")
    private void recordBlockBreakType(ServerPlayer player, PlayerData data, BlockPos pos) {
        try {
            ServerLevel level = player.level();
            BlockState blockState = level.getBlockState(pos);
            Block block = blockState.getBlock();
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            if (key != null) {
                // A path ending in "_ore", or containing "debris", counts as ore; "spore_blossom"
                // does not. For example, "deepslate_iron_ore" becomes the type "iron".
                String path = key.getPath().toLowerCase();
                boolean isOre = path.endsWith("_ore") || path.contains("debris");
                if (isOre) {
                    data.recordOreBreak();
                    data.recordDimBreak(true);
                    // Example: nether_gold_ore gives nether_gold, while ancient_debris has no
                    // suffix to strip and stays ancient_debris.
                    String oreType = path.replace("deepslate_", "").replace("_ore", "");
                    data.recordOreTypeBreak(oreType);
                } else {
                    data.recordNonOreBreak();
                    data.recordDimBreak(false);
                }
            }
        } catch (Exception e) {
            CynoNoMod.LOGGER.warn("recordBlockBreakType error: {}", e.getMessage());
        }
    }
}
