/*
 * Starts automatic syncs whose scheduled times fall around the current time. checkForSyncToRun
 * takes a global Redisson lock so that only one caller at a time walks all configurations. For
 * each autosync configuration that shouldRun accepts, it hands the sync id to
 * SynchronizationProcessingService.process without forcing the lock.
 */
package io.taltenor.clientsync.processor;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.service.ConfigurationService;

import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SynchronizationScheduler {
    private final ConfigurationService configurationService;
    private final SynchronizationProcessingService synchronizationProcessingService;
    private final RedissonClient redissonClient;

    @Autowired
    public SynchronizationScheduler(final ConfigurationService configurationService,
    									final SynchronizationProcessingService synchronizationProcessingService,final RedissonClient redissonClient) {
        this.configurationService = configurationService;
        this.synchronizationProcessingService = synchronizationProcessingService;
        this.redissonClient = redissonClient;
    }

    public void checkForSyncToRun() {
    	RLock lock = null;
        try {
            // Wait time 0, so a second caller returns at once; the 10-minute lease frees the lock
            // if its holder never unlocks. With process() asynchronous, this lock covers
            // dispatching only, while each sync is guarded by its own per-sync lock.
            lock = redissonClient.getLock("clientSync");
            boolean res = lock.tryLock(0, 10, TimeUnit.MINUTES);

            if (res) {
            	processSyncs();
            } else {
            	log.debug("Sync in process");
            }
        } catch (Exception e) {
            log.error("Unable to start sync", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            // isHeldByCurrentThread keeps unlock from throwing when tryLock failed or the lease
            // already expired.
            if (lock != null && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
    
    private void processSyncs() {
        List<Configuration> configurations = configurationService.getAllConfigurations();
        if (!configurations.isEmpty()) {
            log.debug("Found {} total sync configs", configurations.size());
            for (Configuration config : configurations) {
            	// Failures are caught per configuration, so one bad configuration, such as one
            	// with a frequency of 0, does not stop the rest.
            	try {
	                if (config.isAutoSync()) {
	                    if (shouldRun(config, LocalTime.now())) {
	                        synchronizationProcessingService.process(config.getSyncId(), false);
	                    } else {
	                        log.trace("Configuration {} of sync {} is not scheduled to run now, skipping", config.getId(), config.getSyncId());
	                    }
	                } else {
	                    log.trace("Configuration {} of sync {} is not set to sync automatically, skipping",
	                            config.getId(), config.getSyncId());
	                }
	            } catch (Exception e) {
	                log.error("A client sync process failed for the following reason: {}", e.getMessage(), e);
	            }
            }
        } else {
            log.info("Found 0 sync processes to run.");
        }
    }
 
    /**
     * Checks whether any run time, syncTime plus a multiple of the frequency within one day, lies
     * strictly inside the window from 29 seconds before now to 30 seconds after. With syncTime
     * 08:00 and frequency 60, the run times are 08:00, 09:00 and so on up to 07:00. At 09:00:10
     * the window is 08:59:41 to 09:00:40, so 09:00 matches and the sync starts. A frequency of
     * 1440 or more leaves only syncTime itself.
     */
    protected boolean shouldRun(Configuration config, LocalTime now) {
        LocalTime startTime = now.minusSeconds(29);
        LocalTime endTime = now.plusSeconds(30);
        // Offsets run 0 to 1439 minutes; plusMinutes wraps past midnight, and so may the window,
        // e.g. 23:59:36 to 00:00:35 when now is 00:00:05. A frequency of 0 makes the modulo throw
        // ArithmeticException.
        return IntStream.range(0, 1440)
                .filter(value -> value % config.getSyncFrequencyMinutes() == 0)
                .mapToObj((minutes) -> {
                    LocalTime runtime = config.getSyncTime().plusMinutes(minutes);
                    log.trace("Checking if sync time {} is between {} and {}.", runtime, startTime, endTime);
                    // A window that does not wrap needs the time to be after the start and before
                    // the end; a wrapped window accepts a time on either side of midnight.
                    return startTime.isBefore(endTime) ? runtime.isAfter(startTime) && runtime.isBefore(endTime)
                            : runtime.isAfter(startTime) || runtime.isBefore(endTime);
                }).filter(Boolean::booleanValue)
                .findAny()
                .orElse(false);
    }

}
