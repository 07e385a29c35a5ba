/*
 * Maps a client's protocol number to a version label and feature flags. initialize must run first:
 * it stores the platform and records whether the ViaVersion API class loads. getProtocolVersion
 * queries that API by reflection only when it loaded, and returns UNKNOWN_VERSION otherwise or on
 * any reflection failure. getVersionInfo builds one VersionInfo per protocol number and reuses it
 * from a concurrent cache.
 */
package net.cynono.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.cynono.common.PlatformAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-version compatibility layer for CynoNo.
 * Detects ViaVersion, resolves client protocol versions and describes
 * the features available per client version.
 */
public class VersionAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");

    public static final int UNKNOWN_VERSION = -1;

    public static final int MC_1_8 = 47;
    public static final int MC_1_9 = 107;
    public static final int MC_1_12 = 335;
    public static final int MC_1_13 = 393;
    public static final int MC_1_14 = 477;
    public static final int MC_1_16 = 735;
    public static final int MC_1_17 = 755;
    public static final int MC_1_18 = 757;
    public static final int MC_1_19 = 759;
    public static final int MC_1_20 = 763;
    public static final int MC_1_21 = 766;
    public static final int MC_26_2 = 800;

    /**
     * Keyed by protocol number; computeIfAbsent gives concurrent callers one shared VersionInfo
     * per key, and UNKNOWN_VERSION gets an entry like any other key.
     */
    private final Map<Integer, VersionInfo> versionCache = new ConcurrentHashMap<>();
    private PlatformAdapter platform;
    private boolean viaVersionAvailable = false;

    /**
     * Call this before getProtocolVersion, whose ViaVersion path stays off until this sets the
     * flag.
     */
    public void initialize(PlatformAdapter platform) {
        this.platform = platform;
        try {
            Class.forName("com.viaversion.viaversion.api.Via");
            viaVersionAvailable = true;
            LOGGER.info("ViaVersion detected — enabling version-aware checks");
        } catch (ClassNotFoundException e) {
            LOGGER.info("ViaVersion not detected — using native version checks");
        }
    }

    public boolean isViaVersionAvailable() {
        return viaVersionAvailable;
    }

    /**
     * playerSource is passed untyped as the argument of getPlayerVersion; a null source, an absent
     * API, or any thrown, cast or unboxing failure yields UNKNOWN_VERSION instead of an exception.
     */
    public int getProtocolVersion(Object playerSource) {
        if (viaVersionAvailable && playerSource != null) {
            try {
                Class<?> via = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = via.getMethod("getAPI").invoke(null);
                Object playerVersion = api.getClass()
                        .getMethod("getPlayerVersion", Object.class)
                        .invoke(api, playerSource);
                return (Integer) playerVersion;
            } catch (Exception e) {
                return UNKNOWN_VERSION;
            }
        }
        return UNKNOWN_VERSION;
    }

    public VersionInfo getVersionInfo(int protocolVersion) {
        return versionCache.computeIfAbsent(protocolVersion, this::buildVersionInfo);
    }

    public double getReachDistance(int protocolVersion) {
        if (protocolVersion <= MC_1_8) return 3.0;
        return 3.0;
    }

    public double getMaxStepHeight(int protocolVersion) {
        return 0.6;
    }

    public double getMaxPlayerSpeed(int protocolVersion) {
        return 0.2873;
    }

    private VersionInfo buildVersionInfo(int protocolVersion) {
        String name;
        boolean hasSwimming = false;
        boolean hasSlowFalling = false;

        // Each branch takes the first upper bound the number does not exceed, so 400 (above
        // MC_1_13, at most MC_1_14) is labelled "1.14", and UNKNOWN_VERSION (-1) lands in "1.8".
        if (protocolVersion <= MC_1_8) name = "1.8";
        else if (protocolVersion <= MC_1_12) name = "1.9-1.12";
        else if (protocolVersion <= MC_1_13) name = "1.13";
        else if (protocolVersion <= MC_1_14) name = "1.14";
        else if (protocolVersion <= MC_1_16) name = "1.15-1.16";
        else if (protocolVersion <= MC_1_17) name = "1.17";
        else if (protocolVersion <= MC_1_18) name = "1.18";
        else if (protocolVersion <= MC_1_19) name = "1.19";
        else if (protocolVersion <= MC_1_20) name = "1.20";
        else if (protocolVersion <= MC_1_21) name = "1.21";
        else name = "26.2+";

        // The flags use lower bounds apart from the label: 393 has swimming but not slow falling,
        // and 477 has both.
        if (protocolVersion >= MC_1_13) hasSwimming = true;
        if (protocolVersion >= MC_1_14) hasSlowFalling = true;

        return new VersionInfo(name, protocolVersion, hasSwimming, hasSlowFalling);
    }

    /**
     * Immutable value, cached and shared between callers.
     */
    public record VersionInfo(
            String name,
            int protocol,
            boolean hasSwimming,
            boolean hasSlowFalling
    ) {}
}
