/*
 * Links synchronizations to their provider records and to the Source beans that serve each
 * provider type. Spring injects every Source bean as a set, and lookups filter that set by
 * provider type. Provider records are read from, or created in, ClientSyncRepository.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.ClientSyncRepository;
import io.taltenor.clientsync.datasource.Provider;
import io.taltenor.clientsync.datasource.ProviderType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.source.Source;

import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ProviderService {

    private final Set<Source> sources;
    private final ClientSyncRepository clientSyncRepository;

    @Autowired
    public ProviderService(Set<Source> allSources, ClientSyncRepository clientSyncRepository) {
        this.sources = allSources;
        this.clientSyncRepository = clientSyncRepository;
    }

    /**
     * Throws IllegalStateException naming the sync id when the provider record is missing. An
     * empty result instead means no Source bean matches the provider's name as a ProviderType.
     */
    public Optional<Source> getSource(Synchronization sync) {
        final Provider provider = clientSyncRepository.getProvider(sync.getProviderId())
            .orElseThrow(() -> new IllegalStateException("Unable to find provider for syncId: " + sync.getId()));
        return getSource(provider.getName());
    }

    public Optional<Source> getSource(ProviderType providerType) {
        // When several sources share one type, findAny may return any of them.
        return sources.stream()
            .filter(source -> source.getProviderType() == providerType)
            .findAny();
    }

    @Transactional
    public Optional<Provider> getOrCreateProvider(final ProviderType providerType) {
        final Optional<Provider> provider = clientSyncRepository.getProviderByType(providerType);
        // The supplier runs only when no provider exists, and Optional.of throws if createProvider
        // returns null, so a returned result is never empty.
        return provider.or(() -> Optional.of(clientSyncRepository.createProvider(providerType)));
    }
}
