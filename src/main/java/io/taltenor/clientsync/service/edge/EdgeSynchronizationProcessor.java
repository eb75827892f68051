/*
 * Reconciles the edge network's endpoint groups and endpoints for one Synchronization against the
 * directory's client groups. syncNetwork loads the existing groups and endpoints keyed by sync
 * resource id, then for each group configured to sync it creates or renames the endpoint group
 * (syncEndpointGroup), creates or renames its clients' endpoints (syncEndpoints), and adds or
 * removes group members (syncGroupMembership). Groups and endpoints that no configured client
 * group claims are left over and deleted afterwards only when the configuration allows automatic
 * deletion, with endpoint deletions capped by maxDeleteCount. Every edge call goes through
 * EdgeService.
 */
package io.taltenor.clientsync.service.edge;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.NetworkType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.event.ComponentType;
import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventSeverity;
import io.taltenor.clientsync.event.EventType;
import io.taltenor.clientsync.event.MetricType;
import io.taltenor.clientsync.processor.Processor;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.source.Client;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.utils.NameUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EdgeSynchronizationProcessor implements Processor {

    private final EdgeService edgeService;
    /**
     * Upper bound on endpoint deletions per syncNetwork call; the property defaults to 0, which
     * means no limit.
     */
    private final int maxDeleteCount;
    private final EventService eventService;
    /**
     * Passed as the component name on the event published when the delete limit is reached.
     */
    private static final String COMPONENT_NAME = "clientsync";

    @Autowired
    public EdgeSynchronizationProcessor(EdgeService edgeService, EventService eventService, @Value("${clientsync.sync.delete.max:0}") int maxDeleteCount) {
        this.edgeService = edgeService;
        this.maxDeleteCount = maxDeleteCount;
        this.eventService = eventService;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.EDGE;
    }

    @Override
    public void syncNetwork(Synchronization sync, Configuration config, Network network, Set<ClientGroup> clientGroups) {

        // Groups with a blank sync resource id are dropped because they cannot be matched to a
        // client group; two groups sharing one id make toMap throw IllegalStateException and abort
        // the sync.
        Map<String, EndpointGroup> endpointGroupsBySyncResourceId =
            edgeService.getEndpointGroupsByNetworkIdAndSyncId(network.getId(), sync.getId()).stream()
                .filter(endpointGroup -> StringUtils.isNotBlank(endpointGroup.getSyncResourceId()))
                .collect(Collectors.toMap(EndpointGroup::getSyncResourceId, Function.identity()));

        // Same keying for endpoints, and the same duplicate-key rule applies; syncEndpoints later
        // adds newly created endpoints to this map.
        Map<String, EdgeEndpoint> endpointsFromEdgeBySyncResourceId =
            this.edgeService.getEndpointsBySync(sync).stream()
                .filter(endpoint -> StringUtils.isNotBlank(endpoint.getSyncResourceId()))
                .collect(Collectors.toMap(EdgeEndpoint::getSyncResourceId, Function.identity()));

        // Starts as every existing endpoint of this sync; each configured group removes the
        // endpoints it still owns, and whatever remains is deleted at the end.
        Set<EdgeEndpoint> orphanedEndpoints = new HashSet<>(endpointsFromEdgeBySyncResourceId.values());

        clientGroups.stream().filter(ClientGroup::isConfiguredToSync).forEach(clientGroup -> {

            Optional<EndpointGroup> endpointGroup = syncEndpointGroup(sync, endpointGroupsBySyncResourceId, clientGroup);

            // An empty Optional means the group could not be created or renamed, so its
            // memberships are not touched this run.
            if (endpointGroup.isPresent()) {

                Set<EdgeEndpoint> updatedOrCreatedEndpointsInEdge = syncEndpoints(sync, config, clientGroup, endpointGroup.get(), endpointsFromEdgeBySyncResourceId);

                syncGroupMembership(sync, endpointGroup.get(), updatedOrCreatedEndpointsInEdge);

                updatedOrCreatedEndpointsInEdge.forEach(endpointInGroup -> {
                    // Matches by id because syncEndpoints may return the renamed object from the
                    // edge rather than the instance held in this set.
                    orphanedEndpoints.removeIf(endpoint -> endpoint.getId().equals(endpointInGroup.getId()));
                });
            } else {
                // Even without a usable group, the group's clients keep their existing endpoints
                // out of the orphan set, so a failed group call does not cause their deletion.
                clientGroup.getClients().forEach(client -> {
                    if (endpointsFromEdgeBySyncResourceId.containsKey(client.getId())) {
                        orphanedEndpoints.removeIf(endpoint -> endpoint.getId().equals(endpointsFromEdgeBySyncResourceId.get(client.getId()).getId()));
                    }
                });
            }

            // Removing the handled group leaves in the map only groups no configured client group
            // claims, which are the ones deleted below.
            endpointGroupsBySyncResourceId.remove(clientGroup.getId());
        });

        // With automatic deletion off, nothing found above is deleted and the method ends after
        // creations and membership changes.
        if (!config.isDeleteEndpointAutomatically()) {
            return;
        }

        endpointGroupsBySyncResourceId.values().forEach(endpointGroup -> {
            edgeService.deleteEndpointGroup(sync, endpointGroup);
        });

        // Worked example: with a limit of 2 and 5 orphans, 2 deletes are issued, then the third
        // pass publishes one event ("attempted to delete 5 endpoints, limiting ... to 2") and
        // breaks; the count rises even when a delete fails, since deleteEndpoint swallows errors.
        if (maxDeleteCount != 0) {
            int deleteCount = 0;
            boolean tooManyDeletesWarningLogged = false;
            for (EdgeEndpoint endpoint : orphanedEndpoints) {
                if (deleteCount < maxDeleteCount) {
                    edgeService.deleteEndpoint(sync, endpoint);
                    deleteCount++;
                } else {
                    if (!tooManyDeletesWarningLogged) {
                        log.debug("Sync {} Network {} Attempting to delete more than the max ({}) allowed deletes during a single sync. Preventing any additional endpoints from deleting", sync.getId(), sync.getNetworkId(), maxDeleteCount);
                        eventService.publishEvent(new EventRecord(MetricType.MOP_EVENT, network.getNetworkGroupId(),
                                network.getId(), ComponentType.CLIENTSYNC, sync.getId().toString(), COMPONENT_NAME,
                                EventType.LOG, EventSeverity.INFO, "Sync attempted to delete " + orphanedEndpoints.size() + " endpoints, limiting the number of endpoints deleted to " + maxDeleteCount));
                        tooManyDeletesWarningLogged = true;
                        break;
                    }
                }
            }
        } else {
            orphanedEndpoints.forEach(endpoint -> {
                edgeService.deleteEndpoint(sync, endpoint);
            });
        }

    }

    /**
     * Returns the existing group, the renamed group, or a newly created one, and empty if the
     * rename or creation call fails.
     */
    private Optional<EndpointGroup> syncEndpointGroup(Synchronization sync, Map<String, EndpointGroup> endpointGroupsBySyncResourceId, ClientGroup clientGroup) {
        if (endpointGroupsBySyncResourceId.containsKey(clientGroup.getId())) {
            EndpointGroup endpointGroup = endpointGroupsBySyncResourceId.get(clientGroup.getId());
            log.debug("Sync {} Network {} Not creating client group, AD id {}, AD name {}, because endpoint group already exists with Edge Id {}",
                    sync.getId(),
                    sync.getNetworkId(),
                    clientGroup.getId(),
                    clientGroup.getName(),
                    endpointGroup.getId());
            // Names are compared case-insensitively, so "Sales" versus "sales" causes no rename.
            if (!clientGroup.getName().equalsIgnoreCase(endpointGroup.getName())) {
                return edgeService.updateEndpointGroup(sync, endpointGroup, clientGroup.getName());
            }
            return Optional.of(endpointGroup);
        } else {
            log.debug("Sync {} Network {} Creating client group, AD id {} AD name {}", sync.getId(), sync.getNetworkId(), clientGroup.getId(), clientGroup.getName());
            return edgeService.createEndpointGroup(sync, clientGroup.getId(), clientGroup.getName());
        }
    }

    /**
     * Returns the endpoints that now represent this group's clients, each carrying the client's
     * compliance flag for syncGroupMembership.
     */
    private Set<EdgeEndpoint> syncEndpoints(Synchronization sync, Configuration configuration, ClientGroup clientGroup, EndpointGroup endpointGroup, Map<String, EdgeEndpoint> endpointsBySyncResourceId) {
        Set<EdgeEndpoint> endpoints = new HashSet<>();

        // Clients are deduplicated by id; when ids repeat, the merge function keeps the later
        // client.
        Map<String, Client> clientsById = clientGroup.getClients()
                .stream()
                .collect(Collectors.toMap(Client::getId, client -> client, (a, b) -> b));

        for (Client client : clientsById.values()) {
            Optional<EdgeEndpoint> endpoint = Optional.ofNullable(endpointsBySyncResourceId.get(client.getId()));
            if (endpoint.isPresent()) {
                log.debug("Sync {} Network {} Not creating client, AD id {}, AD name {}, because endpoint already exists with Edge Id {}",
                        sync.getId(),
                        sync.getNetworkId(),
                        client.getId(),
                        client.getName(),
                        endpoint.get().getId());
                // The stored name is compared, case-insensitively, with the normalized client
                // name, but the update sends the raw client name; a failed update leaves endpoint
                // empty and nothing is added for this client.
                if (!endpoint.get().getName().equalsIgnoreCase(NameUtil.normalize(client.getName()))) {
                    endpoint = edgeService.updateEndpoint(sync, endpoint.get(), client.getName());
                }
            } else {
                log.debug("Sync {} Network {} Creating client, AD id {} AD name {}",
                        sync.getId(),
                        sync.getNetworkId(),
                        client.getId(),
                        client.getName());
                // The end user's email is used only when the configuration allows emailing end
                // users; otherwise the admin email receives the registration.
                String email = client.getEmail();
                if (!configuration.isEmailEndUsers()) {
                    email = configuration.getAdminEmail();
                }
                // A non-compliant client is created with a null group id, so it is not placed into
                // the group at creation.
                endpoint = edgeService.createEndpoint(
                        sync,
                        client.getId(),
                        client.getName(),
                        client.getLocation(),
                        client.isCompliant() ? endpointGroup.getId() : null,
                        email
                );
                // A client in several groups gets one endpoint: later groups find this one.
                endpoint.ifPresent(created -> endpointsBySyncResourceId.put(client.getId(), created));
            }

            endpoint.ifPresent(edgeEndpoint -> {
                // The flag is set on both reused and newly created endpoints, overriding whatever
                // the edge reported.
                edgeEndpoint.setCompliant(client.isCompliant());
                endpoints.add(edgeEndpoint);
            });
        }

        return endpoints;
    }

    /**
     * Compares the members this run expects with the group's current members on the edge and
     * issues at most one add call and one remove call.
     */
    private void syncGroupMembership(Synchronization sync, EndpointGroup endpointGroup, Set<EdgeEndpoint> endpointsInGroupAccordingToDirService) {

        // Keyed by edge id for the compliance lookup in the removal filter; duplicate ids make
        // toMap throw.
        Map<UUID, EdgeEndpoint> endpointsInGroupAccordingToDirServiceByUUID =
                endpointsInGroupAccordingToDirService.stream().collect(Collectors.toMap(EdgeEndpoint::getId, Function.identity()));

        log.debug("Sync {} Network {} Dir Service group {} (AD id {}) has these members: {}", sync.getId(), sync.getNetworkId(), endpointGroup.getId(),
                endpointGroup.getSyncResourceId(), endpointsInGroupAccordingToDirService.stream()
                        .map(edgeEndpoint -> edgeEndpoint.getId() + " (AD id " + edgeEndpoint.getSyncId() + ")")
                        .collect(Collectors.joining(", ")));

        Map<UUID, EdgeEndpoint> endpointsCurrentlyInGroupFromEdge = edgeService.getEndpointsByGroup(sync, endpointGroup).stream()
                .collect(Collectors.toMap(EdgeEndpoint::getId, Function.identity()));

        log.debug("Sync {} Network {} EndpointGroup {} (AD id {}) has these endpoints: {}", sync.getId(), sync.getNetworkId(), endpointGroup.getId(),
                endpointGroup.getSyncResourceId(), endpointsCurrentlyInGroupFromEdge.values().stream()
                        .map(edgeEndpoint -> edgeEndpoint.getId() + " (AD id " + edgeEndpoint.getSyncId() + ")")
                        .collect(Collectors.joining(", ")));

        // only endpoints with status 300 or 400 take part in membership changes
        List<UUID> endpointsAddedToDirServiceGroup = endpointsInGroupAccordingToDirService
                .stream()
                .filter(directoryServiceEndpoint -> !endpointsCurrentlyInGroupFromEdge.containsKey(directoryServiceEndpoint.getId()))
                .filter(directoryServiceEndpoint -> directoryServiceEndpoint.getStatus() == 300 || directoryServiceEndpoint.getStatus() == 400)
                .filter(EdgeEndpoint::isCompliant)
                .map(EdgeEndpoint::getId)
                .collect(Collectors.toList());

        // Skipping the edge call when the list is empty avoids a request with no ids; the same
        // guard is used before removal.
        if (!endpointsAddedToDirServiceGroup.isEmpty()) {
            edgeService.addEndpointsToEndpointGroup(sync, endpointGroup, endpointsAddedToDirServiceGroup);
        }

        // Example: expected members {A compliant, B non-compliant} and edge members {B, C}, all
        // with a qualifying status, give an add of A and a removal of B and C.
        List<UUID> removedEndpoints = endpointsCurrentlyInGroupFromEdge.values()
                .stream()
                .filter(endpoint -> endpoint.getStatus() == 300 || endpoint.getStatus() == 400)
                .filter(endpoint -> {
                    // Endpoints missing from the expected set are removed; present ones are
                    // removed only if this run marked them non-compliant.
                    EdgeEndpoint edgeEndpoint = endpointsInGroupAccordingToDirServiceByUUID.get(endpoint.getId());
                    if (edgeEndpoint == null) {
                        return true;
                    }
                    return !edgeEndpoint.isCompliant();
                })
                .map(EdgeEndpoint::getId)
                .collect(Collectors.toList());
        if (!removedEndpoints.isEmpty()) {
            edgeService.deleteEndpointsFromEndpointGroup(sync, endpointGroup, removedEndpoints);
        }
    }

    /**
     * Groups are deleted first, then every endpoint of the sync; a failed group lookup throws
     * before the endpoint deletions start.
     */
    @Override
    public void deleteNetworkResources(Synchronization sync) {
        edgeService.deleteEndpointGroupsBySyncId(sync);
        edgeService.deleteEndpoints(sync);
    }

}
