/*
 * Wraps CoreClient for one synchronization at a time, logging each call with the sync and network
 * ids. Create and update turn any exception into an empty Optional, and delete and reissue log
 * failures and return normally, so one failing endpoint does not stop a sync pass. Listing marks
 * each fetched endpoint compliant before returning it. Reissue commands are built one at a time
 * through buildEndpointReissue and then sent together through reissue.
 */
package io.taltenor.clientsync.service.core;

import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.common.util.RestServiceClient;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CoreService {

    private final CoreClient coreClient;

    @Autowired
    public CoreService(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Nothing is caught here, so a failed fetch reaches the caller.
     */
    public Set<CoreEndpoint> listEndpoints(Synchronization sync) {
        Set<CoreEndpoint> endpoints = coreClient.getEndpointsBySyncId(sync.getId());
        log.debug("Sync {} Network {} Got {} endpoints from core", sync.getId(), sync.getNetworkId(), endpoints.size());
        // assume everything from a sync'd source is recognized as compliant
        endpoints.forEach(endpoint -> endpoint.setCompliant(true));
        // These are the same instances the client returned, so the compliant flag set above is
        // what callers see.
        return endpoints;
    }

    /**
     * Returns empty when the client call or either log line throws; for example, a null attributes
     * list makes String.join throw before any request is sent.
     */
    public Optional<CoreEndpoint> createEndpoint(Synchronization sync, String syncResourceId, String clientName, String email, List<String> attributes) {
        try {
            log.debug("Sync {} Network {} Creating endpoint syncResourceId {} with client name {} and attributes {}",
                    sync.getId(), sync.getNetworkId(),
                    syncResourceId, clientName, String.join(",", attributes));
            CoreEndpoint created = coreClient.createEndpoint(sync.getNetworkId(), clientName, email, attributes, sync.getId(), syncResourceId);
                    log.debug("Sync {} Network {} Created endpoint syncResourceId {} endpointId {} with client name {} and attributes {}",
                        sync.getId(), sync.getNetworkId(), syncResourceId, created.getId(),
                        created.getName(), String.join(",", created.getAttributes()));
            return Optional.of(created);
        } catch (Exception e) {
            // syncResourceId and clientName fill the AD id and AD name slots, and the trailing
            // exception has no placeholder, so it is logged as the stack trace.
            log.error("Sync {} Network {} Failed to create endpoint, AD id {} AD name {}", sync.getId(), sync.getNetworkId(),
                    syncResourceId, clientName, e);
            return Optional.empty();
        }
    }

    public Optional<CoreEndpoint> updateEndpoint(Synchronization sync, CoreEndpoint endpoint, String name, List<String> attributes) {
        try {
            log.debug("Sync {} Network {} Updating endpoint {} syncResourceId {} with client name {} and attributes {}",
                    sync.getId(), sync.getNetworkId(), endpoint.getId(), endpoint.getSyncResourceId(), name, String.join(",", attributes));
            // Only id, name and attributes are sent; the log below takes the sync resource id from
            // the passed-in endpoint.
            CoreEndpoint updated = coreClient.updateEndpoint(endpoint.getId(), name, attributes);
            log.debug("Sync {} Network {} Updated endpoint {} syncResourceId {} with client name {} and attributes {}",
                    sync.getId(), sync.getNetworkId(), updated.getId(),
                    endpoint.getSyncResourceId(), updated.getName(), String.join(",", updated.getAttributes()));
            return Optional.of(updated);
        } catch (Exception e) {
            log.error("Sync {} Network {} Failed to update endpoint, AD id {} AD name {} edge id {}", sync.getId(), sync.getNetworkId(),
                 endpoint.getSyncResourceId(), name, endpoint.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the delete happened.
     */
    public void deleteEndpoint(Synchronization synchronization, CoreEndpoint endpoint) {
        try {
            coreClient.deleteEndpoint(endpoint.getId());
            log.debug("Sync {} Network {} Deleted endpoint {}", synchronization.getId(), synchronization.getNetworkId(),
                endpoint.getId());
        } catch (Exception e) {
            log.error("Sync {} Network {} Failed to delete endpoint, AD id {} edge id {}", synchronization.getId(),
                    synchronization.getNetworkId(), endpoint.getSyncResourceId(), endpoint.getId(), e);
        }
    }

    public void deleteEndpoints(Synchronization sync) {
        try {
            // Each endpoint is deleted separately and deleteEndpoint catches its own errors, so a
            // single failed delete does not stop the rest; the warning below leaves out the
            // exception.
            coreClient.getEndpointsBySyncId(sync.getId()).forEach(endpoint -> deleteEndpoint(sync, endpoint));
        } catch (Exception e) {
            log.warn("Sync {} Network {} Failed to get endpoints", sync.getId(), sync.getNetworkId());
        }
    }

    public void reissue(Synchronization sync, List<RestServiceClient.Command> endpointReissueList) {
        try {
            // The whole list goes in one call, so a failure is logged once for the batch and no
            // command is retried.
            coreClient.reissueEndpoints(endpointReissueList);
            log.debug("Sync {} Network {} Reissuing expired endpoints", sync.getId(), sync.getNetworkId());
        } catch (Exception e) {
            log.error("Sync {} Network {} Failed to reissue expired endpoints", sync.getId(), sync.getNetworkId(), e);
        }
    }

    /**
     * Passes straight through with no logging or catch, so client exceptions reach the caller.
     */
    public RestServiceClient.Command buildEndpointReissue(UUID endpointId, String email) {
        return coreClient.buildEndpointReissue(endpointId, email);
    }
}
