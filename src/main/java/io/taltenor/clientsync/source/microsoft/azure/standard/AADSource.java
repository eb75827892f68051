/*
 * Connects client synchronizations to Azure AD through Microsoft Graph. It checks and stores
 * credentials, lists groups, and turns the members of selected groups into clients. Each public
 * read loads the sync's stored credentials and wraps them, with the sync, network id and optional
 * configuration, in an AAD context. Inherited helpers use that context to open a Graph client and
 * read groups and members. When device sync is configured, user members are swapped for their
 * registered devices, fetched in batched Graph calls. A failed or missing batch step ends the
 * whole read with an exception.
 */
package io.taltenor.clientsync.source.microsoft.azure.standard;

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
import io.taltenor.clientsync.httpentity.SyncHttpEntity.AzureADCredentialBody;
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

import java.util.Collection;
import java.util.Comparator;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component serving ProviderType.AAD; readClients serves members group by group instead of
 * loading every group's members at once.
 */
@Slf4j
@Component
public class AADSource extends AbstractAADSource {

    /**
     * The batch size comes from the clientsync.sync.aad.batch-request-size property and goes to
     * the base class; getMemberDevices splits users into Graph batches by getBatchRequestSize(),
     * which Lists.partition rejects unless it is above zero.
     */
    @Autowired
    public AADSource(SecretManager secretManager,
                     EventService eventService,
                     NetworkService networkService,
                     @Value("${clientsync.sync.aad.batch-request-size}")
                     int batchRequestSize) {
        super(secretManager, eventService, networkService, batchRequestSize);
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.AAD;
    }

    /**
     * Uses the credentials in the request body as given (untrimmed), not the stored secrets, and
     * opens them with getFreshConnectionToAAD, so unsaved details can be checked; a command of
     * another body type fails the cast with ClassCastException.
     */
    @Override
    public boolean testConnectionDetails(Synchronization synchronization, SyncHttpEntity command) {
        AzureADCredentialBody body = (AzureADCredentialBody) command;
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
        return testConnectionToAAD(synchronization, getFreshConnectionToAAD(aad));
    }

    @Override
    public void storeConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        AzureADCredentialBody body = (AzureADCredentialBody) command;
        // Each value is trimmed before storage; StringUtils.trim passes a null through as null
        // rather than failing.
        getSecretManager().createAADSecrets(sync.getId(),
                StringUtils.trim(body.getApplicationId()),
                StringUtils.trim(body.getTenantId()),
                StringUtils.trim(body.getSecretKey()));
    }

    @Override
    public void updateConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        AzureADCredentialBody body = (AzureADCredentialBody) command;
        // Same trimming as storeConnectionDetails, but through updateAADSecrets for a sync whose
        // secrets already exist.
        getSecretManager().updateAADSecrets(sync.getId(),
                StringUtils.trim(body.getApplicationId()),
                StringUtils.trim(body.getTenantId()),
                StringUtils.trim(body.getSecretKey()));
    }

    @Override
    public GroupSearchResponse readGroups(Synchronization sync, String namePrefix, Integer size) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        // No configuration is set on this context, so the group listing depends only on the
        // credentials, prefix and size.
        AAD aad = AAD.builder()
                .synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials)
                .build();
        return readAllGroups(aad, namePrefix, size);
    }

    @Override
    public List<ClientGroup> readSelectedGroups(Synchronization sync, Configuration configuration) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        AAD aad = AAD.builder()
                .synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials)
                .configuration(configuration)
                .build();
        GraphServiceClient<Request> graphClient = super.getConnectionToAAD(aad);

        // Sorted by group name for display; Comparator.comparing throws NullPointerException if
        // any group name is null.
        return super.readSelectedGroups(aad, graphClient).stream()
                .sorted(Comparator.comparing(ClientGroup::getName))
                .collect(Collectors.toList());
    }

    /**
     * Turns one group's members into clients: only members whose OData type is a Graph user are
     * kept, those failing parseMemberInfo are dropped, and the Set collapses duplicates by Client
     * equality.
     */
    protected Set<Client> readMembersFromAAD(AAD aad, ClientGroup selectedGroup,
                                             GraphServiceClient<Request> graphClient) {
        Set<Client> members = super.readMembersOfGroup(aad, selectedGroup, graphClient)
                .filter(member -> "#microsoft.graph.user".equals(member.oDataType))
                .map(member -> parseMemberInfo(aad, member))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        if (!aad.getConfiguration().isSyncDevices()) {
            return members;
        }

        // read devices registered for user
        return getMemberDevices(aad, members, graphClient);
    }

    @Override
    protected Optional<Client> parseMemberInfo(AAD aad, DirectoryObject object) {
        log.trace("Sync {} Member object: {}", aad.getSynchronization().getId(), object);
        Optional<String> userId = ReflectionUtil.getFieldValue(object, "id");
        if (userId.isEmpty()) {
            log.warn("Sync {} Member {} - has no id, not creating endpoint: {}" ,
                    aad.getSynchronization().getId(), userId, object);
            return Optional.empty();
        }

        Optional<String> name = ReflectionUtil.getFieldValue(object, aad.getConfiguration().getNameField());
        if (name.isEmpty()) {
            log.warn("Sync {} Member {} - name field {} for is not set, not creating endpoint: {}" ,
                    aad.getSynchronization().getId(), userId, aad.getConfiguration().getNameField(), object);
            return Optional.empty();
        }

        Optional<String> email = getEmail(aad, object);
        if (email.isEmpty()) {
            log.warn("Sync {} Member {} has no email, not creating endpoint: {}" ,
                    aad.getConfiguration().getSyncId(), userId.get(),  object);
            return Optional.empty();
        }

        // officeLocation is optional and becomes null when absent; the final argument is passed as
        // true for every parsed user.
        return Optional.of(new Client(userId.get(), name.get(), email.get(),
                ReflectionUtil.getFieldValue(object, "officeLocation").orElse(null), true));
    }

    private Set<Client> getMemberDevices(AAD aad, Set<Client> members, GraphServiceClient<Request> graphClient) {
        if (members.isEmpty()) {
            log.debug("Sync {} - no members, not attempting to read devices", aad.getSynchronization().getId());
            // Returns an immutable empty set, so no batch request is built or sent for an empty
            // group.
            return Set.of();
        }

        // Members with a null id are logged and dropped, since their id is needed to address the
        // registered-devices request.
        List<Client> clientList = members.stream().map(client -> Optional.ofNullable(client.getId())
                .map(userId -> client.toBuilder().id(userId).build())
                .orElseGet(() -> {
                    log.warn("Sync {} member has no id, not creating endpoint: {}", aad.getSynchronization().getId(), client);
                    return null;
                }))
                .filter(Objects::nonNull).collect(Collectors.toList());
        // The configured name field is also selected on devices; distinct avoids listing it twice,
        // e.g. a name field of displayName gives "id,deviceId,displayName", while any other field
        // gives four entries.
        String deviceFields = Stream.of("id", "deviceId", "displayName", aad.getConfiguration().getNameField())
                .distinct().collect(Collectors.joining(","));

        // Each partition becomes one Graph batch POST; for example, 45 users with a batch size of
        // 20 give partitions of 20, 20 and 5, so three calls whose results merge into one set.
        return Lists.partition(clientList, getBatchRequestSize()).stream()
                .map(clients -> {
                    BatchRequestContent batchRequestContent = new BatchRequestContent();
                    List<Map<String, Object>> requestMap = clients.stream()
                            .map(client -> {
                                // Each user's devices are read from this one response, which asks
                                // for at most 999 entries.
                                DirectoryObjectCollectionReferenceRequest request = graphClient.users(client.getId())
                                        .registeredDevices()
                                        .buildRequest()
                                        .select(deviceFields)
                                        .top(999);
                                // addBatchRequestStep returns the step id, kept beside its client
                                // so getBatchOfDevices can match each response back to its owner.
                                return Map.of("client", client, "requestId", batchRequestContent.addBatchRequestStep(request));
                            })
                            .collect(Collectors.toList());
                    return getBatchOfDevices(aad, graphClient, requestMap, batchRequestContent);
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Sends one batch and maps every step's response back to its client. Any step without a
     * response or with a non-200 status throws IllegalStateException, which fails the whole batch
     * and, through the caller's stream, the whole member read.
     */
    private Set<Client> getBatchOfDevices(AAD aad,
                                          GraphServiceClient<Request> graphClient,
                                          List<Map<String, Object>> requestMap,
                                          BatchRequestContent batchRequestContent) {
        try {
            BatchResponseContent response = graphClient.batch().buildRequest().post(batchRequestContent);
            return requestMap.stream()
                    .map(requestEntry -> {
                        Client client = (Client) requestEntry.get("client");
                        String requestId = (String) requestEntry.get("requestId");
                        BatchResponseStep<JsonElement> deviceResponse = response.getResponseById(requestId);

                        if (deviceResponse == null) {
                            log.debug("Sync {} got error reading device, no response for client {}", aad.getSynchronization().getId(), client.getId());
                            throw new IllegalStateException("Sync " + aad.getSynchronization().getId() + " got error reading device, no response from client");
                        }
                        if (deviceResponse.status == 200) {
                            Set<Client> devices = new HashSet<>();
                            // Expects a JSON object holding a "value" array; if "value" is absent,
                            // get returns null and the call throws NullPointerException.
                            JsonArray devicesFromAAD = deviceResponse.getDeserializedBody(JsonObject.class).get("value").getAsJsonArray();
                            devicesFromAAD.forEach(deviceElement -> {
                                JsonObject deviceObject = deviceElement.getAsJsonObject();
                                // The device's directory object id, not its deviceId, becomes the
                                // client id.
                                String deviceId = deviceObject.get("id").getAsString();
                                String nameField = aad.getConfiguration().getNameField();
                                // A device is skipped when the configured name field is absent or
                                // JSON null. The field is selected and looked up on the device JSON
                                // under the same name used for users.
                                Optional<JsonElement> name =
                                        Optional.ofNullable(deviceObject.get(nameField) == null || deviceObject.get(nameField).isJsonNull() ? null : deviceObject.get(nameField));

                                if (name.isPresent()) {
                                    // The device client copies its owner's fields (such as email
                                    // and office location) through toBuilder and overrides id,
                                    // name and compliance. A user with two named devices thus
                                    // yields two clients and no client for the user.
                                    devices.add(client.toBuilder().id(deviceId).name(name.get().getAsString()).isCompliant(true).build());
                                } else {
                                    log.warn("Sync {} Member {} - device {} name field {} is not set, not syncing endpoint: {}",
                                            aad.getSynchronization().getId(), client.getId(), deviceId, nameField, deviceElement);
                                }
                            });
                            return devices;
                        }
                        else {
                            // Logged with the raw step body before throwing, since the exception
                            // message does not carry the Graph error details.
                            log.debug("Sync {} got error reading device, error {}", aad.getSynchronization().getId(), deviceResponse.body);
                            throw new IllegalStateException("Sync " + aad.getSynchronization().getId() + " got error reading device, no response from client");
                        }
                    })
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        } catch (GraphServiceException e) {
            // Only errors whose message contains INSUFFICIENT_PRIVILEGES publish an ERROR event.
            // The network group id is null when the network lookup finds nothing, and the
            // exception is rethrown either way.
            if (StringUtils.contains(e.getMessage(), INSUFFICIENT_PRIVILEGES)) {
                log.warn("User.Read.All and Device.Read.All permissions are missing");
                Optional<Network> networkOptional =  getNetworkService().getNetwork(aad.getSynchronization().getNetworkId(), aad.getSynchronization().getNetworkType());
                getEventService().publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        networkOptional.map(Network::getNetworkGroupId).orElse(null),
                        aad.getNetworkId(),
                        ComponentType.CLIENTSYNC,
                        null,
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.ERROR,
                        "User.Read.All or Device.Read.All permissions is missing"));
            }
            log.info("Failed to get registered devices from Azure AD", e);
            throw e;
        } catch (ClientException e) {
            log.info("Failed to get registered devices from Azure AD", e);
            throw e;
        }
    }

    @Override
    public Stream<ClientGroup> readClients( Synchronization sync, Configuration configuration) {
        AADCredentials aadCredentials = getCredentials(sync.getId());
        AAD aad = AAD.builder()
                .synchronization(sync)
                .networkId(sync.getNetworkId())
                .credentials(aadCredentials)
                .configuration(configuration)
                .build();
        GraphServiceClient<Request> graphClient = super.getConnectionToAAD(aad);

        List<ClientGroup> groups = super.readSelectedGroups(aad, graphClient);
        // The iterator is shared state captured by the generator, so the returned stream can be
        // consumed only once and should be consumed sequentially.
        Iterator<ClientGroup> iterator = groups.iterator();
        return Stream
                .generate(() -> {
                    if (iterator.hasNext()) {
                        ClientGroup group = iterator.next();
                        Set<Client> clients = readMembersFromAAD(aad, group, graphClient);
                        return group.toBuilder().clients(clients).build();
                    }
                    // Null marks exhaustion; takeWhile ends the otherwise infinite generated
                    // stream at the first null, which cannot be a real group because
                    // toBuilder().build() never returns null.
                    return null;
                })
                .takeWhile(Objects::nonNull);
    }
}
