/*
 * In-memory CoreClient that keeps endpoints in one map keyed by endpoint id, so create, update,
 * delete and lookup by sync id all act on the same state within an instance. Created and updated
 * endpoints always expire three days after the call, and the email and attribute arguments are not
 * stored. Network lookups return a newly built network with random ids for any input. Reissue
 * calls are accepted but change nothing.
 */
package io.taltenor.clientsync.service.core;

import io.taltenor.common.util.RestServiceClient.Command;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MockCoreClient implements CoreClient {
    /**
     * Plain HashMap without locking, shared by every method of the instance.
     */
    Map<UUID,CoreEndpoint> endpointMap = new HashMap<>();

    @Override
    public Set<CoreEndpoint> getEndpointsBySyncId(UUID syncId) {
        // Scans the whole map and returns a new set, which is empty when no endpoint has the sync
        // id.
        Set<CoreEndpoint> endpointSet = new HashSet<>();
        for (CoreEndpoint endpoint : endpointMap.values()) {
            // Endpoints are stored by createEndpoint and replaced by updateEndpoint.
            if (endpoint.getSyncId().equals(syncId)) {
                endpointSet.add(endpoint);
            }
        }
        return endpointSet;
    }

    @Override
    public Optional<CoreNetwork> getNetworkById(UUID networkId) {
        // The networkId argument is ignored, and every call yields different random ids.
        return Optional.of(new CoreNetwork(UUID.randomUUID(), UUID.randomUUID(), "v7", "PROVISIONED", null));
    }

    @Override
    public void deleteEndpoint(UUID endpointId) {
        // Removing an id that is not present does nothing.
        endpointMap.remove(endpointId);
    }

    @Override
    public CoreEndpoint updateEndpoint(final UUID endpointId, String name, final List<String> attributes) {
        // The id must already be stored: for an unknown id remove returns null and the
        // getNetworkId call throws NullPointerException. Network, sync and resource ids are
        // carried over, while the attributes are dropped.
        CoreEndpoint endpointToUpdate = endpointMap.remove(endpointId);
        //Replace the endpoint with a renamed one that keeps the same id
        endpointMap.put(endpointId, new CoreEndpoint(endpointId, name, endpointToUpdate.getNetworkId(),
                endpointToUpdate.getSyncId(), endpointToUpdate.getSyncResourceId(), null, Instant.now().plus(3, ChronoUnit.DAYS), true));

        return endpointMap.get(endpointId);
    }

    @Override
    public CoreEndpoint createEndpoint(final UUID networkId, final String name, final String shareRegistrationEmail, final List<String> attributes,
                                       final UUID syncId, final String syncResourceId) {
       // The new endpoint is kept in endpointMap. Its JWT expires three days from now.
       CoreEndpoint endpoint = new CoreEndpoint(UUID.randomUUID(), name, networkId, syncId, syncResourceId, null, Instant.now().plus(3, ChronoUnit.DAYS), true);
       // A random id means each call adds a new entry, even when the syncResourceId repeats.
       endpointMap.put(endpoint.getId(), endpoint);
       return endpoint;

    }

    @Override
    public void reissueEndpoints(List<Command> endpointReissueList) {

    }

    @Override
    public Command buildEndpointReissue(UUID endpointId, String email) {
        Command reissueCommand = Command.of();
        reissueCommand.set("endpointId", endpointId);
        // List.of and Map.of reject null elements, so a null email throws NullPointerException
        // here.
        reissueCommand.set("shareRegistration", Map.of("subject", "subject", "toList", List.of(email)));
        return reissueCommand;
    }
}
