/*
 * Reads groups and group members from Microsoft Graph for an Azure AD synchronization,
 * authenticating with a client-secret credential loaded from the SecretManager by sync id. Graph
 * clients are built by createConnectionToAAD and cached for 120 seconds per application id plus
 * tenant id; getConnectionToAAD reuses them, and getFreshConnectionToAAD replaces them.
 * readSelectedGroups turns the configured group ids into batched filter queries and pages through
 * the results, and readMembersOfGroup returns a lazy stream that fetches member pages on demand.
 * Subclasses turn each member into a Client through parseMemberInfo. When a Graph error message
 * reports missing privileges, an ERROR event is published for the network before the failure is
 * thrown.
 */
package io.taltenor.clientsync.source.microsoft.azure;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DirectoryObjectCollectionReferenceRequest;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.DirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequest;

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
import io.taltenor.clientsync.source.Source;
import io.taltenor.clientsync.utils.ReflectionUtil;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Slf4j
public abstract class AbstractAADSource implements Source {
    /**
     * Named logger used only to decide whether the Graph SDK's own logger is switched to DEBUG in
     * createConnectionToAAD.
     */
    private final Logger GRAPH_LOGGER = LoggerFactory.getLogger("azure.graph.api");

    /**
     * Matched as a substring of ClientException messages to tell missing-permission failures apart
     * from all other Graph failures.
     */
    protected static final String INSUFFICIENT_PRIVILEGES = "Insufficient privileges to complete the operation";
    protected static final String COMPONENT_NAME = "clientsync";

    /**
     * Returned by the member stream's generator as a sentinel; takeWhile stops the stream at the
     * first empty list.
     */
    private static final List<DirectoryObject> EMPTY_LIST = List.of();

    @Getter
    private final SecretManager secretManager;
    @Getter
    private final NetworkService networkService;
    @Getter
    private final EventService eventService;
    @Getter
    private final int batchRequestSize;
    /**
     * Keyed by application id concatenated with tenant id, so syncs that share both ids also share
     * one Graph client.
     */
    private final Cache<String, GraphServiceClient<Request>> connectionCache;

    public AbstractAADSource(SecretManager secretManager,
                             EventService eventService,
                             NetworkService networkService,
                             int batchRequestSize
    ) {
        this.secretManager = secretManager;
        this.networkService = networkService;
        this.eventService = eventService;
        this.batchRequestSize = batchRequestSize;
        // Expiry counts from the last write, not the last read, so an entry is rebuilt at most 120
        // seconds after it was created or replaced, however often it is used.
        this.connectionCache = Caffeine.newBuilder().expireAfterWrite(120, TimeUnit.SECONDS).build();
    }


    /**
     * Returns a single page of groups ordered by display name plus the total match count, without
     * following next-page links. When namePrefix is null no $search is sent and all groups are
     * counted; for namePrefix "Sales" the query is $search "displayName:Sales".
     */
    public GroupSearchResponse readAllGroups(AAD aad, String namePrefix, Integer size) {
        QueryOption searchOption = null;
        if (namePrefix != null) {
            searchOption = new QueryOption("$search", "\"displayName:%s\"".formatted(namePrefix));
        }

        GraphServiceClient<Request> graphClient = getConnectionToAAD(aad);
        GroupCollectionRequest groupsRequest = graphClient.groups().buildRequest(searchOption)
                .count(true)
                .top(size)
                .orderBy("displayName")
                .select("id,displayName");
        GroupCollectionPage groupsCollection = null;
        try {
            // Graph requires this header for $search and $count queries on directory objects such
            // as groups.
            groupsRequest.addHeader("ConsistencyLevel", "Eventual");
            groupsCollection = groupsRequest.get();
        } catch (ClientException ex) {
            if (ex.getMessage().contains(INSUFFICIENT_PRIVILEGES)) {
                log.warn("Sync {} network {} Group.Read.All permissions is missing",
                        aad.getSynchronization().getId(), aad.getSynchronization().getNetworkId());
                // The network group id only enriches the event; it stays null when the network is
                // not found.
                UUID networkGroupId = networkService.getNetwork(aad.getSynchronization().getNetworkId(), aad.getSynchronization().getNetworkType())
                        .map(Network::getNetworkGroupId)
                        .orElse(null);
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        networkGroupId,
                        aad.getNetworkId(),
                        ComponentType.CLIENTSYNC,
                        null,
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.ERROR,
                        "Group.Read.All permissions is missing"));

                throw new IllegalArgumentException("Insufficient privileges, Please log into Azure and provide Group.Read.All permissions to proceed");
            }
            log.warn("Sync {} network {} read groups failed for reason other than permissions: {}",
                    aad.getSynchronization().getId(), aad.getSynchronization().getNetworkId(), ex.getMessage());
            // Any other Graph failure is also reported as IllegalArgumentException; only the
            // original message is logged, not the exception itself.
            throw new IllegalArgumentException("Failed to read groups. Please verify that your AD is reachable.");
        }

        // A Graph error has already thrown by this point, so null here only means get() returned
        // no page, and the caller receives an empty response.
        if (groupsCollection != null) {
            List<ClientGroup> availableGroups = new ArrayList<>();
            for (Group group : groupsCollection.getCurrentPage()) {
                availableGroups.add(ClientGroup.builder().id(group.id).name(group.displayName).build());
            }
            // The count is the server's total for the query and can be larger than the number of
            // groups in this page, which is capped by size.
            return GroupSearchResponse.builder().groups(availableGroups).count(groupsCollection.getCount()).build();
        } else {
            return new GroupSearchResponse();
        }
    }


    /**
     * Follows next-page links until none remain and collects every group across the pages. Unlike
     * the public overload, a failure that is not about permissions is rethrown as the original
     * ClientException.
     */
    private List<ClientGroup> readAllGroups(AAD aad, GroupCollectionRequest groupsRequest) {
        List<ClientGroup> availableGroups = new ArrayList<>();
        do {
            GroupCollectionPage groupsCollection;
            try {
                groupsCollection = groupsRequest.get();
                for (Group group : groupsCollection.getCurrentPage()) {
                    availableGroups.add(ClientGroup.builder().id(group.id).name(group.displayName).build());
                }
                // Cleared before the next-page check so that the loop condition ends the loop
                // after the last page.
                groupsRequest = null;
                if (groupsCollection.getNextPage() != null) {
                    groupsRequest = groupsCollection.getNextPage().buildRequest();
                }
            } catch (ClientException ex) {
                if (ex.getMessage().contains(INSUFFICIENT_PRIVILEGES)) {
                    log.warn("Sync {} network {} Group.Read.All permissions is missing for",
                            aad.getSynchronization().getId(), aad.getSynchronization().getNetworkId());
                    UUID networkGroupId = networkService.getNetwork(aad.getSynchronization().getNetworkId(), aad.getSynchronization().getNetworkType())
                            .map(Network::getNetworkGroupId)
                            .orElse(null);
                    eventService.publishEvent(new EventRecord(
                            MetricType.MOP_EVENT,
                            networkGroupId,
                            aad.getNetworkId(),
                            ComponentType.CLIENTSYNC,
                            null,
                            COMPONENT_NAME,
                            EventType.LOG,
                            EventSeverity.ERROR,
                            "Group.Read.All permissions is missing"));

                    throw new IllegalArgumentException("Insufficient privileges, Please log into Azure and provide Group.Read.All permissions to proceed");
                }
                log.warn("Sync {} network {} Failed to get groups from Azure AD",
                        aad.getSynchronization().getId(), aad.getNetworkId(), ex);
                throw ex;
            }
        } while (groupsRequest != null);
        return availableGroups;
    }

    /**
     * Loads only the groups listed in the configuration. It first requires either emailing end
     * users or a non-blank admin address, which keeps the admin-address branch of getEmail from
     * receiving a blank value.
     */
    protected List<ClientGroup> readSelectedGroups(AAD aad, GraphServiceClient<Request> graphClient) {
        if (!aad.getConfiguration().isEmailEndUsers() &&
                StringUtils.isBlank(aad.getConfiguration().getAdminEmail())) {
            log.warn("Sync {} network {} - Admin address is not set, not creating endpoint(s)", aad.getSynchronization().getId(), aad.getNetworkId());
            throw new IllegalStateException("Sync " + aad.getConfiguration().getSyncId() + " - Admin address is not set, not creating endpoint(s)");
        }
        // Group ids are separated by semicolons; StringUtils.split treats adjacent separators as
        // one, so "a;;b" gives the two ids a and b.
        List<String> allConfigGroupIds = Arrays.stream(StringUtils.split(aad.getConfiguration().getGroupIds(), ";")).collect(Collectors.toList());

        // Ids are sent in batches of at most 15. For example, 32 ids give three requests with 15,
        // 15 and 2 ids, and a batch of the ids a and b becomes the filter "(id eq 'a') or (id eq
        // 'b')".
        List<ClientGroup> selectedGroups = Lists.partition(allConfigGroupIds, 15)
                .stream()
                .map(configGroupIds -> configGroupIds.stream()
                        .map(id -> String.format("(id eq '%s')", id)).collect(Collectors.joining(" or ")))
                .map(filterString -> {
                    GroupCollectionRequest request = graphClient.groups().buildRequest()
                            .select("id,displayName")
                            .filter(filterString);
                    // Each batch is paged in full. The results are concatenated in batch order,
                    // and the whole method fails on the first batch that throws.
                    return readAllGroups(aad, request);
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        log.debug("Sync {} Reading clients in groups {}", aad.getSynchronization().getId(),
                selectedGroups.stream()
                        .map(ClientGroup::getName)
                        .collect(Collectors.joining(",")));

        return selectedGroups;
    }

    /**
     * Builds a lazy stream, so no Graph request is made until the stream is consumed, and
     * ClientExceptions are thrown from the consumer's terminal operation. Each page asks for up to
     * 999 members with only the listed fields.
     */
    protected Stream<DirectoryObject> readMembersOfGroup(AAD aad,
                                                         ClientGroup group,
                                                         GraphServiceClient<Request> graphClient) {
        // The lambda can capture only effectively final variables, so the mutable next-page
        // request lives in this holder and is swapped after each page.
        Cursor<DirectoryObjectCollectionReferenceRequest> cursor =
                new Cursor<>(graphClient.groups(group.getId()).members().buildRequest()
                        .select("id,mail,displayName,userPrincipalName,officeLocation,isCompliant,isManaged")
                        .top(999));

        // Pages through the group members until an empty page or the last page is reached
        return Stream.generate(() -> {
                    // A null request means the previous call consumed the last page, so the empty
                    // sentinel ends the stream.
                    if (cursor.getRequest() == null) {
                        log.trace("Read the last page of group {} ({})", group.getName(), group.getId());
                        return EMPTY_LIST;
                    }
                    try {
                        DirectoryObjectCollectionWithReferencesPage page = cursor.getRequest().get();
                        if (page == null) {
                            log.trace("Page was empty reading group {} ({})", group.getName(), group.getId());
                            return EMPTY_LIST;
                        }
                        // The cursor moves to the next page before the current page is returned. A
                        // missing next link stores null, which ends the stream on the following
                        // pull.
                        cursor.setRequest(
                                Optional.ofNullable(page.getNextPage())
                                        .map(DirectoryObjectCollectionWithReferencesRequestBuilder::buildRequest)
                                        .orElse(null)
                        );

                        return page.getCurrentPage();

                    } catch (ClientException ex) {
                        // Missing permissions only add an event here; in both cases the original
                        // ClientException is rethrown rather than converted.
                        if (ex.getMessage().contains(INSUFFICIENT_PRIVILEGES)) {
                            log.warn("Sync {} network {} Group.Read.All permissions is missing",
                                    aad.getSynchronization(), aad.getNetworkId());
                            UUID networkGroupId = networkService.getNetwork(aad.getSynchronization().getNetworkId(), aad.getSynchronization().getNetworkType())
                                    .map(Network::getNetworkGroupId)
                                    .orElse(null);
                            eventService.publishEvent(new EventRecord(
                                    MetricType.MOP_EVENT,
                                    networkGroupId,
                                    aad.getNetworkId(),
                                    ComponentType.CLIENTSYNC,
                                    null,
                                    COMPONENT_NAME,
                                    EventType.LOG,
                                    EventSeverity.ERROR,
                                    "Group.Read.All or User.Read.All permissions is missing"));

                        }
                        log.warn("Failed to read group {} ({})", group.getName(), group.getId());
                        throw ex;
                    }
                }
        ).takeWhile(Predicate.not(List::isEmpty)).flatMap(Collection::stream);
    }

    /**
     * Subclasses map one Graph directory object to a Client; the Optional lets them return nothing
     * for an object.
     */
    protected abstract Optional<Client> parseMemberInfo(AAD aad, DirectoryObject object);

    /**
     * Pairs a Graph directory object with the id of the group it was read from.
     */
    @AllArgsConstructor
    public static class GroupMember {
        @Getter
        @Setter
        private String groupId;
        @Setter
        @Getter
        private DirectoryObject directoryObject;
    }

    /**
     * Mutable single-value holder; readMembersOfGroup uses it to carry the current page request
     * between generator calls.
     */
    public static class Cursor<T> {
        @Setter
        @Getter
        private T request;

        @ConstructorProperties({"request"})
        public Cursor(T request) {
            this.request = request;
        }
    }


    /**
     * The factory runs only on a cache miss. It captures this aad, so the first caller's
     * credentials decide the cached client for that key until the entry expires or is replaced.
     */
    public GraphServiceClient<Request> getConnectionToAAD(AAD aad) {
        return connectionCache.get(aad.getCredentials().getApplicationId() + aad.getCredentials().getTenantId(),
                (String s) -> createConnectionToAAD(aad));
    }

    /**
     * Always builds a new client and overwrites the cache entry, which also restarts its
     * 120-second expiry.
     */
    public GraphServiceClient<Request> getFreshConnectionToAAD(AAD aad) {
        GraphServiceClient<Request> connectionToAAD = createConnectionToAAD(aad);
        connectionCache.put(aad.getCredentials().getApplicationId() + aad.getCredentials().getTenantId(), connectionToAAD);
        return connectionToAAD;
    }

    /**
     * Builds a Graph client authenticated with the application's client secret. The ".default"
     * scope asks for the application permissions already granted to the app in the tenant.
     */
    private GraphServiceClient<Request> createConnectionToAAD(AAD aad) {
        final List<String> scopes = Collections.singletonList("https://graph.microsoft.com/.default");
        // The secret itself is never logged, only a mask or <EMPTY> to show whether it was set.
        log.debug("Sync {} network {} setting up authProvider clientId: {} scopes: {} clientSecret: {} tenant: {}",
                aad.getSynchronization().getId(), aad.getNetworkId(), aad.getCredentials().getApplicationId(),
                scopes, StringUtils.isNotBlank(aad.getCredentials().getSecretKey()) ? "******" : "<EMPTY>", aad.getCredentials().getTenantId());
        final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(aad.getCredentials().getApplicationId())
                .clientSecret(aad.getCredentials().getSecretKey())
                .tenantId(aad.getCredentials().getTenantId())
                .build();
        final TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
        GraphServiceClient.Builder<OkHttpClient, Request> builder =
                GraphServiceClient.builder().authenticationProvider(tokenCredentialAuthProvider);

        DefaultLogger defaultLogger = new DefaultLogger();
        // Without debug on the named logger, the SDK logger keeps its own default level.
        if (GRAPH_LOGGER.isDebugEnabled()) {
            defaultLogger.setLoggingLevel(LoggerLevel.DEBUG);
        }
        builder.logger(defaultLogger);
        return builder.buildClient();
    }

    /**
     * Probes access by requesting the id of one user. It returns true on success and false on a
     * Graph failure unrelated to permissions, and it throws IllegalArgumentException after
     * publishing an event when permissions are missing.
     */
    protected boolean testConnectionToAAD(Synchronization synchronization, GraphServiceClient<Request> graphClient) {
        try {
            graphClient.users().buildRequest().select("id").top(1).get();
        } catch (ClientException e) {
            if (e.getMessage().contains(INSUFFICIENT_PRIVILEGES)) {
                Optional<Network> networkOptional = networkService.getNetwork(synchronization.getNetworkId(), synchronization.getNetworkType());
                log.warn("Sync {} network {} User.Read.All permissions is missing",
                        synchronization.getId(), synchronization.getNetworkId());
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        networkOptional.map(Network::getNetworkGroupId).orElse(null),
                        synchronization.getNetworkId(),
                        ComponentType.CLIENTSYNC,
                        null,
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.ERROR,
                        "User.Read or User.Read.All permissions is missing"));
                throw new IllegalArgumentException("Insufficient privileges, Please log into Azure and provide " +
                        "User.Read and User.Read.All permissions to proceed");
            }
            log.warn("Sync {} network {} Client sync connection failed",
                    synchronization.getId(), synchronization.getNetworkId(), e);
            return false;
        }
        return true;
    }

    @Override
    public SyncHttpEntity readConnectionDetails(Synchronization synchronization) {
        SyncHttpEntity.AzureADCredentialBody body = new SyncHttpEntity.AzureADCredentialBody();
        body.setSyncId(synchronization.getId());
        body.setNetworkId(synchronization.getNetworkId());
        body.setProvider(getProviderType());
        AADCredentials credentials = getCredentials(synchronization.getId());
        AAD aad = AAD.builder().synchronization(synchronization)
                .networkId(synchronization.getNetworkId())
                .credentials(credentials)
                .build();
        body.setSuccessful(testConnectionToAAD(synchronization, getConnectionToAAD(aad)));
        body.setApplicationId(credentials.getApplicationId());
        body.setSecretKey(credentials.getSecretKey());
        body.setTenantId(credentials.getTenantId());
        return body;
    }


    @Override
    public void deleteConnectionDetails(Synchronization sync) {
        log.debug("Sync {} network {} Deleting connection details", sync.getId(), sync.getNetworkId());
        // Only the stored secret is removed; any cached Graph client for these credentials stays
        // until it expires.
        secretManager.deleteSecret(sync.getId());
    }

    /**
     * Reads the three credential values separately. Spring's Assert.isTrue throws
     * IllegalArgumentException on the first missing one, with a message such as "Sync <id> - no
     * secret key".
     */
    public AADCredentials getCredentials(UUID syncId) {
        log.debug("Sync {} Reading connection details", syncId);
        Optional<String> applicationId = secretManager.getApplicationId(syncId);
        Optional<String> secretKey = secretManager.getSecretKey(syncId);
        Optional<String> tenant = secretManager.getTenant(syncId);
        String format = "Sync %s - %s";
        Assert.isTrue(applicationId.isPresent(), String.format(format, syncId, "no application id"));
        Assert.isTrue(secretKey.isPresent(), String.format(format, syncId, "no secret key"));
        Assert.isTrue(tenant.isPresent(), String.format(format, syncId, "no secret value"));
        return new AADCredentials(applicationId.get(), secretKey.get(), tenant.get());
    }

    /**
     * When end users are emailed, the address is read by reflection from "mail", falling back to
     * "userPrincipalName"; otherwise every member gets the admin address. Optional.of throws if
     * the admin address is null.
     */
    protected Optional<String> getEmail(AAD aad, Object object) {
        if (aad.getConfiguration().isEmailEndUsers()) {
            return ReflectionUtil.getFieldValue (object, "mail")
                    .or(() -> ReflectionUtil.getFieldValue(object, "userPrincipalName"));
        }
        return Optional.of(aad.getConfiguration().getAdminEmail());
    }

    /**
     * JSON variant of the same rule. A missing or JSON-null "mail" falls back to
     * "userPrincipalName", and the result is empty only when both are absent.
     */
    protected Optional<String> getEmail(AAD aad, JsonObject object) {
        if (aad.getConfiguration().isEmailEndUsers()) {
            JsonElement mail = object.get("mail");
            if (mail != null && !mail.isJsonNull()) {
                return Optional.of(mail.getAsString());
            } else {
                JsonElement principalName = object.get("userPrincipalName");
                if (principalName != null && !principalName.isJsonNull()) {
                    return Optional.of(principalName.getAsString());
                } else {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(aad.getConfiguration().getAdminEmail());
    }
}
