/*
 * Checks that the scheduled checker starts a run for an autosync configuration whose time has
 * come, calling the checker directly since StandInTestBase sets the schedule rate to one hour.
 */
package io.taltenor.clientsync;

import io.taltenor.clientsync.configuration.SchedulingConfiguration;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The scheduled run of autosync configurations. */
class SchedulerTest extends StandInTestBase {

    @Autowired
    private SchedulingConfiguration schedulingConfiguration;

    @Test
    void autosyncConfigurationWhoseTimeHasComeIsRun() throws Exception {
        String kim = addUser(unique("kim"), "Kim Wade", "kim@example.com");
        String group = addGroup(unique("Timed"), kim);
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        Map<String, Object> configuration = new HashMap<>(configuration(List.of(group), true, false));
        configuration.put("autoSync", true);
        // Every minute from the current HH:mm, so the current minute is a scheduled time.
        configuration.put("syncFrequencyMinutes", 1);
        configuration.put("syncTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
        configure(networkId, syncId, configuration);
        // A checker run at second 29 or 30 of a minute is half a minute from either scheduled time.
        while (LocalTime.now().getSecond() >= 28 && LocalTime.now().getSecond() <= 31) {
            Thread.sleep(500);
        }

        // Called directly instead of waiting for the hourly schedule; its run shows as a new
        // process and one endpoint for Kim.
        schedulingConfiguration.checkForSyncToRun();
        await(() -> processes(networkId, syncId).size() == 1);
        assertEquals(1, coreEndpoints(syncId).size());
    }
}
