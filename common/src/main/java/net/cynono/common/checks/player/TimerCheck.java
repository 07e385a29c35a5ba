package net.cynono.common.checks.player;

import java.util.Deque;

import net.cynono.common.checks.Check;
import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/**
 * Detects players sending movement packets at an abnormal rate,
 * indicative of "Timer" exploits that speed up/slow down game time.
 * Uses a sliding window + token bucket for variable packet rates.
 */
public class TimerCheck extends Check {

    private static final double BASE_PACKETS_PER_SECOND = 20.0;
    // Tolerance above/below the base rate
    private static final double PACKET_TOLERANCE = 2.0;
    // Minimum packets in window before checking
    private static final int SAMPLE_SIZE = 40;
    // Token bucket: balance is clamped to +/- this value
    private static final double BALANCE_MAX = 200.0;
    // Balance above this value is flagged
    private static final double BALANCE_FLAG = 30.0;
    // Decay factor applied to the balance on each check
    private static final double BALANCE_DECAY = 0.98;
    // If packets stop for this many ms, only decay the balance
    private static final long STALL_THRESHOLD_MS = 5000;

    public TimerCheck(CynoNoConfig.CheckEntry config) {
        super("timer", Check.CheckType.PLAYER, config);
    }

    @Override
    public CheckResult check(PlayerData data) {
        Deque<Long> times = data.getMovementPacketTimes();
        if (times.size() < SAMPLE_SIZE) {
            return CheckResult.pass(name);
        }

        long now = System.currentTimeMillis();
        // The rate is taken from the first to the last stored timestamp. For example, 41 packets
        // over 2000 ms give 20 pps.
        long oldest = times.peekFirst();
        long newest = times.peekLast();
        long elapsed = newest - oldest;
        if (elapsed <= 0) return CheckResult.pass(name);

        int packetCount = times.size();
        double packetsPerSecond = (packetCount - 1) / (elapsed / 1000.0);

        // Account for ping: high-ping players have jittery packet timing
        long ping = data.getPing();
        // Ping 200 ms gives a factor of 1.1 and a max of 24.2 pps. Any ping of 1000 ms or more
        // caps the factor at 1.5, for a max of 33 pps.
        double pingFactor = Math.max(1.0, Math.min(1.5, 1.0 + (ping / 2000.0)));
        double expectedMax = (BASE_PACKETS_PER_SECOND + PACKET_TOLERANCE) * pingFactor;
        // Ping 200 ms gives 18 * 0.95 = 17.1 pps. Any ping of 2000 ms or more floors the factor at
        // 0.5, for a minimum of 9 pps.
        double expectedMin = (BASE_PACKETS_PER_SECOND - PACKET_TOLERANCE)
                * Math.max(0.5, 1.0 - (ping / 4000.0)); // lag pushes packets slower

        // Immediate check: if rate is sustained way too high
        if (packetsPerSecond > expectedMax) {
            double vl = Math.min(10.0, (packetsPerSecond - expectedMax) * 2.0);
            return CheckResult.fail(name, vl,
                    String.format("fast pps=%.2f max=%.1f ping=%dms", packetsPerSecond, expectedMax, ping));
        }

        // Rate sustained too low
        if (packetsPerSecond < expectedMin) {
            double vl = Math.min(10.0, (expectedMin - packetsPerSecond) * 2.0);
            return CheckResult.fail(name, vl,
                    String.format("slow pps=%.2f min=%.1f ping=%dms", packetsPerSecond, expectedMin, ping));
        }

        // Token bucket: accumulate excess packets, decay over time
        double balance = data.getBuffer("timer_balance");
        long lastPacket = data.getLastMovementPacketTime();

        // If the player stalled (network lag / pause), only decay the balance
        if (lastPacket > 0 && (now - lastPacket) > STALL_THRESHOLD_MS) {
            balance = balance * BALANCE_DECAY;
        } else {
            double drift = packetsPerSecond - BASE_PACKETS_PER_SECOND;
            double timeScale = elapsed / 1000.0;
            // Drift times seconds is roughly the count of surplus packets in the window. For
            // example, 21 pps over 2 s adds 2.
            balance += drift * timeScale;
            // Clamped before the decay, so the stored balance stays within ±200 after every check.
            balance = Math.min(BALANCE_MAX, Math.max(-BALANCE_MAX, balance));
            balance *= BALANCE_DECAY;
        }

        // Persisted per player so the balance carries across checks.
        data.setBuffer("timer_balance", balance);

        if (balance > BALANCE_FLAG) {
            // A balance of 40 gives VL 8. A balance of 50 or more reaches the cap of 10.
            double vl = Math.min(10.0, balance * 0.2);
            return CheckResult.fail(name, vl,
                    String.format("timer_balance=%.1f pps=%.2f", balance, packetsPerSecond));
        }

        return CheckResult.pass(name);
    }
}
