/*
 * Keeps endpoints and endpoint groups in in-memory hash maps keyed by their ids, and makes no
 * network calls. Create methods build new objects with random UUIDs and put them in the maps.
 * Lookups and the sync-id queries scan those maps, and deletes remove by id alone, ignoring the
 * network id. Several update and membership methods return fixed values instead of touching the
 * maps, and the network lookup builds a fresh network on each call. The maps are plain HashMaps
 * with no locking.
 */
package io.taltenor.clientsync.service.edge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public class MockEdgeClient implements EdgeClient {

    /**
     * Endpoints by their own id: createEndpoint adds to it, deleteEndpoint removes from it, and
     * getEndpointById and getEndpointsBySyncId read it.
     */
    Map<UUID, EdgeEndpoint> endpointMap = new HashMap<>();
    Map<UUID, EndpointGroup> endpointGroupMap = new HashMap<>();
    /**
     * Geo regions by id; getGeoRegions copies its values, and no method in this class writes to
     * it.
     */
    Map<UUID, GeoRegion> geoRegionMap = new HashMap<>();

    @Override
    public Set<EdgeEndpoint> getEndpointsBySyncId(UUID networkId, UUID syncId) {
        Set<EdgeEndpoint> endpointSet = new HashSet<>();
        // Linear scan over every stored endpoint. equals is called on each endpoint's own ids, so
        // stored endpoints need non-null network and sync ids. No match gives an empty set, not
        // null.
        for (EdgeEndpoint endpoint : endpointMap.values()) {
            if(endpoint.getNetworkId().equals(networkId)
            && endpoint.getSyncId().equals(syncId)) {
                endpointSet.add(endpoint);
            }
        }
        return endpointSet;
    }

    @Override
    public void deleteEndpoint(UUID networkId, UUID endpointId) {
        // Removing an unknown id does nothing, and the network id plays no part.
        endpointMap.remove(endpointId);
    }

    @Override
    public Set<EndpointGroup> getEndpointGroupsBySyncId(UUID networkId, UUID syncId) {
        Set<EndpointGroup> endpointGroupSet = new HashSet<>();
        for (EndpointGroup endpointGroup : endpointGroupMap.values()) {
            if(endpointGroup.getNetworkId().equals(networkId)
                    && endpointGroup.getSyncId().equals(syncId)) {
                endpointGroupSet.add(endpointGroup);
            }
        }
        return endpointGroupSet;
    }

    @Override
    public void deleteEndpointGroup(UUID networkId, UUID endpointGroupId) {
        endpointGroupMap.remove(endpointGroupId);
    }

    @Override
    public EndpointGroup createEndpointGroup(UUID networkId, UUID syncId, String name, String source) {
        // The id and the string field after the sync id are both fresh random UUIDs, so two calls
        // with the same arguments make two distinct groups.
        EndpointGroup endpointGroup = new EndpointGroup(UUID.randomUUID(), networkId, syncId,
                UUID.randomUUID().toString(), name, source);
        endpointGroupMap.put(endpointGroup.getId(), endpointGroup);
        return endpointGroup;
    }

    @Override
    public EdgeEndpoint updateEndpoint(UUID networkId, UUID endpointId, String name) {
        return null;
    }

    @Override
    public EndpointGroup updateEndpointGroup(UUID networkId, UUID endpointGroupId, String name) {
        return null;
    }

    @Override
    public EndpointGroup addEndpointToEndpointGroup(UUID networkId, UUID endpointGroupId, List<UUID> endpointIds) {
        return null;
    }

    @Override
    public HttpStatus sendEndpointRegistrationEmail(UUID networkId, UUID endpointId, String email) {
        return HttpStatus.OK;
    }

    @Override
    public void deleteEndpointFromEndpointGroup(UUID networkId, UUID endpointGroupId, List<UUID> endpointIds) {
        // Group membership is not kept here, so there is nothing to remove; the group stays.
    }

    @Override
    public EdgeEndpoint createEndpoint(UUID networkId, UUID syncId, String syncResourceId, String name, UUID geoRegionId, UUID endpointGroupId)
    {
        if (name == null) throw new IllegalArgumentException("Null AAD Client Name.");

        // replace all illegal characters with ' '
        // Acceptable characters are A-Z a-z 0-9 space dot(.) hypthen(-).
        name = name.replaceAll("[^A-Za-z0-9 \\.\\-]+", " ");

        // remove beginning that do not start with alphanumeric
        name = name.replaceAll("^[^A-Za-z0-9]+", "");

        // truncate to 64 characters.
        if(name.length() > 64) name = name.substring(0, 64);

        // remove ending non-alphanumeric
        name = name.replaceAll("[^A-Za-z0-9]+$", "");

        // Example: "  ##My_Laptop!!  " becomes "   My Laptop   " after the replacement, "My Laptop
        // " after the leading trim and "My Laptop" after the trailing trim. That is 9 characters,
        // so it passes. "a!b" ends as "a b", 3 characters, and throws.
        if(name.length() < 4) throw new IllegalArgumentException(name + " when normalized to '" + name + "' is too short. (min 4)");

        // The id and the string field after the sync id are random UUIDs; syncResourceId,
        // geoRegionId and endpointGroupId are not stored.
        EdgeEndpoint endpoint = new EdgeEndpoint(UUID.randomUUID(), name, 300, networkId, syncId, UUID.randomUUID().toString(), null, true);
        endpointMap.put(endpoint.getId(), endpoint);
        return endpoint;
    }

    @Override
    public EdgeEndpoint getEndpointById(UUID networkId, UUID endpointId) {
        // Returns null for an unknown id; the network id is ignored.
        return endpointMap.get(endpointId);
    }

    @Override
    public Set<GeoRegion> getGeoRegions() {
        // A new set on each call, so callers can change it without touching the map.
        return new HashSet<>(geoRegionMap.values());
    }

    @Override
    public Optional<EdgeNetwork> getNetworkById(UUID networkId) {
        // Ignores networkId: each call builds a new network with two fresh random UUIDs, so the
        // result is never empty.
        return Optional.of(new EdgeNetwork(UUID.randomUUID(), UUID.randomUUID(), "v6", 300));
    }

    @Override
    public Set<EdgeEndpoint> getEndpointsInEndpointGroup(UUID networkId, UUID endpointGroupId) {
        // A new empty set on every call, whatever group is asked for.
        return new HashSet<>();
    }
}
