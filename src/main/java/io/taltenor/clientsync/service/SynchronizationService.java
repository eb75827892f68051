/*
 * Manages synchronizations by resolving the provider and its Source for a request, checking the
 * network, and testing the connection details through the Source before storing or updating the
 * synchronization and its details. Reads go through the repository, and connection details and
 * groups come from the Source found for each synchronization. Deleting removes the Source's
 * details, the synchronization row, any configuration and the processor's network resources, in
 * that order. Every public method runs in a transaction, read-only where marked.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.ClientSyncRepository;
import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.Provider;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.processor.Processor;
import io.taltenor.clientsync.processor.ProcessorService;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.GroupSearchResponse;
import io.taltenor.clientsync.source.Source;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, validates, reads and deletes synchronizations and their source connection details.
 */
@Slf4j
@Service
@Transactional
public class SynchronizationService {
    private final ProviderService providerService;
    private final ProcessorService processorService;
    private final NetworkService networkService;
    private final ClientSyncRepository clientSyncRepository;
    private final ConfigurationService configurationService;

    public SynchronizationService(final ProviderService providerService, final ProcessorService processorService,
            final NetworkService networkService, final ConfigurationService configurationService,
            final ClientSyncRepository clientSyncRepository) {
        this.providerService = providerService;
        this.processorService = processorService;
        this.networkService = networkService;
        this.configurationService = configurationService;
        this.clientSyncRepository = clientSyncRepository;
    }

    @Transactional(readOnly = true)
    public Optional<Synchronization> getSynchronization(final UUID syncId) {
        return clientSyncRepository.getSynchronization(syncId);
    }

    /**
     * Provider, Source and network are all resolved before the synchronization row is created, so
     * a missing one throws before the repository is written.
     */
    public SyncHttpEntity createSynchronization(final UUID networkId, final SyncHttpEntity command) {
          final Optional<Provider> providerOptional = providerService.getOrCreateProvider(command.getProvider());
          final Provider provider =providerOptional.orElseThrow(() -> new IllegalStateException("Unable to find Provider with type: " + command.getProvider()));
          final Optional<Source> sourceOptional = providerService.getSource(provider.getName());
          final Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find Source provider: " + provider.getName()));
          final Optional<Network> networkOptional = networkService.getNetwork(networkId);
          final Network network = networkOptional.orElseThrow(() -> new IllegalArgumentException(String.format("Network %s does not exist, not creating synchronization", networkId)));
          final Synchronization sync = clientSyncRepository.createSynchronization(network, provider.getId());
          // The new sync id is set on the command before enrichment and testing, so the Source
          // sees which synchronization the details belong to.
          command.setSyncId(sync.getId());
          SyncHttpEntity enrichedCommand = source.enrichConnectionDetails(command);
          final boolean connectionSuccessful = source.testConnectionDetails(sync, enrichedCommand);
          if (connectionSuccessful) {
              // The store call receives the enriched entity before maskConnectionDetails is
              // applied to it.
              source.storeConnectionDetails(sync, enrichedCommand);
              enrichedCommand = source.maskConnectionDetails( enrichedCommand);
              enrichedCommand.setSuccessful(true);

              return enrichedCommand;
          }

          // A failed test throws IllegalArgumentException instead of returning an unsuccessful
          // entity.
          throw new IllegalArgumentException("Unable to validate connection");
  }

    /**
     * Throws IllegalStateException for an unknown sync id and IllegalArgumentException when the
     * connection test fails.
     */
    public SyncHttpEntity validateConnection(final UUID syncId, final SyncHttpEntity command) {
        final Synchronization sync = getSynchronizationOrFail(syncId);

        return validateConnection(sync, command).orElseThrow(() -> new IllegalArgumentException("Unable to validate connection"));
    }

    /**
     * The provider id is set on sync before the test, so the caller's object changes even when the
     * test fails; the repository update and the Source's detail update happen only on success, and
     * an absent network throws IllegalStateException.
     */
    public Optional<SyncHttpEntity> validateConnection(final Synchronization sync, final SyncHttpEntity command) {
        final Optional<Provider> providerOptional = providerService.getOrCreateProvider(command.getProvider());
        final Provider provider =providerOptional.orElseThrow(() -> new IllegalStateException("Unable to find Provider with type: " + command.getProvider()));
        final Optional<Source> sourceOptional = providerService.getSource(provider.getName());
        final Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find Source for syncId: " + sync.getId()));
        sync.setProviderId(provider.getId());
        final Optional<Network> networkOptional = networkService.getNetwork(sync.getNetworkId());
        final Network network = networkOptional.orElseThrow(() -> new IllegalStateException("Unable to read network: " + sync.getNetworkId()));
        // Sync and network ids from the stored synchronization overwrite whatever the command
        // carried.
        command.setSyncId(sync.getId());
        command.setNetworkId(sync.getNetworkId());
        SyncHttpEntity enrichedCommand = source.enrichConnectionDetails(command);
        final boolean connectionSuccessful = source.testConnectionDetails(sync, enrichedCommand);
        if (connectionSuccessful) {
            clientSyncRepository.updateSynchronization(network, sync);
            source.updateConnectionDetails(sync, enrichedCommand);
            enrichedCommand.setSuccessful(true);
            return Optional.of(enrichedCommand);
        }
        return Optional.empty();
    }

    @Transactional(readOnly = true)
    public List<SyncHttpEntity> listSyncsForNetwork(final UUID networkId, final List<UUID> allowedSyncs) {
        final List<Synchronization> syncs = clientSyncRepository.getSynchronizationsByNetworkId(networkId);
        return syncs.stream().filter(s -> allowedSyncs.isEmpty() || allowedSyncs.contains(s.getId())).map(sync -> {
            Optional<Source> sourceOptional = providerService.getSource(sync);
            Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find provider for syncId: " + sync.getId()));
            return source.readConnectionDetails(sync);
        }).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public GroupSearchResponse getGroups(final UUID syncId, final String namePrefix, final Integer size) {
        Synchronization sync = getSynchronizationOrFail(syncId);
        Optional<Source> sourceOptional = providerService.getSource(sync);
        Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find source for syncId: " + sync.getId()));
        return source.readGroups(sync, namePrefix, size);
    }

    /**
     * Not marked read-only, so it runs in the class-level read-write transaction.
     */
    public List<ClientGroup> getSelectedGroups(final UUID syncId, final Configuration configuration) {
        final Synchronization sync = getSynchronizationOrFail(syncId);
        final Optional<Source> sourceOptional = providerService.getSource(sync);
        final Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find source for syncId: " + sync.getId()));
        return  source.readSelectedGroups(sync, configuration);
    }

    @Transactional(readOnly = true)
    public SyncHttpEntity getSyncConnection(final UUID syncId) {
        final Synchronization sync = getSynchronizationOrFail(syncId);
        final Optional<Source> sourceOptional = providerService.getSource(sync);
        Source source = sourceOptional.orElseThrow(() -> new IllegalStateException("Unable to find provider for syncId: " + sync.getId()));
        return source.readConnectionDetails(sync);
    }

    /**
     * The configuration is looked up before anything is deleted. A missing Source skips the
     * details cleanup rather than failing, and the sync object read at the start still supplies
     * ids and network type after its row is deleted.
     */
    @Transactional
    public void deleteSynchronization(final UUID syncId) {
        final Synchronization sync = getSynchronizationOrFail(syncId);

        final Optional<Configuration> configurationOptional = configurationService.getConfigurationBySyncId(sync.getId());
        Optional<Source> sourceOptional = providerService.getSource(sync);
        sourceOptional.ifPresent(source -> source.deleteConnectionDetails(sync));
        clientSyncRepository.deleteSynchronization(sync.getId());
        configurationOptional.ifPresent(configurationService::delete);

        Optional<Processor> processorOptional = processorService.getProcessor(sync.getNetworkType());
        // A missing processor for the network type only logs a warning; the deletions above are
        // not undone here.
        processorOptional.ifPresentOrElse(processor -> processor.deleteNetworkResources(sync), () -> log.warn("Process for networkId: {} syncId: {} - no processor for network type {}", sync.getNetworkId(), sync.getId(), sync.getNetworkType()));
    }

    /**
     * Shared lookup for methods that require an existing synchronization; an unknown id throws
     * IllegalStateException.
     */
    private Synchronization  getSynchronizationOrFail(final UUID syncId) {
        Optional<Synchronization> syncLookup = clientSyncRepository.getSynchronization(syncId);
        return syncLookup.orElseThrow(() -> new IllegalStateException("Not able to get sync for syncId: " + syncId));
    }
}
