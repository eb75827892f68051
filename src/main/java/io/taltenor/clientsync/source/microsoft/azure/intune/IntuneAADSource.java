/*
 * Reads client groups and their endpoints from Azure AD and Intune through the Microsoft Graph SDK
 * for one synchronization. The connection-detail methods cast the incoming command to an Intune
 * credential body and either test it directly or store trimmed values through the secret manager.
 * readClients builds an AAD context from stored credentials and configuration, reads the selected
 * groups up front, then reads each group's members lazily as the stream is consumed. Members are
 * split into users and directory devices. Depending on configuration, users are expanded into
 * their managed devices and devices are given an email, either from their registered owner or the
 * admin address, through batched Graph requests whose responses getBatch maps back to clients by
 * request id.
 */
package io.taltenor.clientsync.source.microsoft.azure.intune;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.content.BatchRequestContent;
import com.microsoft.graph.content.BatchResponseContent;
import com.microsoft.graph.content.BatchResponseStep;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.requests.DirectoryObjectCollectionReferenceRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ManagedDeviceCollectionRequest;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.ProviderType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.event.ComponentType;
import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventSeverity;
import io.taltenor.clientsync.event.EventType;
import io.taltenor.clientsync.event.MetricType;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.service.NetworkService;
import io.taltenor.clientsync.service.SecretManager;
import io.taltenor.clientsync.source.Client;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.GroupSearchResponse;
import io.taltenor.clientsync.source.microsoft.azure.AAD;
import io.taltenor.clientsync.source.microsoft.azure.AADCredentials;
import io.taltenor.clientsync.source.microsoft.azure.AbstractAADSource;
import io.taltenor.clientsync.utils.ReflectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a bean; the batch size comes from the
 * clientsync.sync.aad.batch-request-size property and sets the chunk size used by Lists.partition
 * in the batching methods.
 */
@Component
@Slf4j
public class IntuneAADSource extends AbstractAADSource {

    public IntuneAADSource(SecretManager secretManager, EventService eventService, NetworkService networkService,
                           @Value("${clientsync.sync.aad.batch-request-size}") int batchRequestSize) {
        super(secretManager, eventService, networkService, batchRequestSize);
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.INTUNE_AAD;
    }

    @Override
    public boolean testConnectionDetails(Synchronization synchronization, SyncHttpEntity command) {
        // The command must be an AzureIntuneADCredentialBody; any other SyncHttpEntity subtype
        // fails here with a ClassCastException, and the same holds in the store and update
        // methods.
        SyncHttpEntity.AzureIntuneADCredentialBody body = (SyncHttpEntity.AzureIntuneADCredentialBody) command;
        AADCredentials credentials = AADCredentials.builder()
                .applicationId(body.getApplicationId())
                .secretKey(body.getSecretKey())
                .tenantId(body.getTenantId())
                .build();
        AAD aad = AAD.builder()
                .synchronization(synchronization)
                .networkId(synchronization.getNetworkId())
                .credentials(credentials)
                .build();
        // The connection is built from the credentials in the request body, not from the secret
        // manager, so nothing needs to be stored before it can be tested.
        return testConnectionToAAD(synchronization, getFreshConnectionToAAD(aad));
    }

    @Override
    public void storeConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.AzureIntuneADCredentialBody body = (SyncHttpEntity.AzureIntuneADCredentialBody) command;
        // Each value is trimmed before storage, and StringUtils.trim passes a null through as null
        // instead of throwing.
        getSecretManager().createAADSecrets(sync.getId(),
                StringUtils.trim(body.getApplicationId()),
                StringUtils.trim(body.getTenantId()),
                StringUtils.trim(body.getSecretKey()));
    }

    @Override
    public void updateConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.AzureIntuneADCredentialBody body = (SyncHttpEntity.AzureIntuneADCredentialBody) command;
        // Same trimming as storeConnectionDetails, but updates the secrets already kept for this
        // sync id.
        getSecretManager().updateAADSecrets(sync.getId(),
                StringUtils.trim(body.getApplicationId()),
                StringUtils.trim(body.getTenantId()),
                StringUtils.trim(body.getSecretKey()));
    }

    @Override
    public GroupSearchResponse readGroups(Synchronization sync, String namePrefix, Integer size) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        // Only credentials and network are set here; no configuration is attached for the group
        // search.
        AAD aad = AAD.builder().synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials).build();
        return readAllGroups(aad, namePrefix, size);
    }

    @Override
    public List<ClientGroup> readSelectedGroups(Synchronization sync, Configuration configuration) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        AAD aad = AAD.builder().synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials)
                .configuration(configuration)
                .build();
        GraphServiceClient<Request> graphClient = super.getConnectionToAAD(aad);
        // Groups are returned in ascending name order; Comparator.comparing throws if a group name
        // is null.
        return super.readSelectedGroups(aad, graphClient).stream()
                .sorted(Comparator.comparing(ClientGroup::getName))
                .collect(Collectors.toList());
    }

    /**
     * Any member whose oDataType is neither user nor device, such as a nested group, is silently
     * ignored. Example: a group with users A and B and device D, with device sync on and end-user
     * email off, yields A's and B's managed devices plus D carrying the admin email. The user
     * clients themselves are only returned when device sync is off.
     */
    protected Set<Client> readMembersFromAAD(AAD aad, ClientGroup selectedGroup, GraphServiceClient<Request> graphClient) {
        Set<Client> members = new HashSet<>();
        List<Client> devices = new ArrayList<>();
        super.readMembersOfGroup(aad, selectedGroup, graphClient).forEach(member -> {
            if ("#microsoft.graph.user".equals(member.oDataType)){
                parseMemberInfo(aad, member).ifPresent(members::add);
            } else if ("#microsoft.graph.device".equals(member.oDataType)){
                parseDeviceInfo(aad, member).ifPresent(devices::add);
            }
        });

        // With device sync disabled, directly listed devices are dropped and only user clients are
        // returned.
        if (!aad.getConfiguration().isSyncDevices()) {
            return members;
        }

        // Each user is expanded into its Intune managed devices; these device clients replace the
        // user clients in the result.
        Set<Client> memberDevices = getMemberDevices(aad, members, graphClient);

        Set<Client> allDevices = new HashSet<>(memberDevices);
        // With end-user email on, each listed device takes its registered owner's email, and
        // devices with no owner email are dropped; otherwise every listed device is kept and
        // stamped with the admin email.
        if (aad.getConfiguration().isEmailEndUsers()) {
            Set<Client> devicesWithOwner = getDeviceOwners(aad, devices, graphClient);
            allDevices.addAll(devicesWithOwner);
        } else {
            devices.forEach(client -> allDevices.add(client.toBuilder()
                    .email(aad.getConfiguration().getAdminEmail())
                    .build()));
        }
        return allDevices;
    }

    @Override
    protected Optional<Client> parseMemberInfo(AAD aad, DirectoryObject object) {
        log.trace("Sync {} Member object: {}", aad.getSynchronization().getId(), object);
        // The id is read reflectively from the Graph object; without one no endpoint can be keyed,
        // so the member is skipped.
        Optional<String> userId = ReflectionUtil.getFieldValue(object, "id");
        if (userId.isEmpty()) {
            log.warn("Sync {} Member {} - has no id, not creating endpoint: {}", aad.getSynchronization().getId(), userId, object);
            return Optional.empty();
        }
        // A user without an email is skipped, because the email is what later stamps the user's
        // managed devices.
        Optional<String> email = getEmail(aad, object);
        if (email.isEmpty()) {
            log.warn("Sync {} Member {} has no email, not creating endpoint: {}",
                    aad.getConfiguration().getSyncId(), userId.get(), object);
            return Optional.empty();
        }
        // Users get no name here and true is passed as the final argument for every user; the
        // location falls back to null when officeLocation is absent.
        return Optional.of(new Client(userId.get(), null, email.get(),
                ReflectionUtil.getFieldValue(object, "officeLocation").orElse(null), true));
    }

    protected Optional<Client> parseDeviceInfo(AAD aad, DirectoryObject object){
        log.trace("Sync {} Device object: {}", aad.getSynchronization().getId(), object);
        Optional<String> deviceId = ReflectionUtil.getFieldValue(object, "id");
        if (deviceId.isEmpty()){
            log.warn("Sync {} Device has no id: {}", aad.getSynchronization().getId(), object);
            return Optional.empty();
        }

        // A device with no isManaged value counts as unmanaged and is skipped.
        Boolean isManaged = ReflectionUtil.getFieldValue(object, "isManaged", Boolean.class).orElse(false);
        if (!isManaged){
            log.debug("Sync {} Device {} - is not managed, not creating endpoint: {}",
                    aad.getSynchronization().getId(), deviceId, object);
            return Optional.empty();
        }

        String nameField;
        // Directory device objects carry their name in displayName, so the configured "deviceName"
        // is mapped to it; any other configured field is read under its own name. The configured
        // name field must not be null, since equals is called on it.
        if (aad.getConfiguration().getNameField().equals("deviceName")) {
            nameField = "displayName";
        } else {
            nameField = aad.getConfiguration().getNameField();
        }

        Optional<String> name = ReflectionUtil.getFieldValue(object, nameField);
        if (name.isEmpty()){
            log.debug("Sync {} Device {} - is not managed, not creating endpoint: {}",
                    aad.getSynchronization().getId(), deviceId, object);
            return Optional.empty();
        }

        // A missing isCompliant value is treated as non-compliant.
        Boolean isCompliant = ReflectionUtil.getFieldValue(object, "isCompliant", Boolean.class).orElse(false);

        // Email and location stay null here; readMembersFromAAD fills the email from the owner or
        // the admin address.
        return Optional.of(new Client(deviceId.get(), name.get(), null, null, isCompliant));
    }

    private Set<Client> getDeviceOwners(AAD aad, List<Client> devices, GraphServiceClient<Request> graphClient){
        if (devices.isEmpty()){
            log.debug("Sync {} - no devices, not attempting to read owners", aad.getSynchronization().getId());
            return Set.of();
        }
        // Devices are split into chunks of the batch size, one Graph batch per chunk; for example
        // 45 devices with a size of 20 give three batches of 20, 20 and 5.
        return Lists.partition(devices, getBatchRequestSize()).stream()
                .map( partition -> {
                    BatchRequestContent batchRequestContent = new BatchRequestContent();
                    List<Map<String, Object>> requestMap = partition.stream().map(client -> {
                        DirectoryObjectCollectionReferenceRequest request = graphClient.devices()
                                .byId(client.getId())
                                .registeredOwners()
                                .buildRequest()
                                .select("id,mail,displayName,userPrincipalName,officeLocation")
                                .top(1);
                        // The step id returned by addBatchRequestStep is kept beside its client so
                        // getBatch can match each response back to the device it was asked for.
                        return Map.of("client", client,"requestId", batchRequestContent.addBatchRequestStep(request));
                    }).collect(Collectors.toList());
                    return parseBatchOfDeviceOwners(aad, getBatch(aad, graphClient, requestMap, batchRequestContent));
                }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private Set<Client> parseBatchOfDeviceOwners(AAD aad, Map<Client, JsonObject> batch) {

        // A device whose batch body was null is absent from the map and therefore produces no
        // client.
        return batch.entrySet().stream()
                .map( entry -> {
                    Client client = entry.getKey();
                    JsonObject jsonObject = entry.getValue();
                    Set<Client> members = new HashSet<>();

                    JsonArray devicesFromAAD = getValueAsJsonArray(jsonObject);
                    devicesFromAAD.forEach( deviceElement -> {
                        JsonObject deviceObject = deviceElement.getAsJsonObject();
                        Optional<String> email = getEmail(aad, deviceObject);
                        // officeLocation may be missing or JSON null; both become a null location
                        // rather than an exception from getAsString.
                        JsonElement location = deviceObject.get("officeLocation");
                        if (email.isPresent()) {
                            members.add(client.toBuilder()
                                    .email(email.get())
                                    .location(location == null || location.isJsonNull() ? null
                                            : location.getAsString())
                                    .build());
                        } else {
                            log.warn("Sync {} Device {} - email property is empty, not syncing endpoint: {}",
                                    aad.getSynchronization().getId(), client.getId(), deviceElement);
                        }
                    });
                    return members;
                }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private Set<Client> getMemberDevices(AAD aad, Set<Client> members, GraphServiceClient<Request> graphClient){
        if (members.isEmpty()){
            log.debug("Sync {} - no members, not attempting to read devices", aad.getSynchronization().getId());
            return Set.of();
        }
        // Each member is rebuilt with the same id; a member whose id is null maps to null and is
        // then removed by the filter.
        List<Client> clientList = members.stream()
                .map(client ->
                        Optional.ofNullable(client.getId())
                                .map(userId -> client.toBuilder().id(userId).build())
                                .orElseGet(() -> {
                                    log.warn("Sync {} member has no id, not creating endpoint: {}", aad.getSynchronization().getId(), client);
                                    return null;
                                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        return Lists.partition(clientList, getBatchRequestSize()).stream()
                .map(partition -> {
                    BatchRequestContent batchRequestContent = new BatchRequestContent();
                    List<Map<String, Object>> requestMap = partition.stream().map(client -> {
                        // One request per user lists that user's Intune managed devices with only
                        // the id, name and compliance fields; up to 999 devices are requested in a
                        // single page.
                        ManagedDeviceCollectionRequest request = graphClient.users(client.getId())
                                .managedDevices()
                                .buildRequest()
                                .select("id,deviceName,complianceState")
                                .top(999);
                        return Map.of("client", client,"requestId", batchRequestContent.addBatchRequestStep(request));
                    }).collect(Collectors.toList());
                    // The chunking is the same as in getDeviceOwners; each chunk is one batch call
                    // and the parsed devices are merged into a single set.
                    return parseBatchOfDevices(aad, getBatch(aad, graphClient, requestMap, batchRequestContent));
                }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    private Set<Client> parseBatchOfDevices(AAD aad, Map<Client, JsonObject> batch) {

        // Each device becomes a copy of its owning user client with the id, name and compliance
        // replaced, so the user's email and location carry over to the device.
        return batch.entrySet().stream()
                .map( entry -> {
                    Client client = entry.getKey();
                    JsonObject jsonObject = entry.getValue();
                    Set<Client> devices = new HashSet<>();

                    JsonArray devicesFromAAD = getValueAsJsonArray(jsonObject);
                    devicesFromAAD.forEach(deviceElement -> {
                        JsonObject deviceObject = deviceElement.getAsJsonObject();
                        // The id and complianceState are read as always present, since both are in
                        // the select list.
                        String deviceId = deviceObject.get("id").getAsString();
                        // Only the exact string "compliant" counts as compliant; a JSON null or
                        // any other state gives false.
                        Boolean isCompliant = deviceObject.get("complianceState").isJsonNull() ? Boolean.FALSE
                                : "compliant".equals(deviceObject.get("complianceState").getAsString());
                        String nameField = aad.getConfiguration().getNameField();
                        // The configured name field is read as-is here, without the deviceName
                        // mapping used for directory devices, since managed devices expose
                        // deviceName directly.
                        Optional<JsonElement> name = Optional.ofNullable(deviceObject.get(nameField).isJsonNull() ? null
                                : deviceObject.get(nameField));
                        if (name.isPresent()) {
                            devices.add(client.toBuilder()
                                    .id(deviceId)
                                    .name(name.get().getAsString())
                                    .isCompliant(Boolean.TRUE.equals(isCompliant))
                                    .build());
                        } else {
                            log.warn("Sync {} Member {} - device {} name field {} is not set, not syncing endpoint: {}",
                                    aad.getSynchronization().getId(), client.getId(), deviceId,
                                    nameField, deviceElement);
                        }

                    });
                    return devices;
                }).flatMap(Collection::stream).collect(Collectors.toSet());
    }

    /**
     * All steps of one chunk go out in a single POST, and responses are looked up by the step ids
     * kept in requestMap.
     */
    private Map<Client, JsonObject> getBatch(AAD aad, GraphServiceClient<Request> graphClient, List<Map<String, Object>> requestMap, BatchRequestContent batchRequestContent) {
        try {
            BatchResponseContent response = graphClient.batch()
                    .buildRequest()
                    .post(batchRequestContent);
            Map<Client, JsonObject> result = new HashMap<>();
            requestMap.forEach(requestEntry -> {
                Client client = (Client) requestEntry.get("client");
                String requestId = (String) requestEntry.get("requestId");
                BatchResponseStep<JsonElement> deviceResponse = response.getResponseById(requestId);
                // A missing step response or any status other than 200 throws
                // IllegalStateException, which aborts the whole chunk and the stream that
                // requested it.
                if (deviceResponse == null) {
                    log.debug("Sync {} got error reading device, no response for client {}",
                            aad.getSynchronization().getId(), client.getId());
                    throw new IllegalStateException("Sync " + aad.getSynchronization().getId() + " got error reading device, no response from client");
                } else if (deviceResponse.status != 200) {
                    log.debug("Sync {} got error reading device, bad status code {} from client {}",
                            aad.getSynchronization().getId(), deviceResponse.status, client.getId());
                    throw new IllegalStateException("Sync " + aad.getSynchronization().getId() + " got error reading device, no response from client");
                }
                JsonObject jsonObject = deviceResponse.getDeserializedBody(JsonObject.class);
                // A null or JSON-null body leaves the client out of the result; the result is a
                // HashMap, so two equal clients would keep only the later body.
                if (jsonObject != null && !jsonObject.isJsonNull()) {
                    result.put(client, jsonObject);
                }
            });
            return result;
        } catch (GraphServiceException e) {
            // INSUFFICIENT_PRIVILEGES comes from the superclass; when the message contains it an
            // error event is published. The network group id is taken from the network if it is
            // found, and null otherwise.
            if (StringUtils.contains(e.getMessage(), INSUFFICIENT_PRIVILEGES)) {
                log.warn("Users.Read.All or DeviceManagementManagedDevices permissions is missing");
                Optional<Network> networkOptional = getNetworkService().getNetwork(aad.getSynchronization().getNetworkId(), aad.getSynchronization().getNetworkType());
                getEventService().publishEvent(new EventRecord(MetricType.MOP_EVENT, networkOptional.map(Network::getNetworkGroupId).orElse(null)
                        , aad.getNetworkId(), ComponentType.CLIENTSYNC, null, COMPONENT_NAME, EventType.LOG,  EventSeverity.ERROR,
                        "Users.Read.All or DeviceManagementManagedDevices permissions is missing"));
            }
            log.info("Failed to get registered devices from Azure AD for sync {} on network {} due to a GraphServiceException: {}",
                    aad.getSynchronization().getId(), aad.getNetworkId(), e);
            // The exception is rethrown after logging so the caller still sees the failure.
            throw e;
        } catch (ClientException e) {
            log.info("Failed to get registered devices from Azure AD for sync {} on network {} due to a ClientException: {}",
                    aad.getSynchronization().getId(), aad.getNetworkId(), e);
            // Client-side SDK failures are only logged, then rethrown unchanged.
            throw e;
        }

    }

    @Override
    public Stream<ClientGroup> readClients(Synchronization sync, Configuration configuration) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        AAD aad = AAD.builder().synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials)
                .configuration(configuration)
                .build();
        GraphServiceClient<Request> graphClient = super.getConnectionToAAD(aad);
        // The selected groups are read eagerly here; only the member reads below are deferred.
        List<ClientGroup> groups = super.readSelectedGroups(aad, graphClient);

        Iterator<ClientGroup> iterator = groups.iterator();

        // Members are read lazily, one group at a time, as the stream is consumed
        return Stream.generate(() -> {
            if (iterator.hasNext()) {
                ClientGroup group = iterator.next();
                Set<Client> clients = readMembersFromAAD(aad, group, graphClient);
                // The group is copied with its members attached rather than modified in place.
                return group.toBuilder().clients(clients).build();
            }
            return null;
        }).takeWhile(Objects::nonNull);
    }

    // Collection responses carry a "value" array; a single object is wrapped in an array of one
    private JsonArray getValueAsJsonArray(JsonObject jsonObject) {
        JsonArray devicesFromAAD;
        if (jsonObject.has("value")) {
            // getAsJsonArray throws if "value" is present but is not an array.
            devicesFromAAD = jsonObject.get("value").getAsJsonArray();
        } else {
            // A single owner or device object is wrapped so callers can always iterate an array.
            devicesFromAAD = new JsonArray(1);
            devicesFromAAD.add(jsonObject);
        }
        return devicesFromAAD;
    }
}
