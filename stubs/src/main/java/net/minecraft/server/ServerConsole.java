// Stand-in console for the stand-in server: one line, one action, playing the part of the players'
// clients and of the operator. A line that is wrong prints why, and the server goes on.
package net.minecraft.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerConsole {
    private final MinecraftServer server;

    public ServerConsole(MinecraftServer server) {
        this.server = server;
    }

    public void run(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            // Minecraft's dedicated console runs every line as a command, with or without a
            // leading slash; here only a slashed line is a command, and any other line must be one
            // of the verbs below.
            if (w[0].startsWith("/")) {
                server.runCommand(line.trim().substring(1), new CommandSourceStack(server, null));
                return;
            }
            switch (w[0]) {
                case "join" -> server.getPlayerList().placeNewPlayer(w[1],
                    w.length > 4 ? d(w[2]) : 0.5, w.length > 4 ? d(w[3]) : 64, w.length > 4 ? d(w[4]) : 0.5);
                case "leave" -> player(w[1]).connection.disconnect(Component.literal("Left the game"));
                case "op" -> player(w[1]).setPermissionLevel(Integer.parseInt(w[2]));
                case "stop" -> server.stop();
                case "tick" -> {
                    for (int i = 0; i < Integer.parseInt(w[1]); i++) server.tick();
                }
                case "wait" -> server.waitFor(Long.parseLong(w[1]));
                case "move" -> conn(w[1]).handleMovePlayer(new ServerboundMovePlayerPacket(d(w[2]), d(w[3]), d(w[4]),
                    w.length > 7 ? (float) d(w[6]) : 0, w.length > 7 ? (float) d(w[7]) : 0, b(w[5]), true, w.length > 7));
                case "look" -> conn(w[1]).handleMovePlayer(new ServerboundMovePlayerPacket(0, 0, 0,
                    (float) d(w[2]), (float) d(w[3]), player(w[1]).onGround(), false, true));
                case "moves" -> {
                    for (int i = 0; i < Integer.parseInt(w[5]); i++) {
                        ServerPlayer player = player(w[1]);
                        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX() + d(w[2]),
                            player.getY() + d(w[3]), player.getZ() + d(w[4]), 0, 0, b(w[6]), true, false));
                        server.tick();
                    }
                }
                case "attack" -> conn(w[1]).handleAttack(new ServerboundAttackPacket(target(w[2])));
                case "interact" -> conn(w[1]).handleInteract(new ServerboundInteractPacket(target(w[2])));
                case "spawn" -> server.overworld().addEntity(new Entity(Integer.parseInt(w[1]), d(w[2]), d(w[3]), d(w[4]), 0.6f, 1.95f));
                case "place" -> conn(w[1]).handleUseItemOn(new ServerboundUseItemOnPacket(new BlockHitResult(pos(w, 2))));
                case "dig" -> conn(w[1]).handlePlayerAction(new ServerboundPlayerActionPacket(switch (w[2]) {
                    case "start" -> ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK;
                    case "stop" -> ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK;
                    case "abort" -> ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK;
                    default -> throw new IllegalArgumentException("dig takes start, stop or abort");
                }, pos(w, 3)));
                case "release" -> conn(w[1]).handlePlayerAction(new ServerboundPlayerActionPacket(
                    ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, new BlockPos(0, 0, 0)));
                case "use" -> conn(w[1]).handleUseItem(new ServerboundUseItemPacket());
                case "swing" -> conn(w[1]).handleAnimate(new ServerboundSwingPacket());
                case "click" -> conn(w[1]).handleContainerClick(new ServerboundContainerClickPacket());
                case "close" -> conn(w[1]).handleContainerClose(new ServerboundContainerClosePacket());
                case "sign" -> conn(w[1]).handleSignUpdate(new ServerboundSignUpdatePacket(new String[] {
                    String.join(" ", Arrays.copyOfRange(w, 2, w.length)), "", "", ""}));
                case "cmdblock" -> conn(w[1]).handleSetCommandBlock(new ServerboundSetCommandBlockPacket());
                case "velocity" -> conn(w[1]).send(new ClientboundSetEntityMotionPacket(player(w[1]).getId(),
                    new Vec3(d(w[2]), d(w[3]), d(w[4]))));
                case "block" -> server.overworld().setBlock(pos(w, 1), blockState(w[4]), 3);
                case "set" -> player(w[1]).set(w[2], Arrays.copyOfRange(w, 3, w.length));
                case "as" -> server.runCommand(line.trim().split("\\s+", 3)[2].replaceFirst("^/", ""),
                    new CommandSourceStack(server, player(w[1])));
                default -> throw new IllegalArgumentException("unknown verb");
            }
        } catch (RuntimeException e) {
            MinecraftServer.show("[error] " + line.trim() + ": " + e);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    private ServerGamePacketListenerImpl conn(String name) {
        return player(name).connection;
    }

    /** A player's name, or an entity id, which a client may send whether or not the entity exists. */
    private int target(String nameOrId) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(nameOrId);
        return player != null ? player.getId() : Integer.parseInt(nameOrId);
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** An id with optional properties, such as minecraft:stone_slab[type=top]. */
    private static BlockState blockState(String spec) {
        int bracket = spec.indexOf('[');
        String id = bracket < 0 ? spec : spec.substring(0, bracket);
        Map<String, String> properties = new HashMap<>();
        if (bracket >= 0) {
            for (String pair : spec.substring(bracket + 1, spec.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                properties.put(kv[0], kv[1]);
            }
        }
        return new BlockState(BuiltInRegistries.BLOCK.get(id), properties);
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static boolean b(String s) {
        if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException("expected true or false, got " + s);
        return s.equals("true");
    }
}
