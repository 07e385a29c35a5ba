package net.cynono.common.util;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Floodgate/Geyser compatibility checker.
 * Detects Bedrock players connecting via Floodgate so they can be
 * exempted from checks.
 */
public class FloodgateChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger("CynoNo");
    private boolean floodgateAvailable = false;

    /**
     * Probes by class name so this class loads without Floodgate on the classpath. It must run
     * before isBedrockPlayer, which otherwise always returns false.
     */
    public void initialize() {
        try {
            Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            floodgateAvailable = true;
            LOGGER.info("Floodgate detected — Geyser players will be exempt");
        } catch (ClassNotFoundException e) {
            LOGGER.info("Floodgate not detected — Geyser exemption disabled");
        }
    }

    public boolean isFloodgateAvailable() {
        return floodgateAvailable;
    }

    /**
     * Check if a player is connecting via Floodgate (Bedrock).
     * Returns false if Floodgate is not installed.
     */
    public boolean isBedrockPlayer(UUID uuid) {
        if (!floodgateAvailable) return false;
        try {
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // Any reflective failure is caught below and reported as not Bedrock, including a null
            // result that fails to unbox.
            return (Boolean) instance.getClass()
                    .getMethod("isFloodgatePlayer", UUID.class)
                    .invoke(instance, uuid);
        } catch (Exception e) {
            return false;
        }
    }
}
