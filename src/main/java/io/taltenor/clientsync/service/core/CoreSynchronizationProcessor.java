/*
 * Reconciles the endpoints of one CORE network sync against the current client groups. Each client
 * is matched by its id to an endpoint's sync resource id: existing endpoints are renamed or
 * retagged when they differ, missing ones are created, and listed endpoints matched by no client
 * are deleted when the configuration allows. Group membership becomes attributes of the form '#'
 * plus group name, given only to compliant clients. syncNetwork builds the lookup maps and handles
 * deletion, while syncEndpoints does the per-client create, update and reissue work. The endpoints
 * that syncEndpoints returns decide which listed endpoints survive.
 */
package io.taltenor.clientsync.service.core;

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
import io.taltenor.common.util.RestServiceClient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CoreSynchronizationProcessor implements Processor {

    /**
     * Prefix that turns a group name into an endpoint attribute, e.g. group Sales becomes #Sales.
     */
    private static final Character HASH = '#';

    private final CoreService coreService;

    /**
     * Cap on deletes per sync run; the default of 0 means no cap.
     */
    private final int maxDeleteCount;

    private final EventService eventService;

    private static final String COMPONENT_NAME = "clientsync";

    /**
     * When non-blank, used as the email for every created or reissued endpoint; the empty default
     * leaves getEmail's normal choice in place.
     */
    private final String shareEmailOverride;

    @Autowired
    public CoreSynchronizationProcessor(CoreService coreService, EventService eventService,
                                        @Value("${clientsync.sync.delete.max:0}") int maxDeleteCount,
                                        @Value("${clientsync.email.shareEmailOverride:}") String shareEmailOverride) {
        this.coreService = coreService;
        this.maxDeleteCount = maxDeleteCount;
        this.eventService = eventService;
        this.shareEmailOverride = shareEmailOverride;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.CORE;
    }

    @Override
    public void syncNetwork(Synchronization sync,
                            Configuration config,
                            Network network,
                            Set<ClientGroup> clientGroups) {
        // Endpoints with a blank sync resource id are left out, so they are never updated, counted
        // as orphans or deleted here. Collectors.toMap without a merge function throws
        // IllegalStateException if two endpoints share a sync resource id.
        final Map<String, CoreEndpoint> endpointsBySyncResourceId = coreService.listEndpoints(sync).stream()
                .filter(endpoint -> StringUtils.isNotBlank(endpoint.getSyncResourceId()))
                .collect(Collectors.toMap(CoreEndpoint::getSyncResourceId, Function.identity()));
        // A client listed in several groups appears once; on duplicate ids the later Client object
        // wins.
        final Map<String, Client> clientsById = clientGroups.stream().flatMap(clientGroup -> clientGroup.getClients().stream())
                .collect(Collectors.toMap(Client::getId, client -> client, (a, b) -> b));

        // create mapping of sync resource id to the set of group attributes of its compliant clients
        final Map<String, Set<String>> configuredAttributesBySyncResourceId = new HashMap<>();
        clientGroups.forEach(clientGroup -> clientGroup.getClients().forEach(client -> {
            // putIfAbsent gives every client an entry even when it is not compliant, so
            // syncEndpoints can read its set without a null check; a client that is never
            // compliant ends with an empty set and gets no group attributes.
            configuredAttributesBySyncResourceId.putIfAbsent(client.getId(), new HashSet<>());
            if (client.isCompliant()) {
                // Attributes accumulate across groups, e.g. a compliant client in Sales and Ops
                // gets {#Sales, #Ops}.
                configuredAttributesBySyncResourceId.get(client.getId()).add(HASH + clientGroup.getName());
            }
        }));

        // The dumps below run only at debug level, since they walk every group, client and
        // endpoint.
        if (log.isDebugEnabled()) {
            // dump the groups found and clients found for each group
            clientGroups.forEach(clientGroup -> {
                StringBuilder sb = new StringBuilder("Group ").append(clientGroup.getName()).append("\n");
                clientGroup.getClients().forEach(client -> {
                    String syncResourceId = client.getId();
                    if (endpointsBySyncResourceId.containsKey(syncResourceId)) {
                        CoreEndpoint coreEndpoint = endpointsBySyncResourceId.get(syncResourceId);
                        sb.append("\tSyncResourceId ").append(syncResourceId)
                                .append(" is endpoint ").append(coreEndpoint.getName())
                                .append(" (").append(coreEndpoint.getId()).append(")\n");
                    } else {
                        sb.append("\tSyncResourceId ").append(syncResourceId)
                                .append(" has no endpoint, client name is ")
                                .append(client.getName()).append("\n");
                    }
                });
                log.debug(sb.toString());
            });

            // dump all the endpoints and any (client, group) association
            endpointsBySyncResourceId.keySet().forEach(syncResourceId -> {
                Set<String> attributes = configuredAttributesBySyncResourceId.get(syncResourceId);
                String allAttributes = attributes != null ? String.join(",", attributes) : "<<none>>";

                if (endpointsBySyncResourceId.containsKey(syncResourceId)) {
                    CoreEndpoint coreEndpoint = endpointsBySyncResourceId.get(syncResourceId);
                    log.debug("SyncResourceId {} is endpoint {} ({}), has attributes {}", syncResourceId,
                            coreEndpoint.getName(), coreEndpoint.getId(), allAttributes);
                } else {
                    log.debug("SyncResourceId {} has no endpoint, has attributes {}", syncResourceId,
                            allAttributes);
                }
            });
        }

        // at this point in time, all endpoints in the network are eligible for delete...if any endpoints are added later,
        // they will be removed from the set of orphaned endpoints
        final Set<CoreEndpoint> orphanedEndpoints = new HashSet<>(endpointsBySyncResourceId.values());
        // any attribute in all groups / configuration.groups is only important for patching existing endpoints
        final Set<String> allSourceGroups = clientGroups.stream()
                .map(clientGroup -> HASH + clientGroup.getName())
                .collect(Collectors.toSet());
        // Built from the same groups as allSourceGroups, so both hold the '#'-prefixed names of
        // every group passed in, whether or not its members are compliant.
        final Set<String> allConfigGroups = clientGroups.stream()
                .map(clientGroup -> HASH + clientGroup.getName())
                .collect(Collectors.toSet());

        // The returned set holds the endpoints that were created, updated or left unchanged.
        // Orphans are then removed by id rather than by object equality, because an update or
        // create can return a different object for the same endpoint. An update that yields an
        // empty Optional is not in the set, so that endpoint stays an orphan.
        final Set<CoreEndpoint> syncedEndpoints = syncEndpoints(sync, config, clientsById, endpointsBySyncResourceId,
                configuredAttributesBySyncResourceId, allSourceGroups, allConfigGroups, network.getNetworkGroupId());

        // any endpoint found in the updated set is not eligible for deletion
        syncedEndpoints.forEach(endpointInGroup -> orphanedEndpoints
                .removeIf(endpoint -> endpoint.getId().equals(endpointInGroup.getId())));

        // Deletion happens only when the configuration opts in; otherwise orphans are left in
        // place.
        if (config.isDeleteEndpointAutomatically()) {
            // With a cap set, HashSet iteration order decides which orphans are deleted first.
            // Example: 5 orphans and a cap of 3 give 3 deletes; the fourth reaches the else
            // branch, logs, publishes one event reporting 5 attempted, and the break ends the
            // loop.
            if (maxDeleteCount != 0) {
                int deleteCount = 0;
                boolean tooManyDeletesWarningLogged = false;

                for (CoreEndpoint endpoint : orphanedEndpoints) {
                    if (deleteCount < maxDeleteCount) {
                        coreService.deleteEndpoint(sync, endpoint);
                        deleteCount++;
                    } else {
                        if (!tooManyDeletesWarningLogged) {
                            log.warn("Sync {} Network {} Attempting to delete more than the max ({}) allowed deletes " +
                                    "during a single sync. Preventing any additional endpoints from deleting", sync.getId(),
                                    sync.getNetworkId(), maxDeleteCount);
                            eventService.publishEvent(new EventRecord(MetricType.MOP_EVENT, network.getNetworkGroupId(),
                                    network.getId(), ComponentType.CLIENTSYNC, sync.getId().toString(), COMPONENT_NAME,
                                    EventType.LOG, EventSeverity.INFO,
                                    "Sync attempted to delete " + orphanedEndpoints.size() + " endpoints, " +
                                            "limiting the number of endpoints deleted to " + maxDeleteCount));

                            break;
                        }
                    }
                }
            } else {
                // A cap of 0 deletes every orphan.
                orphanedEndpoints.forEach(endpoint -> coreService.deleteEndpoint(sync, endpoint));
            }
        }
    }

    @Override
    public void deleteNetworkResources(Synchronization synchronization) {
        // Removes all endpoints of the sync through the service, without looking at any client
        // groups.
        coreService.deleteEndpoints(synchronization);
    }

    /**
     * For each client, updates its existing endpoint or creates a new one, and collects the
     * resulting endpoints for syncNetwork's orphan calculation. Expired endpoints are queued
     * during the loop and reissued in one batch after it.
     */
    private Set<CoreEndpoint> syncEndpoints(Synchronization sync, Configuration configuration, Map<String, Client> clientsById,
                                            Map<String, CoreEndpoint> endpointsBySyncResourceId,
                                            Map<String, Set<String>> configuredAttributesBySyncResourceId,
                                            Set<String> allSourceGroups,
                                            Set<String> allConfigGroups,
                                            UUID networkGroupId) {
        final Set<CoreEndpoint> endpoints = new HashSet<>();
        //Endpoints with expired JWTs are reissued instead of being deleted and created again

        List<RestServiceClient.Command> endpointReissueList = new ArrayList<>();

        //Names already given to endpoints during this sync, so that two clients whose names
        //are the same after normalization do not get the same endpoint name.

        HashMap <String, String> clientNames = new HashMap<>();

        for (Client client : clientsById.values()) {

            // Starts empty for each client and is filled only on the update path.
            Set<String> configuredAndManualAttributesOfSyncResourceId =
                    new HashSet<>();
            Optional<CoreEndpoint> endpoint =
                    Optional.ofNullable(endpointsBySyncResourceId.get(
                            client.getId()));
            // Never null here, because syncNetwork puts a set for every client it passes in.
            Set<String> configuredAttributes = configuredAttributesBySyncResourceId.get(client.getId());
            if (endpoint.isPresent()) {
                // Endpoint attributes that are not '#'-tags of a group in this run count as manual
                // and are kept, while group tags are replaced by configuredAttributes. Example: an
                // endpoint with {#Sales, vip}, configured {#Ops} and Sales among this run's groups
                // ends up with {#Ops, vip}.
                Set<String> endpointAttributes = endpoint.get().getAttributes();

                // patch existing endpoint only if there are differences
                Set<String> manualAttributes =
                        endpoint.get().getAttributes().stream()
                                .filter(endpointAttribute -> !allSourceGroups.contains(endpointAttribute) ||
                                        allSourceGroups.contains(endpointAttribute) &&
                                                !allConfigGroups.contains(endpointAttribute))
                                .collect(Collectors.toSet());
                //Only used for update endpoint

                log.debug("Sync {} Network {} Updating client {}, because endpoint already exists", sync.getId(), sync.getNetworkId(), client.getId());

                //Endpoints with an expired JWT are queued for reissue
                if (configuration.isReissueExpiredEndpointsAutomatically() && endpoint.get().getJwtExpiresAt() != null && endpoint.get().getJwtExpiresAt().isBefore(Instant.now())) {
                    // The reissue is only queued here and is independent of the update below, so
                    // an expired endpoint can be both reissued and updated in one run.
                    String email = getEmail(configuration, client);

                    RestServiceClient.Command endpointReissue =  coreService.buildEndpointReissue(endpoint.get().getId(), email);
                    endpointReissueList.add(endpointReissue);
                }

                configuredAndManualAttributesOfSyncResourceId.addAll(configuredAttributes);
                configuredAndManualAttributesOfSyncResourceId.addAll(manualAttributes);

                //If name has changed, modify endpoint's name
                String fixedName = getFixedName(client, sync, networkGroupId, endpoint.get(), clientNames);
                // Recorded after getFixedName so the client is not matched against itself; later
                // clients with the same normalized name get a suffixed name.
                clientNames.put(NameUtil.normalize(fixedName), client.getId());

                // The name is compared case-insensitively with the normalized form, while
                // updateEndpoint receives the unnormalized fixed name. Attribute sets are compared
                // without regard to order, and either difference leads to a single update call.
                if (!endpoint.get().getName().equalsIgnoreCase(NameUtil.normalize(fixedName)) ||
                        !SetUtils.isEqualSet(endpointAttributes, configuredAndManualAttributesOfSyncResourceId)) {
                    endpoint = coreService.updateEndpoint(sync, endpoint.get(), fixedName,
                            new ArrayList<>(configuredAndManualAttributesOfSyncResourceId));
                }
            }

            else {
                log.debug("Sync {} Network {} Creating client, AD id {} AD name {}", sync.getId(),
                        sync.getNetworkId(), client.getId(), client.getName());

                String email = getEmail(configuration, client);
                String fixedName = getFixedName(client, sync, networkGroupId, null, clientNames);
                clientNames.put(NameUtil.normalize(fixedName), client.getId());

                // A new endpoint gets only the group attributes, since it has no manual ones yet.
                endpoint = coreService.createEndpoint(sync, client.getId(), fixedName, email,
                        new ArrayList<>(configuredAttributes));
            }
            // An empty result from create or update adds nothing, and the client's listed
            // endpoint, if any, stays an orphan.
            endpoint.ifPresent(endpoints::add);
        }
        // A single batched call, skipped when no endpoint had expired.
        if(endpointReissueList.size()>0)
            coreService.reissue(sync, endpointReissueList);

        return endpoints;
    }

    /**
     * Precedence is a non-blank override, then the client's own email when end users are emailed,
     * else the admin email. Example: with a blank override and emailEndUsers false, the admin
     * email is used even when the client has one.
     */
    private String getEmail(Configuration configuration, Client client) {
        if (shareEmailOverride != null && !shareEmailOverride.trim().isEmpty())
            return shareEmailOverride;

        String email = client.getEmail();
        if (!configuration.isEmailEndUsers()) {
            email = configuration.getAdminEmail();
        }

        return email;
    }

    /**
     * Returns the client's name, or that name with the first five characters of the client id
     * appended when the normalized name is already taken in this run or normalize throws
     * IllegalArgumentException. Example: a second client named Ann with id a1b2c3... gets
     * Anna1b2c. The id must be at least five characters long or substring throws.
     */
    private String getFixedName(Client client, Synchronization sync, UUID networkGroupId, CoreEndpoint endpoint, HashMap <String, String> names) {
        String name = client.getName();
        boolean nameWasChanged = false;
        try {
            String normalizedName = NameUtil.normalize(client.getName());

            if (names.containsKey(normalizedName)) {
                name = name + client.getId().substring(0, 5);
                nameWasChanged = true;
            }
        } catch (IllegalArgumentException ex) {
            name = name + client.getId().substring(0, 5);
            nameWasChanged = true;
        }
        // Normalized again after any suffix is added; this call is outside the try, so an
        // IllegalArgumentException here propagates to the caller.
        String normalizedName = NameUtil.normalize(name);

        // The warning and the event are emitted only when the existing endpoint does not already
        // carry the changed name, so a suffixed name kept from an earlier run is not reported
        // again.
        if (nameWasChanged && (endpoint == null || !endpoint.getName().equalsIgnoreCase(normalizedName))) {
            log.warn("Sync {} Network {} Client {} could not be synced with the given name. Changing name to {}. ", sync.getId(),
                    sync.getNetworkId(), client.getId(), normalizedName);
            eventService.publishEvent(new EventRecord(MetricType.MOP_EVENT, networkGroupId, sync.getNetworkId(), ComponentType.CLIENTSYNC,
                    sync.getId().toString(), COMPONENT_NAME, EventType.LOG, EventSeverity.INFO,
                    "Attempted to sync user " + client.getName() + " with invalid name, changing name to " + normalizedName + "."));

        }
        // Returns the unnormalized name; callers normalize it themselves for the name map and the
        // comparison.
        return name;
    }



}
