/*
 * Declares the calls the sync service makes to the core: reading endpoints by sync id and networks
 * by id, and creating, updating, deleting and reissuing endpoints.
 */
package io.taltenor.clientsync.service.core;

import io.taltenor.common.util.RestServiceClient;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface CoreClient {

    Set<CoreEndpoint> getEndpointsBySyncId(UUID id);
    Optional<CoreNetwork> getNetworkById(UUID id);
    void deleteEndpoint(UUID endpointId);
    CoreEndpoint updateEndpoint(UUID endpointId, String name, List<String> attributes);
    CoreEndpoint createEndpoint(UUID networkId, String clientName, String email, List<String> attributes, UUID syncId, String syncResourceId);
    void reissueEndpoints(List<RestServiceClient.Command> commands);
    /**
     * Returns one command per endpoint, which callers gather into a list for reissueEndpoints.
     */
    RestServiceClient.Command buildEndpointReissue(UUID endpointId, String email);

}
