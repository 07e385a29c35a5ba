/*
 * Records 100 movement packets exactly 50 ms apart, ending at the current time, then runs
 * TimerCheck sixty times on that unchanged history and expects none of the runs to flag.
 */
package net.cynono.common.checks.player;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.cynono.common.config.CynoNoConfig;
import net.cynono.common.player.PlayerData;

/** The timer rate counts the gaps between the stored packet times. */
class TimerCheckTest {

    @Test
    void aSteadyTwentyPacketsASecondNeverBuildsABalance() {
        PlayerData data = new PlayerData(UUID.randomUUID());
        // With start set 99 gaps back, the last packet (i = 99) lands at the current time.
        long start = System.currentTimeMillis() - 99 * 50;
        for (int i = 0; i < 100; i++) data.recordMovementPacket(start + i * 50L);
        TimerCheck check = new TimerCheck(new CynoNoConfig.CheckEntry());
        for (int i = 0; i < 60; i++) {
            assertFalse(check.check(data).flagged(), "check " + (i + 1));
        }
    }
}
