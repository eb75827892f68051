/*
 * Calls the synchronization scheduler's check at a fixed rate, every 60000 ms by default, unless
 * scheduling.enabled is set to a value other than true.
 */
package io.taltenor.clientsync.configuration;

import io.taltenor.clientsync.processor.SynchronizationScheduler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
@ConditionalOnProperty(value = "scheduling.enabled", havingValue = "true", matchIfMissing = true)
public class SchedulingConfiguration {

    @Autowired
    private SynchronizationScheduler synchronizationScheduler;

    /**
     * A fixed rate is timed from the start of each previous run.
     */
    @Scheduled(fixedRateString = "${io.taltenor.clientsync.schedule.rate:60000}")
    public void checkForSyncToRun() {
        synchronizationScheduler.checkForSyncToRun();
    }
}
