/*
 * Registers the /cynono operator command tree with Brigadier and carries out each subcommand
 * against one shared CynoNo instance. The register method hooks Fabric's command registration
 * event, and every branch lambda closes over that same instance. Most handlers resolve a target
 * from the "player" argument and act on the server through disconnects, the ban list and the
 * camera, and on CynoNo's player data, config and database. They then reply to the command source
 * with § colour-coded text. Each handler returns 1 whatever the outcome and reports failures as
 * chat messages instead of throwing.
 */
package net.cynono.fabric.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.cynono.common.CynoNo;
import net.cynono.common.checks.CheckManager;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.db.DatabaseManager;
import net.cynono.common.player.PlayerData;
import net.cynono.common.player.PlayerDataManager;
import net.cynono.fabric.config.FabricConfigLoader;
import net.cynono.fabric.platform.FabricPlatformAdapter;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

/**
 * Fabric command system using Brigadier.
 */
public class CynoNoCommands {

    /**
     * Prefix for short replies: § codes are Minecraft formatting codes, here gold for the tag and
     * white for the text after it.
     */
    private static final String PREFIX = "§6[CynoNo] §f";

    /**
     * Only the event callback adds the tree, so the commands exist once the registration event
     * fires after this call.
     */
    public static void register(CynoNo instance) {
        // The callback can fire more than once per server run, so each registration rebuilds the
        // whole tree around the same CynoNo instance.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            registerMainCommand(dispatcher, instance);
        });
    }

    /**
     * Builds everything under one root literal; each executes lambda hands the context and the
     * captured instance straight to a handler below.
     */
    private static void registerMainCommand(CommandDispatcher<CommandSourceStack> dispatcher, CynoNo instance) {
        // The requires check sits on the root literal, so permission level 2 gates every
        // subcommand and the bare help output alike. The argument names "player" and "duration"
        // must match the names the handlers pass to EntityArgument.getPlayer and
        // IntegerArgumentType.getInteger, or those lookups throw. The lower bound of 1 on duration
        // makes Brigadier reject zero or negative values before tempbanCommand runs. debug has its
        // own executes plus a child argument, so it works with or without a player.
        dispatcher.register(
            Commands.literal("cynono")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.literal("info")
                                .executes(ctx -> infoCommand(ctx, instance)))
                        .then(Commands.literal("alerts")
                                .executes(ctx -> toggleAlerts(ctx, instance)))
            .then(Commands.literal("freeze")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> freezeCommand(ctx, instance))))
            .then(Commands.literal("kick")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> kickCommand(ctx, instance))))
            .then(Commands.literal("ban")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> banCommand(ctx, instance))))
            .then(Commands.literal("tempban")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("duration", IntegerArgumentType.integer(1))
                        .executes(ctx -> tempbanCommand(ctx, instance)))))
            .then(Commands.literal("spectate")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> spectateCommand(ctx, instance))))
            .then(Commands.literal("violations")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> violationsCommand(ctx, instance))))
            .then(Commands.literal("history")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> historyCommand(ctx, instance))))
            .then(Commands.literal("reload")
                .executes(ctx -> reloadCommand(ctx, instance)))
            .then(Commands.literal("debug")
                .executes(ctx -> debugCommand(ctx, instance))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> debugPlayerCommand(ctx, instance))))
            .executes(ctx -> {
                // Runs for a bare /cynono with no subcommand; keep this help text in step with the
                // branches registered above.
                ctx.getSource().sendSystemMessage(Component.literal(
                    "§6CynoNo §7v" + instance.getPlatform().getVersion() + "\n" +
                    "§fCommands:\n" +
                    "§e/cynono info §7- Show plugin info\n" +
                    "§e/cynono alerts §7- Toggle alerts\n" +
                    "§e/cynono freeze <player> §7- Freeze a player\n" +
                    "§e/cynono kick <player> §7- Kick a player\n" +
                    "§e/cynono ban <player> §7- Ban a player\n" +
                    "§e/cynono tempban <player> <seconds> §7- Temporarily ban a player (duration in seconds)\n" +
                    "§e/cynono spectate <player> §7- Spectate a player\n" +
                    "§e/cynono violations <player> §7- Show violations\n" +
                    "§e/cynono history <player> §7- Violation history from DB\n" +
                    "§e/cynono reload §7- Reload config\n" +
                    "§e/cynono debug [player] §7- Debug info"));
                // Returning 1 tells Brigadier one command ran; the handlers below return 1 on
                // their failure paths too.
                return 1;
            })
        );
    }

    // ─── Subcommand handlers ──────────────────────────────────────────────────

    private static int infoCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        CommandSourceStack src = ctx.getSource();
        // Check counts come from the platform's check manager, while player count and TPS come
        // from the player data manager.
        CheckManager cm = instance.getPlatform().getCheckManager();
        PlayerDataManager pdm = instance.getPlayerDataManager();

        // TPS is rounded to one decimal, so 19.96 shows as 20.0; the last two lines show a tick or
        // a cross depending on whether ViaVersion and Floodgate were detected.
        src.sendSystemMessage(Component.literal(
            "§6=== CynoNo Info ===\n" +
            "§fRunning: §a" + instance.isRunning() + "\n" +
            "§fTotal checks: §e" + cm.getCheckCount() + "\n" +
            "§fActive checks: §e" + cm.getActiveCheckCount() + "\n" +
            "§fPlayers tracked: §e" + pdm.getPlayerCount() + "\n" +
            "§fTPS: §e" + String.format("%.1f", pdm.getTps()) + "\n" +
            "§fViaVersion: §e" + (instance.getVersionAdapter().isViaVersionAvailable() ? "✓" : "✗") + "\n" +
            "§fFloodgate: §e" + (instance.getPlatform().getFloodgateChecker().isFloodgateAvailable() ? "✓" : "✗")));
        return 1;
    }

    private static int toggleAlerts(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        CynoNoConfig.AlertsConfig config = instance.getConfig().getAlerts();
        // Flips the shared alerts flag on the config object in memory, not a per-player setting
        // (PlayerData has its own alerts flag, shown by debugPlayerCommand).
        config.setEnabled(!config.isEnabled());
        // The flag is read again after the flip, so the reply reports the new state.
        ctx.getSource().sendSystemMessage(Component.literal(
            PREFIX + "Alerts: " + (config.isEnabled() ? "§aEnabled" : "§cDisabled")));
        return 1;
    }

    private static int freezeCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            // Uses getOrCreate, unlike the get used in violationsCommand and debugPlayerCommand,
            // so freezing a player with no tracked data yet creates an entry to hold the flag.
            PlayerData data = instance.getPlayerDataManager()
                .getOrCreate(player.getUUID());
            // This toggles: running the command twice on the same player unfreezes them. Both
            // messages below read isFrozen after the flip, so they agree with the new state.
            data.setFrozen(!data.isFrozen());
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§f" + player.getName().getString() + " " +
                    (data.isFrozen() ? "§cfrozen" : "§aunfrozen")));
            player.sendSystemMessage(Component.literal(
                "§cYou have been " + (data.isFrozen() ? "frozen" : "unfrozen") + " by a moderator."));
        } catch (Exception e) {
            // Reached when EntityArgument.getPlayer finds no matching player, but also on any
            // other exception in the block; every such case gets the same reply.
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }

    private static int kickCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            // Only disconnects: nothing goes to the ban list or database, so the player can rejoin
            // at once.
            player.connection.disconnect(Component.literal("§cKicked by CynoNo"));
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "Kicked " + player.getName().getString()));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }

    private static int banCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            // UUID and name are captured before the disconnect and used for the database record
            // and the reply.
            UUID uuid = player.getUUID();
            String name = player.getName().getString();

            // The player is disconnected before the ban entry is added, so if adding the entry
            // fails the player is kicked but not listed as banned by the server.
            player.connection.disconnect(Component.literal("§cBanned by CynoNo"));
            UserBanList banList = ctx.getSource().getServer().getPlayerList().getBans();
            GameProfile profile = player.getGameProfile();
            try {
                // The entry is built directly, so its names are remapped with the game's: no
                // creation date, source CynoNo, no expiry. Any failure here is swallowed, so the
                // success message and the database record still follow.
                banList.add(new UserBanListEntry(profile, null, "CynoNo", null, "Banned by CynoNo"));
            } catch (Exception ignored) {}

            DatabaseManager db = instance.getDatabaseManager();
            // Skipped when no database manager exists. An expiry of 0L is what historyCommand
            // reads as a ban with no expiry time.
            if (db != null) db.recordBan(uuid, name, "Banned by CynoNo", "CynoNo", "", 0L);
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "Banned " + name));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }

    /**
     * Follows the same sequence as banCommand (disconnect, ban list entry, database record,
     * reply), but with a computed expiry instead of none.
     */
    private static int tempbanCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            int durationSeconds = IntegerArgumentType.getInteger(ctx, "duration");
            // The long literal 1000L widens the product, so 3,000,000 seconds gives 3,000,000,000
            // ms instead of overflowing int. Example: duration 3600 gives 3,600,000 ms, formatted
            // as "1h 0m", and expiresAt is the current epoch time plus that.
            long durationMs = durationSeconds * 1000L;
            long expiresAt = System.currentTimeMillis() + durationMs;
            UUID uuid = player.getUUID();
            String name = player.getName().getString();
            // Formatted once and reused in the disconnect text, the ban reason, the database
            // reason and the reply, so all four show the same duration.
            String formatted = formatDuration(durationMs);

            player.connection.disconnect(Component.literal(
                "§cTemporarily banned by CynoNo\n§7Duration: " + formatted));

            UserBanList banList = ctx.getSource().getServer().getPlayerList().getBans();
            GameProfile profile = player.getGameProfile();
            try {
                // Unlike a permanent ban, this entry expires at expiresAt, as the database record
                // below does.
                banList.add(new UserBanListEntry(profile, null, "CynoNo (tempban)",
                    new Date(expiresAt), "Tempbanned: " + formatted));
            } catch (Exception ignored) {}

            DatabaseManager db = instance.getDatabaseManager();
            if (db != null) {
                db.recordBan(uuid, name, "Tempbanned: " + formatted, "CynoNo", "", expiresAt);
            }

            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "Tempbanned " + name + " for " + formatted));
        } catch (Exception e) {
            // The wider wording covers failures from both argument lookups,
            // IntegerArgumentType.getInteger as well as EntityArgument.getPlayer.
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found or invalid duration"));
        }
        return 1;
    }

    /**
     * Splits milliseconds into whole units by truncating division and prints the largest non-zero
     * unit with the next unit's remainder. Example: 90,061,000 ms gives 90061 s, 1501 min, 25 h, 1
     * d, so "1d 1h", with minutes dropped; 125,000 ms gives "2m 5s". Anything under one second
     * prints "0s", because smaller amounts truncate rather than round.
     */
    private static String formatDuration(long ms) {
        long seconds = ms / 1000; long minutes = seconds / 60;
        long hours = minutes / 60; long days = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h";
        if (hours > 0) return hours + "h " + (minutes % 60) + "m";
        if (minutes > 0) return minutes + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    private static int spectateCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            // Throws when the source is not a player, such as the console, and that lands in the
            // catch below.
            ServerPlayer source = ctx.getSource().getPlayerOrException();

            // Naming yourself ends spectating: the camera is set to null and the early return
            // skips the "Now spectating" reply. The comparison is by object identity.
            if (source == target) {
                source.setCamera(null);
                source.sendSystemMessage(Component.literal(
                    PREFIX + "§aStopped spectating"));
                return 1;
            }

            // Only the source's camera is changed here; its position and game mode are not touched
            // by this code.
            source.setCamera(target);
            source.sendSystemMessage(Component.literal(
                PREFIX + "§aNow spectating §f" + target.getName().getString()));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found or console cannot spectate"));
        }
        return 1;
    }

    private static int violationsCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            // Uses get rather than getOrCreate, so an untracked player gets the "No data" reply
            // and no entry is created.
            PlayerData data = instance.getPlayerDataManager().get(player.getUUID());
            if (data == null) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    PREFIX + "§cNo data for " + player.getName().getString()));
                return 1;
            }

            Map<String, Double> levels = data.getViolationLevels();
            // An existing entry with an empty map is reported separately from a missing entry.
            if (levels.isEmpty()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    PREFIX + "§aNo violations for §f" + player.getName().getString()));
                return 1;
            }

            StringBuilder sb = new StringBuilder("§6=== Violations: §f" + player.getName().getString() + " §6===\n");
            // Highest level first. Colour bands: above 5.0 red, above 2.0 yellow, otherwise green,
            // so exactly 5.0 is yellow and 2.0 green; values print to two decimals.
            levels.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(e -> {
                    String color = e.getValue() > 5.0 ? "§c" : e.getValue() > 2.0 ? "§e" : "§a";
                    sb.append("§f").append(e.getKey()).append(": ").append(color)
                        .append(String.format("%.2f", e.getValue())).append("\n");
                });
            ctx.getSource().sendSystemMessage(Component.literal(sb.toString()));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }

    private static int historyCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            DatabaseManager db = instance.getDatabaseManager();
            // History needs a live database: a null manager and one that is not initialized both
            // give "Database offline".
            if (db == null || !db.isInitialized()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    PREFIX + "§cDatabase offline"));
                return 1;
            }

            Map<String, Double> summary = db.getViolationSummary(player.getUUID());
            if (summary.isEmpty()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    PREFIX + "§aNo history for §f" + player.getName().getString()));
                return 1;
            }

            // Fetched by a separate query and shown in the header regardless of the 20-row cap
            // below.
            int totalCount = db.getViolationCount(player.getUUID());
            StringBuilder sb = new StringBuilder("§6=== History: §f" + player.getName().getString() +
                " §7(total: " + totalCount + ") §6===\n");
            // Highest values first, capped at 20 rows. The bands are wider than in
            // violationsCommand: above 10.0 red, above 5.0 yellow, otherwise green, shown to one
            // decimal.
            summary.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(20)
                .forEach(e -> {
                    String color = e.getValue() > 10.0 ? "§c" : e.getValue() > 5.0 ? "§e" : "§a";
                    sb.append("§f").append(e.getKey()).append(": ").append(color)
                        .append(String.format("%.1f", e.getValue())).append("\n");
                });

            // A null result adds no ban line.
            DatabaseManager.BanEntry ban = db.getActiveBan(player.getUUID());
            if (ban != null) {
                sb.append("§cBanned: ").append(ban.reason());
                // An expiresAt of zero or less, as banCommand records, prints no expiry. Otherwise
                // the remaining time is measured now: one hour and 30 seconds ahead gives
                // 3,630,000 ms and prints "expires in 1h 0m", and a time already past prints
                // "expired".
                if (ban.expiresAt() > 0) {
                    long remaining = ban.expiresAt() - System.currentTimeMillis();
                    if (remaining > 0) sb.append(" §7(expires in ").append(formatDuration(remaining)).append(")");
                    else sb.append(" §7(expired)");
                }
                sb.append("\n");
            }
            ctx.getSource().sendSystemMessage(Component.literal(sb.toString()));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }

    private static int reloadCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            // Loaded before anything is swapped, so if loading throws the running config and
            // checks stay as they were and the exception's message is shown.
            CynoNoConfig newConfig = FabricConfigLoader.load();
            // The cast needs the Fabric adapter; any other platform type throws
            // ClassCastException, which the catch reports as a reload failure.
            FabricPlatformAdapter platform = (FabricPlatformAdapter) instance.getPlatform();
            platform.setConfig(newConfig);
            // setConfig runs first, so the platform already holds the new config when the checks
            // are rebuilt from it; if loadChecks throws, the new config stays set on the platform.
            platform.getCheckManager().loadChecks(newConfig, instance.getSimulationEngine(), platform);
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§aConfig reloaded"));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cReload failed: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Reads only: it prints current config values and counters without changing any state, and
     * needs no player argument.
     */
    private static int debugCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        StringBuilder sb = new StringBuilder("§6=== CynoNo Debug ===\n");
        sb.append("§fConfig checks enabled: §e").append(instance.getConfig().getChecks().isEnabled()).append("\n");
        sb.append("§fGeyser exempt: §e").append(instance.getConfig().getGeyser().isExempt()).append("\n");
        sb.append("§fViaVersion aware: §e").append(instance.getConfig().getViaVersion().isAware()).append("\n");
        sb.append("§fAlerts: §e").append(instance.getConfig().getAlerts().isEnabled()).append("\n");
        sb.append("§fMin VL: §e").append(instance.getConfig().getAlerts().getMinVl()).append("\n");
        sb.append("§fTPS: §e").append(String.format("%.1f", instance.getPlayerDataManager().getTps())).append("\n");
        sb.append("§fMax players/tick: §e").append(instance.getConfig().getPerformance().getMaxPlayersPerTick()).append("\n");
        sb.append("§fMin TPS: §e").append(instance.getConfig().getPerformance().getMinTps()).append("\n");
        sb.append("§fPlayers tracked: §e").append(instance.getPlayerDataManager().getPlayerCount()).append("\n");
        sb.append("§fChecks loaded: §e").append(instance.getPlatform().getCheckManager().getCheckCount()).append("\n");
        // Shows "connected" only when a manager exists and reports itself initialized, the same
        // test historyCommand applies.
        sb.append("§fDatabase: §e").append(instance.getDatabaseManager() != null && instance.getDatabaseManager().isInitialized() ? "connected" : "offline");
        ctx.getSource().sendSystemMessage(Component.literal(sb.toString()));
        return 1;
    }

    private static int debugPlayerCommand(CommandContext<CommandSourceStack> ctx, CynoNo instance) {
        try {
            ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
            // get rather than getOrCreate, so an untracked player reports "No tracked data" and no
            // entry is created.
            PlayerData data = instance.getPlayerDataManager().get(player.getUUID());
            if (data == null) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    PREFIX + "§cNo tracked data"));
                return 1;
            }

            StringBuilder sb = new StringBuilder("§6=== Debug: §f" + player.getName().getString() + " §6===\n");
            sb.append("§fProtocol: §e").append(data.getProtocolVersion()).append("\n");
            sb.append("§fBedrock: §e").append(data.isBedrock()).append("\n");
            sb.append("§fFrozen: §e").append(data.isFrozen()).append("\n");
            sb.append("§fAlerts: §e").append(data.areAlertsEnabled()).append("\n");
            // Position prints to two decimals and motion to four.
            sb.append("§fPos: §e").append(String.format("%.2f %.2f %.2f", data.getLastX(), data.getLastY(), data.getLastZ())).append("\n");
            sb.append("§fMotion: §e").append(String.format("%.4f %.4f %.4f", data.getLastMotionX(), data.getLastMotionY(), data.getLastMotionZ())).append("\n");
            sb.append("§fPing: §e").append(data.getPing()).append("ms\n");
            sb.append("§fPitch: §e").append(String.format("%.1f", data.getLastPitch())).append("\n");
            sb.append("§fSprinting: §e").append(data.isSprinting()).append("\n");
            sb.append("§fSneaking: §e").append(data.isSneaking()).append("\n");
            sb.append("§fLast attack: §e").append(data.getTicksSinceLastAttack()).append(" ticks ago\n");
            sb.append("§fLast place: §e").append(data.getTicksSinceLastBlockPlace()).append(" ticks ago\n");
            sb.append("§fBlocks placed/tick: §e").append(data.getBlocksPlacedLastTick()).append("\n");
            // Only the sizes of the attack records and rotation history are shown, not their
            // contents.
            sb.append("§fAttack records: §e").append(data.getAttackRecords().size()).append("\n");
            sb.append("§fRotation history: §e").append(data.getRotationHistory().size()).append("\n");
            // The last line has no trailing newline, so the message ends here.
            sb.append("§fViolations: §e").append(String.format("%.1f", data.getTotalViolations()));
            ctx.getSource().sendSystemMessage(Component.literal(sb.toString()));
        } catch (Exception e) {
            ctx.getSource().sendSystemMessage(Component.literal(
                PREFIX + "§cPlayer not found"));
        }
        return 1;
    }
}
