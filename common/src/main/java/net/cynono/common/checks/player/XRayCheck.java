package net.cynono.common.checks.player;

import java.util.Map;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects X-ray cheat usage by monitoring whether players primarily
 * break ore blocks, especially high-value ones.
 * Uses a per-dimension ore ratio and a weighted ore score.
 */
public class XRayCheck extends Check {

    // Minimum break count before checking ratio
    private static final int MIN_BREAK_SAMPLE = 50;

    // Global ore ratio
    // (1.0 means every block broken is an ore)
    private static final double MAX_ORE_RATIO = 0.80;

    // Weighted ore/material score: common ores are less suspicious than high-value ores
    private static final Map<String, Double> ORE_WEIGHTS = Map.of(
            "diamond", 3.0,
            "emerald", 3.0,
            "ancient_debris", 3.0,
            "gold", 2.0,
            "lapis", 1.5,
            "redstone", 1.5,
            "iron", 1.0,
            "coal", 0.5,
            "copper", 0.5
    );

    // Dimension-specific ratio ceilings (higher in the Nether)
    private static final double DIM_OVERWORLD_RATIO = 0.80;
    private static final double DIM_NETHER_RATIO = 0.90;

    public XRayCheck(CynoNoConfig.CheckEntry config) {
        super("xray", Check.CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        int total = data.getBlockBreakTotalCount();
        int dimTotal = data.getDimTotalCount();
        // The ratio and the ore weights below use only the counts for the current dimension, so
        // that dimension needs the full sample too, not only all breaks together.
        if (total < MIN_BREAK_SAMPLE || dimTotal < MIN_BREAK_SAMPLE) return CheckResult.pass(name);

        int dimOres = data.getDimOreCount();
        double dimRatio = dimTotal > 0 ? (double) dimOres / dimTotal : 0;

        // Pick the dimension-specific ceiling. Use config override if set.
        double dimMax = data.getCurrentDimension() == -1 ? DIM_NETHER_RATIO : DIM_OVERWORLD_RATIO;
        // A positive configured threshold replaces both dimension ceilings.
        double configMax = config.getThreshold() > 0 ? config.getThreshold() : dimMax;
        if (dimRatio > configMax) {
            // A ratio of 0.90 against a ceiling of 0.80 gives VL 2.
            double vl = Math.min(10, (dimRatio - configMax) * 20);
            return CheckResult.fail(name, vl, String.format(
                    "dim_ratio=%.1f%% max=%.0f%% dim=%d ores=%d total=%d",
                    dimRatio * 100, configMax * 100, data.getCurrentDimension(), dimOres, dimTotal));
        }

        // Check weighted score: high-value ores (diamond, emerald, ancient debris) are
        // weighted more heavily than common ores (coal, copper).
        double weightedScore = 0;
        int weightedTotal = 0;
        for (Map.Entry<String, Integer> entry : data.getOreTypeCounts().entrySet()) {
            // Ore names not in the table weigh 1.0.
            double weight = ORE_WEIGHTS.getOrDefault(entry.getKey(), 1.0);
            weightedScore += entry.getValue() * weight;
            weightedTotal += entry.getValue();
        }
        if (weightedTotal > 0) {
            // For example, 10 diamond and 5 iron give 35 / 15 = 2.33, which yields VL 1.67. The
            // highest average is 3.0, which gives VL 5.
            double avgWeight = weightedScore / weightedTotal;
            // An average weight above 2.0 means mostly high-value ores are mined
            if (avgWeight > 2.0) {
                double vl = Math.min(10, (avgWeight - 2.0) * 5.0);
                return CheckResult.fail(name, vl, String.format(
                        "weighted_score=%.2f ores=%s",
                        avgWeight, data.getOreTypeCounts()));
            }
        }

        return CheckResult.pass(name);
    }

}
