/*
 * Wraps EdgeClient calls for endpoint groups, endpoints and geo regions, adding debug logging of
 * each result. Callers pass a Synchronization, whose network id addresses the edge and whose id
 * tags created resources. Each call that changes edge state is wrapped so that any exception
 * becomes an error log plus either an empty Optional or nothing at all, while plain reads such as
 * getEndpointsBySync, getEndpointsByGroup and getEndpointGroupsByNetworkIdAndSyncId let exceptions
 * reach the caller. createEndpoint depends on deriveRegionFromLocation, which lazily caches one
 * GeoRegion in the only mutable field, so the first successful lookup is reused by every later
 * endpoint creation.
 */
package io.taltenor.clientsync.service.edge;

import io.taltenor.clientsync.datasource.Synchronization;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class EdgeService {

    /**
     * Cache filled by deriveRegionFromLocation on the first call that finds a matching region; it
     * then stays set for the life of this bean and later calls make no region lookup.
     */
    private GeoRegion defaultGeoRegion;
    private final EdgeClient edgeClient;

    @Autowired
    public EdgeService(EdgeClient edgeClient) {
        this.edgeClient = edgeClient;
    }

    /**
     * Any failure, including the edge call throwing, is logged and turned into an empty Optional
     * so the caller can skip the group's endpoints instead of aborting the whole sync.
     */
    public Optional<EndpointGroup> createEndpointGroup(Synchronization sync, String syncResourceId, String clientName) {
        try {
            EndpointGroup endpointGroup = edgeClient.createEndpointGroup(sync.getNetworkId(), sync.getId(), syncResourceId, clientName);
            log.debug("Sync {} Network {} Created endpointGroup with group name {} endpointGroupId {}", endpointGroup.getSyncId(),
                    endpointGroup.getNetworkId(), endpointGroup.getName(), endpointGroup.getId());
            return Optional.of(endpointGroup);
        } catch (Exception e) {
            log.error("Sync {} Network {} Failed to create endpoint group, AD id {} AD name {}", sync.getId(), sync.getNetworkId(), syncResourceId, clientName, e);
            return Optional.empty();
        }
    }

    /**
     * No error handling here: a failing edge call propagates to the caller.
     */
    public Set<EdgeEndpoint> getEndpointsBySync(Synchronization sync) {
        Set<EdgeEndpoint> endpoints = edgeClient.getEndpointsBySyncId(sync.getNetworkId(), sync.getId());
        log.debug("Sync {} Network {} Got {} endpoints from edge by syncId", sync.getId(), sync.getNetworkId(), endpoints.size());
        return endpoints;
    }

    /**
     * Every endpoint returned is marked compliant, so the caller's comparison sees the edge-side
     * members as compliant and judges compliance only from its own directory-derived set.
     */
    public Set<EdgeEndpoint> getEndpointsByGroup(Synchronization sync, EndpointGroup endpointGroup) {
        Set<EdgeEndpoint> endpoints = edgeClient.getEndpointsInEndpointGroup(sync.getNetworkId(), endpointGroup.getId());
        log.debug("Sync {} Network {} Got {} endpoints from edge for groupId {}", sync.getId(), sync.getNetworkId(), endpoints.size(), endpointGroup.getId());
        endpoints.forEach(endpoint -> endpoint.setCompliant(true));
        return endpoints;
    }

    /**
     * Runs in two phases: creation, whose failure yields an empty Optional, and the registration
     * email, whose failure is only logged so the already-created endpoint is still returned.
     */
    public Optional<EdgeEndpoint> createEndpoint(Synchronization sync, String syncResourceId, String clientName, String location, UUID endpointGroupId, String email) {
        EdgeEndpoint created;
        try {
            Optional<GeoRegion> geoRegionOptional = deriveRegionFromLocation(location);
            // If no region can be derived the thrown IllegalStateException is caught below, so no
            // edge create call is made and the result is empty.
            GeoRegion geoRegion = geoRegionOptional.orElseThrow(() -> new IllegalStateException("GeoRegion required for endpoints"));
            created = edgeClient.createEndpoint(sync.getNetworkId(), sync.getId(), syncResourceId, clientName, geoRegion.getId(), endpointGroupId);
            log.debug("Sync {} Network {} Created endpoint {} with AD id {} AD name {}", sync.getId(), sync.getNetworkId(), created.getId(), syncResourceId, created.getName());
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to create endpoint, AD id {} AD name {}", sync.getId(), sync.getNetworkId(), syncResourceId, clientName, e);
            return Optional.empty();
        }

        // Kept in its own try block so a failed email cannot hide the fact that the endpoint now
        // exists on the edge.
        try {
            HttpStatus emailStatus = edgeClient.sendEndpointRegistrationEmail(sync.getNetworkId(), created.getId(), email);
            // A non-2xx status such as 500 is turned into an IllegalArgumentException here, so it
            // is handled by the same catch as a thrown client error.
            Assert.isTrue(emailStatus.is2xxSuccessful(), "Unexpected response: " + emailStatus);
            log.debug("Sync {} Network {} Sent client registration email for endpointId {}", sync.getId(), sync.getNetworkId(), created.getId());
        } catch (Exception e) {
            log.error("Sync {} Network {} Failed to send registration email, AD id {} AD name {}", sync.getId(), sync.getNetworkId(), syncResourceId, clientName, e);
        }
        return Optional.of(created);
    }

    public void addEndpointsToEndpointGroup(Synchronization sync, EndpointGroup endpointGroup, List<UUID> endpoints) {
        // Built before the call so the same comma-separated id list is available to both the
        // success and the failure log.
        String ids = endpoints.stream().map(UUID::toString).collect(Collectors.joining(", "));
        try {
            EndpointGroup updated = edgeClient.addEndpointToEndpointGroup(sync.getNetworkId(), endpointGroup.getId(), endpoints);
            log.debug("Sync {} Network {} Added endpoints to endpoint group {}, endpointGroupId {}: {}", updated.getSyncId(), updated.getNetworkId(),
                updated.getName(), updated.getId(), ids);
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to add group members to group, AD id {} edge id {}, endpoints {}", sync.getId(), sync.getNetworkId(),
                    endpointGroup.getSyncResourceId(), endpointGroup.getId(), ids, e);
        }
    }

    /**
     * Failures are swallowed, which lets loops over many endpoints keep going after one delete
     * fails.
     */
    public void deleteEndpoint(Synchronization sync, EdgeEndpoint endpoint) {
        try {
            edgeClient.deleteEndpoint(sync.getNetworkId(), endpoint.getId());
            log.debug("Sync {} Network {} Deleted endpoint {}", sync.getId(), sync.getNetworkId(), endpoint.getId());
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to delete endpoint, AD id {} edge id {}", sync.getId(), sync.getNetworkId(), endpoint.getSyncResourceId(), endpoint.getId());
        }
    }

    /**
     * Unlike getEndpointsBySync, a failed lookup here is only warned about and treated as an empty
     * set, so nothing is deleted and no exception escapes.
     */
    public void deleteEndpoints(Synchronization sync) {
        Set<EdgeEndpoint> endpoints;
        try {
            endpoints = edgeClient.getEndpointsBySyncId(sync.getNetworkId(), sync.getId());
        } catch (Exception e) {
            log.warn("Sync {} Network {} Failed to get endpoints", sync.getId(), sync.getNetworkId());
            endpoints = Collections.emptySet();
        }
        endpoints.forEach(endpoint -> deleteEndpoint(sync, endpoint));
    }

    /**
     * The group lookup is not guarded, so a failing lookup propagates; each individual group
     * deletion is guarded by deleteEndpointGroup.
     */
    public void deleteEndpointGroupsBySyncId(Synchronization sync) {
        Set<EndpointGroup> endpointGroups = edgeClient.getEndpointGroupsBySyncId(sync.getNetworkId(), sync.getId());
        endpointGroups.forEach(endpointGroup -> deleteEndpointGroup(sync, endpointGroup));
    }

    public void deleteEndpointGroup(Synchronization sync, EndpointGroup endpointGroup) {
        try {
            edgeClient.deleteEndpointGroup(sync.getNetworkId(), endpointGroup.getId());
            log.debug("Sync {} Network {} Deleted endpoint group {}", sync.getId(), sync.getNetworkId(), endpointGroup.getId());
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to delete endpoint group, AD id {} edge id {}", sync.getId(), sync.getNetworkId(),
                    endpointGroup.getSyncResourceId(), endpointGroup.getId(), e);
        }
    }

    public void deleteEndpointsFromEndpointGroup(Synchronization sync, EndpointGroup endpointGroup, List<UUID> endpoints) {
        // Ids are joined with a bare comma here, unlike the ", " used by
        // addEndpointsToEndpointGroup.
        String ids = endpoints.stream().map(UUID::toString).collect(Collectors.joining(","));
        try {
            edgeClient.deleteEndpointFromEndpointGroup(sync.getNetworkId(), endpointGroup.getId(), endpoints);
            log.debug("Sync {} Network {} Deleted endpoints from endpointGroupId {}: {}", sync.getId(), sync.getNetworkId(), endpointGroup.getId(), ids);
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to delete group members from group, AD id {} edge id {}, endpoints {}", sync.getId(), sync.getNetworkId(),
                    endpointGroup.getSyncResourceId(), endpointGroup.getId(),ids, e);
        }
    }

    /**
     * Direct pass-through keyed by explicit ids rather than a Synchronization; exceptions
     * propagate.
     */
    public Set<EndpointGroup> getEndpointGroupsByNetworkIdAndSyncId(UUID networkId, UUID syncId) {
        return edgeClient.getEndpointGroupsBySyncId(networkId, syncId);
    }

    /**
     * Returns the edge's updated group, not the argument, so callers continue with the name the
     * edge now holds; empty on any failure.
     */
    public Optional<EndpointGroup> updateEndpointGroup(Synchronization sync, EndpointGroup endpointGroup, String name) {
        try {
            EndpointGroup updated = edgeClient.updateEndpointGroup(sync.getNetworkId(), endpointGroup.getId(), name);
            log.debug("Sync {} Network {} Updated endpointGroup with new group name {} endpointGroupId {}", sync.getId(), sync.getNetworkId(),
                    updated.getName(), updated.getId());
            return Optional.of(updated);
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to update endpoint group, AD id {} AD name {} edge id {}", sync.getId(), sync.getNetworkId(),
                    endpointGroup.getSyncResourceId(), name, endpointGroup.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * Same contract as updateEndpointGroup: the updated endpoint from the edge, or empty if the
     * call fails.
     */
    public Optional<EdgeEndpoint> updateEndpoint(Synchronization sync, EdgeEndpoint endpoint, String name) {
        try {
            EdgeEndpoint updated = edgeClient.updateEndpoint(sync.getNetworkId(), endpoint.getId(), name);
            log.debug("Sync {} Network {} Updated endpoint with new name {} id {}", sync.getId(), sync.getNetworkId(), updated.getName(), updated.getId());
            return Optional.of(updated);
        } catch (Exception e) {
            log.error("Sync {} Network {} failed to update endpoint, AD id {} AD name {} edge id {}", sync.getId(), sync.getNetworkId(),
                    endpoint.getSyncResourceId(), name, endpoint.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * The location argument is not read; every call resolves to the same cached default region
     * once one is found.
     */
    public Optional<GeoRegion> deriveRegionFromLocation(String location) {
        //todo: handle locations
        if (defaultGeoRegion == null) {
            Set<GeoRegion> geoRegionResources = edgeClient.getGeoRegions();
            // A null or empty region set leaves the cache null, so the method returns empty and
            // the next call retries the lookup.
            if (geoRegionResources != null && !geoRegionResources.isEmpty()) {
                // Keeps regions whose name contains all three case-sensitive substrings "AWS",
                // "US" and "East"; if several match, findAny may return any of them.
                Optional<GeoRegion> geoRegionOptional = geoRegionResources
                        .stream()
                        .filter(geoRegion -> geoRegion.getName().contains("AWS"))
                        .filter(geoRegion -> geoRegion.getName().contains("US"))
                        .filter(geoRegion -> geoRegion.getName().contains("East"))
                        .findAny();
                // No match throws instead of caching, so the cache stays null and every later call
                // repeats the lookup and throws again; createEndpoint catches this and returns
                // empty.
                defaultGeoRegion = geoRegionOptional.orElseThrow(() -> new IllegalStateException("Unable to find default GeoRegion"));
            }
        }
        return Optional.ofNullable(defaultGeoRegion);
    }

}
