/*
 * Declares the operations the sync service runs against the edge service: finding endpoints and
 * endpoint groups by sync id, creating, updating and deleting them, changing group membership,
 * sending registration emails, and reading networks and geo regions. Every method except
 * getGeoRegions takes a network id as its first argument.
 */
package io.taltenor.clientsync.service.edge;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public interface EdgeClient {

    Set<EdgeEndpoint> getEndpointsBySyncId(UUID networkId, UUID syncId);

    void deleteEndpoint(UUID networkId, UUID endpointId);

    Set<EndpointGroup> getEndpointGroupsBySyncId(UUID networkId, UUID syncId);

    void deleteEndpointGroup(UUID networkId, UUID endpointGroupId);

    EndpointGroup createEndpointGroup(UUID networkId, UUID syncId,
                                      String syncResourceId,
                                      String name);

    EdgeEndpoint createEndpoint(UUID networkId, UUID syncId,
                                String syncResourceId, String name, UUID geoRegionId,
                                UUID endpointGroupId);

    EdgeEndpoint updateEndpoint(UUID networkId, UUID endpointId,
                                String name);

    EndpointGroup updateEndpointGroup(UUID networkId, UUID endpointGroupId, String name);

    /**
     * Adding and removing members both take a batch of edge endpoint ids; adding returns the
     * resulting group, removal returns nothing.
     */
    EndpointGroup addEndpointToEndpointGroup(UUID networkId,
                                             UUID endpointGroupId,
                                             List<UUID> edgeEndpointIds);

    /**
     * Returns an HttpStatus as the result instead of a response body.
     */
    HttpStatus sendEndpointRegistrationEmail(UUID networkId, UUID endpointId, String email);

    void deleteEndpointFromEndpointGroup(UUID networkId,
                                         UUID endpointGroupId,
                                         List<UUID> edgeEndpointIds);

    EdgeEndpoint getEndpointById(UUID networkId, UUID endpointId);

    Optional<EdgeNetwork> getNetworkById(UUID networkId);

    Set<EdgeEndpoint> getEndpointsInEndpointGroup(UUID networkId,
                                                  UUID endpointGroupId);
    Set<GeoRegion> getGeoRegions();
}
