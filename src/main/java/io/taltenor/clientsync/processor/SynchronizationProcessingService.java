/*
 * Runs one synchronization end to end by reading client groups from the sync's configured source
 * and handing them to the processor for the sync's network type. process() first takes a per-sync
 * Redisson lock, then loads the sync, its network, a source, a processor and the configuration,
 * stopping early with a log line when one is missing or a process is still running. A Process
 * record is created before the source is read and is closed as success or failure, with MOP events
 * published at start, on success, on an empty source and on failure. Processes older than the
 * configured timeout are marked failed so they stop blocking new runs.
 */
package io.taltenor.clientsync.processor;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.Process;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.event.ComponentType;
import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventSeverity;
import io.taltenor.clientsync.event.EventType;
import io.taltenor.clientsync.event.MetricType;
import io.taltenor.clientsync.service.ConfigurationService;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.service.NetworkService;
import io.taltenor.clientsync.service.ProcessService;
import io.taltenor.clientsync.service.ProviderService;
import io.taltenor.clientsync.service.SynchronizationService;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.Source;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SynchronizationProcessingService {
    private final EventService eventService;
    private final SynchronizationService synchronizationService;
    private final ConfigurationService configurationService;
    private final ProviderService providerService;
    private final ProcessorService processorService;
    private final ProcessService processService;
    private final NetworkService networkService;
    private final RedissonClient redissonClient;
    /**
     * Lease of the per-sync lock in minutes, default 5; Redisson frees the lock when it runs out.
     */
    private final int lockTimeout;
    /**
     * Age in minutes, default 30, after which a running process is treated as stuck and marked
     * failed.
     */
    private final int processTimeoutMinutes;
    private static final String COMPONENT_NAME = "clientsync";
    /**
     * Compared case-insensitively with the loaded network's status.
     */
    private static final String NETWORK_STATUS_DELETED = "DELETED";

    public SynchronizationProcessingService(final EventService eventService,
                                            final @Value("${clientsync.process.timeout.minutes:30}") int processTimeoutMinutes,
                                            final SynchronizationService synchronizationService,
                                            final ConfigurationService configurationService,
                                            final ProviderService providerService,
                                            final ProcessorService processorService,
                                            final ProcessService processService,
                                            final NetworkService networkService,final RedissonClient redissonClient,
                                            @Value("${clientsync.sync.timeout:5}") int lockTimeout) {
        this.eventService = eventService;
        this.processTimeoutMinutes = processTimeoutMinutes;
        this.synchronizationService = synchronizationService;
        this.configurationService = configurationService;
        this.providerService = providerService;
        this.processorService = processorService;
        this.processService = processService;
        this.networkService = networkService;
        this.redissonClient = redissonClient;
        this.lockTimeout = lockTimeout;
    }

    @Async
    public void process(UUID syncId, boolean forceUnlock) {
        // One lock per sync id, under a name distinct from the scheduler's global lock, so
        // different syncs can run side by side while the same sync cannot.
        RLock lock = redissonClient.getLock("clientSync" + syncId);
        try {
            // forceUnlock removes the lock whoever holds it, letting a caller start a run even
            // while another run's lock is still held.
            if(forceUnlock) { //force the unlock if requested
                if(lock.isLocked()) {
                    lock.forceUnlock();
                }
            }
            // Waits zero time, so if another run holds the lock the method returns at once; the
            // lease of lockTimeout minutes releases the lock by expiry.
            boolean res = lock.tryLock(0, lockTimeout, TimeUnit.MINUTES);
            if (!res) {
                log.debug("Sync already locked for syncId {}", syncId);
                return;
            }

            Optional<Synchronization> syncOptional = synchronizationService.getSynchronization(syncId);
            if (syncOptional.isEmpty()) {
                log.error("SyncId {} is scheduled to sync but the Synchronization doesn't exist", syncId);
                return;
            }

            Synchronization sync = syncOptional.get();

            Optional<Network> networkOptional = networkService.getNetwork(sync.getNetworkId(), sync.getNetworkType());
            if (networkOptional.isEmpty()) {
                log.info("Process for networkId: {} syncId: {} - unable to load network. Skipping sync.",
                        sync.getNetworkId(), sync.getId());
                return;
            }
            Network network = networkOptional.get();

            // A network reported as deleted leaves the sync with no target, so the sync itself is
            // removed instead of run.
            if (NETWORK_STATUS_DELETED.equalsIgnoreCase(network.getStatus())) {
                log.info("Process for networkId: {} syncId: {} - not tied to an existing network. Deleting sync.",
                        sync.getNetworkId(), sync.getId());
                synchronizationService.deleteSynchronization(sync.getId());
                return;
            }

            // Published before the running-process, source and processor checks, so this event
            // also appears for runs that stop at one of them.
            eventService.publishEvent(new EventRecord(
                    MetricType.MOP_EVENT,
                    network.getNetworkGroupId(),
                    network.getId(),
                    ComponentType.CLIENTSYNC,
                    sync.getId().toString(),
                    COMPONENT_NAME,
                    EventType.LOG,
                    EventSeverity.INFO,
                    "Sync Initiated"));

            // Processes stuck past the timeout were already marked failed inside
            // getRunningProcesses; only younger ones block this run.
            List<Process> running = getRunningProcesses(sync);
            if (!running.isEmpty()) {
                log.info("Process for networkId: {} syncId: {} scheduled to run, but process found running. Skipping run.",
                        sync.getNetworkId(), sync.getId());
                return;
            }

            Optional<Source> sourceOptional = providerService.getSource(sync);
            if (sourceOptional.isEmpty()) {
                log.warn("Process for networkId: {} syncId: {} - configured source is not available", sync.getNetworkId(),
                        sync.getId());
                return;
            }

            Optional<Processor> processorOptional = processorService.getProcessor(sync.getNetworkType());
            if (processorOptional.isEmpty()) {
                log.warn("Process for networkId: {} syncId: {} - no processor for network type {}",
                     sync.getNetworkId(), sync.getId(), sync.getNetworkType());
                return;
            }

            // Thrown before a Process record exists and outside the inner try, so no failure is
            // recorded and the exception leaves process() uncaught.
            Configuration configuration = configurationService.getConfigurationBySyncId(sync.getId())
                .orElseThrow(() -> new IllegalStateException(
                    String.format("Process for networkId: %s syncId: %s - missing configuration",
                            sync.getNetworkId(), sync.getId())));

            // From here every outcome closes this Process: success on the empty and normal paths,
            // failure in the catch.
            Process process = processService.create(sync, null);
            try {
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        network.getNetworkGroupId(),
                        network.getId(),
                        ComponentType.CLIENTSYNC,
                        process.getId().toString(),
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.INFO,
                        "Process started"));
                log.debug("Process for networkId: {} syncId: {} - reading clients from source {}",
                        sync.getNetworkId(), sync.getId(), sourceOptional.get().getProviderType());
                // Collecting into a Set merges client groups that are equal under ClientGroup's
                // equality.
                Set<ClientGroup> clientGroups = sourceOptional.get().readClients(sync, configuration)
                    .collect(Collectors.toSet());

                // Sums the group sizes; reduce over no groups gives an empty Optional, hence
                // orElse(0). Groups of 3 and 0 clients give 3, and groups that are all empty count
                // the same as no groups.
                var totalClients = clientGroups.stream()
                        .map(clientGroup -> clientGroup.getClients().size())
                        .reduce(Integer::sum)
                        .orElse(0);

                // An empty source still closes the process as a success, but the processor is not
                // called, so the network is left as it is rather than synced to zero clients.
                if(totalClients == 0) {
                    log.debug("Process for networkId: {} syncId: {} - azure returned 0 clients, skipping sync",
                            sync.getNetworkId(), sync.getId());
                    processService.success(sync, process);
                    eventService.publishEvent(new EventRecord(
                            MetricType.MOP_EVENT,
                            network.getNetworkGroupId(),
                            network.getId(),
                            ComponentType.CLIENTSYNC,
                            null,
                            COMPONENT_NAME,
                            EventType.LOG,
                            EventSeverity.WARNING,
                            "No clients returned from the configured source"));
                    return;
                }
                log.debug("Process for networkId: {} syncId: {} - read {} groups with {} total clients from source",
                        sync.getNetworkId(), sync.getId(), clientGroups.size(),
                        clientGroups.stream().mapToLong(clientGroup -> clientGroup.getClients().size()).sum());
                // The processor applies the client groups to the network; any exception from it or
                // from readClients lands in the catch below.
                processorOptional.get().syncNetwork(sync, configuration, network, clientGroups);
                log.debug("Process for networkId: {} syncId: {} - successfully synced",
                        sync.getNetworkId(), sync.getId());
                processService.success(sync, process);
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        network.getNetworkGroupId(),
                        network.getId(),
                        ComponentType.CLIENTSYNC,
                        null,
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.INFO,
                        "The sync process completed successfully."));
            } catch (Exception e){
                // Any exception after the Process was created marks it failed and publishes an
                // error event tagged with the process id; it is not rethrown.
                log.error("Sync failed for sync {} process {}", syncId, process.getId(), e);
                processService.failure(sync, process);
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        network.getNetworkGroupId(),
                        network.getId(),
                        ComponentType.CLIENTSYNC,
                        process.getId().toString(),
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.ERROR,
                        "The sync process failed."));
            }
        } catch (InterruptedException e) {
            // tryLock can throw InterruptedException; the interrupt flag is restored so the
            // executor thread still sees it.
            log.debug("Sync {} - Lock expired", syncId);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Filters the service's running processes by age, with a side effect: each one started before
     * now minus processTimeoutMinutes is marked failed and dropped. With the default of 30 and now
     * at 10:00, a process started at 09:15 is failed and ignored, while one started at 09:45 is
     * returned and makes process() skip the run.
     */
    private List<Process> getRunningProcesses(Synchronization sync) {
        List<Process> processes = processService.getRunningProcesses(sync);
        Instant limit = Instant.now().minus(processTimeoutMinutes, ChronoUnit.MINUTES);
        return processes.stream()
            .filter(process -> {
                if (process.getStartDt().isBefore(limit)) {
                    processService.failure(sync, process);
                    log.info("Process for networkId: {} syncId: {} processId: {} has run for over {} minutes, marking as failed",
                            sync.getNetworkId(), sync.getId(), process.getId(), processTimeoutMinutes);
                    return false;
                }
                return true;
            })
            .collect(Collectors.toList());
    }

}
