package io.taltenor.clientsync.service.edge;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;

/**
 * Client for the edge service. Every call takes the network id alongside the resource id.
 */
public interface EdgeClient {

    Set<EdgeEndpoint> getEndpointsBySyncId(UUID networkId, UUID syncId);

    void deleteEndpoint(UUID networkId, UUID endpointId);

    Set<EndpointGroup> getEndpointGroupsBySyncId(UUID networkId, UUID syncId);

    void deleteEndpointGroup(UUID networkId, UUID endpointGroupId);

    /**
     * Here the sync id is a String, while the edge endpoint model holds it as a UUID.
     */
    EndpointGroup createEndpointGroup(UUID networkId, UUID registrationId,
                                      String syncId,
                                      String name);

    EdgeEndpoint createEndpoint(UUID networkId, UUID geoRegionId,
                                String syncId, String name, UUID registrationId,
                                UUID attributeId);

    EdgeEndpoint updateEndpoint(UUID networkId, UUID endpointId,
                                String name);

    EndpointGroup updateEndpointGroup(UUID networkId, UUID endpointGroupId, String name);

    EndpointGroup addEndpointToEndpointGroup(UUID networkId,
                                             UUID endpointGroupId,
                                             List<UUID> edgeEndpointIds);

    /**
     * Returns the raw status instead of throwing, so callers must check whether the email was
     * accepted.
     */
    HttpStatus sendEndpointRegistrationEmail(UUID networkId, UUID endpointId, String email);

    /**
     * Removes the listed endpoints from the group; it is the inverse of
     * addEndpointToEndpointGroup.
     */
    void deleteEndpointFromEndpointGroup(UUID networkId,
                                         UUID endpointGroupId,
                                         List<UUID> edgeEndpointIds);

    EdgeEndpoint getEndpointById(UUID networkId, UUID endpointId);

    Optional<EdgeNetwork> getNetworkById(UUID networkId);

    Set<EdgeEndpoint> getEndpointsInEndpointGroup(UUID networkId,
                                                  UUID endpointGroupId);
    Set<GeoRegion> getGeoRegions();
}
