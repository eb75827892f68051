/*
 * Looks up a network in one of two backends, the core client or the edge client. Either result is
 * mapped into the common Network type, with its NetworkType set to match the backend. Callers
 * either name the backend or let the service try core first and fall back to edge.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.NetworkType;
import io.taltenor.clientsync.service.core.CoreClient;
import io.taltenor.clientsync.service.core.CoreNetwork;
import io.taltenor.clientsync.service.edge.EdgeClient;
import io.taltenor.clientsync.service.edge.EdgeNetwork;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class NetworkService {

    private final EdgeClient edgeClient;
    private final CoreClient coreClient;

    public NetworkService(EdgeClient edgeClient, CoreClient coreClient) {
        this.edgeClient = edgeClient;
        this.coreClient = coreClient;
    }

    public Optional<Network> getNetwork(UUID networkId, NetworkType networkType) {
        // A null networkType makes the switch throw NullPointerException; any enum constant other
        // than EDGE and CORE yields empty.
        switch (networkType) {
            case EDGE:
                return getEdgeNetwork(networkId);
            case CORE:
                return getCoreNetwork(networkId);
            default:
                return Optional.empty();
        }
    }

    public Optional<Network> getNetwork(UUID networkId) {
        // The edge call runs only when core returns empty, so a network id found in core never
        // reaches the edge client.
        return getCoreNetwork(networkId).or(() -> getEdgeNetwork(networkId));
    }

    private Optional<Network> getCoreNetwork(UUID networkId) {
        final Optional<CoreNetwork> networkOptional = coreClient.getNetworkById(networkId);
        // Neither mapping sets deleted, so it keeps the boolean default false.
        return networkOptional.map(network -> Network.builder()
                .id(network.getId())
                .type(NetworkType.CORE)
                .networkGroupId(network.getNetworkGroupId())
                .productVersion(network.getProductVersion())
                .status(network.getStatus())
                .build());
    }

    private Optional<Network> getEdgeNetwork(UUID networkId) {
        final Optional<EdgeNetwork> networkOptional = edgeClient.getNetworkById(networkId);
        // Edge networks take their group id from the organization id and leave status null,
        // because no status is copied.
        return networkOptional.map(network -> Network.builder()
                .id(network.getId())
                .type(NetworkType.EDGE)
                .networkGroupId(network.getOrganizationId())
                .productVersion(network.getProductVersion())
                .build());
    }
}
