/*
 * Checks SynchronizationScheduler.shouldRun against a configuration's syncTime and interval in
 * minutes. A time counts when it falls within half a minute of one of the day's scheduled times,
 * on either side, and the window wraps past midnight.
 */
package io.taltenor.clientsync.processor;

import io.taltenor.clientsync.datasource.Configuration;

import java.time.LocalTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** When a configuration's sync time has come. */
class SynchronizationSchedulerTest {
    /**
     * Built with three nulls; only shouldRun is called here.
     */
    private final SynchronizationScheduler scheduler = new SynchronizationScheduler(null, null, null);

    private static Configuration every(int minutes, LocalTime syncTime) {
        return new Configuration(UUID.randomUUID(), UUID.randomUUID(), "g", "name", syncTime, 0, minutes,
                null, true, false, true, false, false);
    }

    @Test
    void runsWithinHalfAMinuteOfEachScheduledTime() {
        Configuration hourly = every(60, LocalTime.of(0, 0));
        assertTrue(scheduler.shouldRun(hourly, LocalTime.of(13, 0, 10)));
        // 12:59:40 is 20 seconds before the 13:00 run, so the window reaches back as well as
        // forward; 13:00:40 is 40 seconds after and falls outside.
        assertTrue(scheduler.shouldRun(hourly, LocalTime.of(12, 59, 40)));
        assertFalse(scheduler.shouldRun(hourly, LocalTime.of(13, 0, 40)));
        assertFalse(scheduler.shouldRun(hourly, LocalTime.of(13, 30)));
    }

    @Test
    void everyMinuteOfTheDayIsCovered() {
        Configuration everyMinute = every(1, LocalTime.of(8, 0));
        assertTrue(scheduler.shouldRun(everyMinute, LocalTime.of(7, 59)), "the day's last minute before syncTime");
        assertTrue(scheduler.shouldRun(everyMinute, LocalTime.of(20, 17)));
        Configuration daily = every(1440, LocalTime.of(8, 0));
        assertTrue(scheduler.shouldRun(daily, LocalTime.of(8, 0, 5)));
        assertFalse(scheduler.shouldRun(daily, LocalTime.of(7, 59)));
        Configuration midnight = every(1440, LocalTime.MIDNIGHT);
        assertTrue(scheduler.shouldRun(midnight, LocalTime.of(0, 0, 5)), "the window reaches back past midnight");
        // 23:59:50 is 10 seconds before the next midnight run; 23:59:00 is 60 seconds before and
        // misses.
        assertTrue(scheduler.shouldRun(midnight, LocalTime.of(23, 59, 50)));
        assertFalse(scheduler.shouldRun(midnight, LocalTime.of(23, 59)));
    }
}
