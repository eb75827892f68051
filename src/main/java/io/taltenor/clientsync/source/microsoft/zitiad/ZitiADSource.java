/*
 * Reads groups and their member users from an Active Directory reached through an OpenZiti service
 * using ldaptive, and manages the connection details kept for each sync. Each read loads the bind
 * DN, password, base DN and Ziti identity from SecretManager and the service name from
 * ConnectionService. It then builds a ZitiContext from the identity, opens and binds a
 * ZitiLdapConnection, runs its searches, and destroys the context afterwards. Group reads list
 * every group object under the base DN. Client reads keep only groups whose DNs are listed in the
 * configuration's semicolon-separated group ids, search each by cn, and turn its member DNs into
 * Client records.
 */
package io.taltenor.clientsync.source.microsoft.zitiad;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.Connection;
import io.taltenor.clientsync.datasource.ProviderType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.service.ConnectionService;
import io.taltenor.clientsync.service.SecretManager;
import io.taltenor.clientsync.source.Client;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.GroupSearchResponse;
import io.taltenor.clientsync.source.Source;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.ldaptive.FilterTemplate;
import org.ldaptive.LdapAttribute;
import org.ldaptive.LdapEntry;
import org.ldaptive.LdapException;
import org.ldaptive.ReturnAttributes;
import org.ldaptive.SearchOperationHandle;
import org.ldaptive.SearchRequest;
import org.ldaptive.SearchResponse;
import org.ldaptive.SearchScope;
import org.openziti.ZitiApp;
import org.openziti.ZitiContext;
import org.openziti.ldap.ZitiLdapConnection;
import org.openziti.ldap.ZitiLdapConnectionConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Reports ZITI_AD as its provider type and keeps no per-sync state between calls; every operation
 * reloads credentials and the connection by sync id.
 */
@Slf4j
@Component
public class ZitiADSource implements Source {
    /**
     * Matches every group object; searched with subtree scope from the base DN to list the
     * selectable groups.
     */
    private static final String GROUPS = "(objectclass=group)";
    /**
     * Filled through String.format with an encoded group name in getClientGroupsMembers; the
     * objectclass clause stops non-group entries that share the cn from matching.
     */
    private static final String GROUP_BY_CN = "(&(objectclass=group)(cn=%s))";
    /**
     * Used with a member DN as the search base, so a member that is not a person, such as a nested
     * group, returns no entries and adds no client.
     */
    private static final String ORGANIZATIONAL_PERSON = "(objectclass=organizationalPerson)";
    private final SecretManager secretManager;
    private final ConnectionService connectionService;

    @Autowired
    public ZitiADSource(SecretManager secretManager, ConnectionService connectionService) {
        this.secretManager = secretManager;
        this.connectionService = connectionService;
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.ZITI_AD;
    }

    @Override
    public GroupSearchResponse readGroups(Synchronization sync, String namePrefix, Integer size) {
        // Both paging hints are only logged; the full group list is always returned.
        if (StringUtils.isNotBlank(namePrefix)) {
            log.debug("Name search prefix is not supported by AD sync, ignoring");
        }
        if (size != null) {
            log.debug("Size is not supported by AD sync, ignoring");
        }

        // Credentials and the connection record are loaded before any network work: a missing
        // secret fails with IllegalArgumentException from Assert, and a missing connection fails
        // with IllegalStateException.
        ZitiADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());

        // The context is built from the stored identity and must exist before the LDAP connection,
        // which routes its traffic through it.
        ZitiContext zitiContext = new ZitiApp.CredentialBuilder()
                .fromKey(credentials.getIdentity())
                .build()
                .getContext();

        // Binds as the stored user DN against the Ziti service named by the connection record;
        // try-with-resources closes the connection before the finally block destroys the context.
        try (ZitiLdapConnection zitiLdapConnection = new ZitiLdapConnection(
                zitiContext,
                new ZitiLdapConnectionConfig.Builder()
                        .service(connection.getName())
                        .bindDn(credentials.getUserDn())
                        .bindPass(credentials.getPassword())
                        .build()
        )
        ) {
            zitiLdapConnection.open();
            return readGroups(zitiLdapConnection, credentials.getBaseDn());
        } catch (LdapException e) {
            log.warn("Failed to get groups from AD for sync {} on network {} with exception {}", sync.getId(), sync.getNetworkId(), e.getMessage());
            throw new IllegalStateException("Failed to read groups from AD. Please verify your AD is reachable.");
        } finally {
            Optional.ofNullable(zitiContext).ifPresent(ZitiContext::destroy);
        }
    }

    @Override
    public List<ClientGroup> readSelectedGroups(Synchronization sync, Configuration configuration) {
        ZitiADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());
        ZitiContext zitiContext = new ZitiApp.CredentialBuilder()
                .fromKey(credentials.getIdentity())
                .build()
                .getContext();

        try (ZitiLdapConnection zitiLdapConnection = new ZitiLdapConnection(
                zitiContext,
                new ZitiLdapConnectionConfig.Builder()
                        .service(connection.getName())
                        .bindDn(credentials.getUserDn())
                        .bindPass(credentials.getPassword())
                        .build()
        )
        ) {
            zitiLdapConnection.open();
            // Configured ids are compared with entry DNs, because readGroups uses each DN as the
            // ClientGroup id. An empty groupIds string gives an empty list and skips the group
            // search, although the bind above has already run.
            List<String> configGroupIds = listConfigGroupIds(configuration);
            if (configGroupIds.size() == 0) {
                return List.of();
            }
            // Filtering happens in memory over the full group list, so configured ids with no
            // matching group are dropped silently. For example, "cn=A,dc=x;cn=Z,dc=x" with only A
            // present returns one group.
            return readGroups(zitiLdapConnection, credentials.getBaseDn())
                    .getGroups()
                    .stream()
                    .filter(availableGroup -> configGroupIds.contains(availableGroup.getId()))
                    .collect(Collectors.toList());
        } catch (LdapException e) {
            log.warn("Failed to get selected groups from AD for sync {} on network {} with exception {}", sync.getId(), sync.getNetworkId(), e.getMessage());
            throw new IllegalStateException("Failed to read selected groups from AD. Please verify your AD is reachable");
        } finally {
            Optional.ofNullable(zitiContext).ifPresent(ZitiContext::destroy);
        }
    }

    /**
     * Lists every group under baseDn with all attributes. Entries without a name attribute are
     * skipped, so count can be smaller than the number of entries returned. The success flag is
     * only logged, and the entries are processed either way.
     */
    private GroupSearchResponse readGroups(ZitiLdapConnection zitiLdapConnection, String baseDn) throws LdapException {
        List<ClientGroup> availableGroups = new ArrayList<>();

        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setBaseDn(baseDn);
        searchRequest.setFilter(GROUPS);
        searchRequest.setReturnAttributes(ReturnAttributes.ALL.value());
        searchRequest.setSearchScope(SearchScope.SUBTREE);
        SearchOperationHandle searchOperationHandle = zitiLdapConnection.operation(searchRequest);
        SearchResponse searchResponse = searchOperationHandle.execute();
        log.info("Group search response status : {}", searchResponse.isSuccess());
        for (LdapEntry entry : searchResponse.getEntries()) {
            Optional<String> name = getEntryValue(entry, "name");
            name.ifPresent(s -> availableGroups.add(ClientGroup.builder()
                    .id(entry.getDn())
                    .name(s)
                    .build()));
        }
        return GroupSearchResponse.builder().groups(availableGroups).count(availableGroups.size()).build();
    }

    @Override
    public Stream<ClientGroup> readClients(Synchronization sync, Configuration configuration) {
        // When users are not emailed individually, every client gets the admin address, so a null
        // or blank one is rejected before any directory call. This guarantees that getEmail's
        // Optional.of never sees a missing admin address on this path.
        if (!configuration.isEmailEndUsers() && StringUtils.isBlank(configuration.getAdminEmail())) {
            log.warn("Sync {} - Admin address is not set, not creating endpoint(s)", configuration.getSyncId());
            throw new IllegalStateException("Sync " + configuration.getSyncId() + " - Admin address is not set, not creating endpoint(s)");
        }

        ZitiADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());

        ZitiContext zitiContext = new ZitiApp.CredentialBuilder()
                .fromKey(credentials.getIdentity())
                .build()
                .getContext();

        try (ZitiLdapConnection zitiLdapConnection = new ZitiLdapConnection(
                zitiContext,
                new ZitiLdapConnectionConfig.Builder()
                        .service(connection.getName())
                        .bindDn(credentials.getUserDn())
                        .bindPass(credentials.getPassword())
                        .build()
        )
        ) {
            // ZitiAD carries the sync, configuration and credentials down to member parsing, which
            // reads the name field and the email mode from it.
            ZitiAD ad = ZitiAD.builder()
                    .synchronization(sync)
                    .credentials(credentials)
                    .connection(connection)
                    .configuration(configuration)
                    .build();
            List<String> configGroupIds = listConfigGroupIds(configuration);
            zitiLdapConnection.open();
            GroupSearchResponse availableGroups = readGroups(zitiLdapConnection, credentials.getBaseDn());
            log.debug("Available group ids : {}", availableGroups.getGroups());

            // Each kept group is marked configuredToSync and keyed by its DN;
            // getClientGroupsMembers checks that flag before searching for members.
            Map<String, ClientGroup> selectedGroups = availableGroups.getGroups()
                    .stream()
                    .filter(availableGroup -> configGroupIds.contains(availableGroup.getId()))
                    .map(availableGroup -> {
                        availableGroup.setConfiguredToSync(true);
                        return availableGroup;
                    })
                    .collect(Collectors.toMap(ClientGroup::getId, Function.identity()));
            log.debug("selected groups : {}", selectedGroups);
            // The member lists are fully built before the stream is returned, so closing the
            // connection and the context here does not affect the caller's stream.
            return getClientGroupsMembers(credentials, zitiLdapConnection, ad, selectedGroups).stream();
        } catch (LdapException e) {
            log.warn("Failed to get clients from AD for sync {} on network {} with exception {}", sync.getId(), sync.getNetworkId(), e.getMessage());
            throw new IllegalStateException("Failed to read clients from AD. Please verify your AD is reachable");
        } finally {
            Optional.ofNullable(zitiContext).ifPresent(ZitiContext::destroy);
        }
    }

    @NotNull
    private List<ClientGroup> getClientGroupsMembers(ZitiADCredentials credentials, ZitiLdapConnection zitiLdapConnection, ZitiAD ad, Map<String, ClientGroup> selectedGroups) {
        List<ClientGroup> groups = new ArrayList<>();
        for (ClientGroup group : selectedGroups.values()) {
            try {
                if (group.isConfiguredToSync()) {
                    // group names may contain filter special characters such as parentheses
                    String groupFilter = String.format(GROUP_BY_CN, FilterTemplate.encodeValue(group.getName()));
                    log.info("Querying AD for group with filter {}", groupFilter);
                    SearchRequest searchRequest = new SearchRequest();
                    searchRequest.setBaseDn(credentials.getBaseDn());
                    searchRequest.setFilter(groupFilter);
                    searchRequest.setReturnAttributes(ReturnAttributes.ALL.value());
                    searchRequest.setSearchScope(SearchScope.SUBTREE);
                    SearchOperationHandle searchOperationHandle = zitiLdapConnection.operation(searchRequest);
                    SearchResponse searchResponse = searchOperationHandle.execute();
                    log.info("Group search response status : {}", searchResponse.isSuccess());
                    for (LdapEntry entry : searchResponse.getEntries()) {
                        group.getClients().addAll(readMembersOfGroup(ad, zitiLdapConnection, entry));
                    }
                }
                groups.add(group);
            } catch (LdapException e) {
                log.warn("Failed to get client group members from AD for sync {} on network {} with exception {}", ad.getSynchronization().getId(), ad.getNetworkId(), e.getMessage());
                throw new IllegalStateException("Failed to read group members from AD. Please verify your AD is reachable");
            }
        }
        return groups;
    }

    /**
     * Member DNs come from the group's member attribute and are deduplicated in a HashSet, so
     * their order is unspecified; a group without the attribute yields no clients. Each member DN
     * costs one subtree search rooted at that DN.
     */
    private List<Client> readMembersOfGroup(ZitiAD ad, ZitiLdapConnection zitiLdapConnection, LdapEntry entry) throws LdapException {
        List<Client> clients = new ArrayList<>();
        LdapAttribute attribute = entry.getAttribute("member");
        Set<String> memberDns = attribute != null ? new HashSet<>(attribute.getStringValues()) : Set.of();
        for (String memberDn : memberDns) {
            log.info("Querying AD for user with DN {}", memberDn);
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setBaseDn(memberDn);
            searchRequest.setFilter(ORGANIZATIONAL_PERSON);
            searchRequest.setReturnAttributes(ReturnAttributes.ALL.value());
            searchRequest.setSearchScope(SearchScope.SUBTREE);
            SearchOperationHandle searchOperationHandle = zitiLdapConnection.operation(searchRequest);
            SearchResponse searchResponse = searchOperationHandle.execute();
            log.info("Group member search response status : {}", searchResponse.isSuccess());

            for (LdapEntry userEntry : searchResponse.getEntries()) {
                clients.addAll(parseMember(ad, userEntry));
            }
        }
        return clients;
    }

    /**
     * Returns at most one client. Email is checked first, then the configured name field, and
     * failing either drops the member with a warning. officeLocation is optional and becomes null
     * when absent, and every accepted client is marked compliant.
     */
    private List<Client> parseMember(ZitiAD ad, LdapEntry userEntry) {
        String memberDn = userEntry.getDn();
        Optional<String> name = getEntryValue(userEntry, ad.getConfiguration().getNameField());
        Optional<String> email = getEmail(ad, userEntry);
        if (email.isEmpty()) {
            log.warn("Sync {} Member {} has a member with no email, not creating endpoint: {}", ad.getSynchronization().getId(), memberDn, userEntry);
            return Collections.emptyList();
        }
        Optional<String> location = getEntryValue(userEntry, "officeLocation");
        if (name.isPresent()) {
            return List.of(Client.builder()
                    .id(memberDn)
                    .name(name.get())
                    .email(email.get())
                    .location(location.orElse(null))
                    .isCompliant(true)
                    .build());
        } else {
            log.warn("Sync {} Member {} - name field {} is not set, not creating endpoint: {}", ad.getSynchronization().getId(), memberDn, ad.getConfiguration().getNameField(), userEntry);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean testConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        SyncHttpEntity.ZitiADCredentialBody body = (SyncHttpEntity.ZitiADCredentialBody) command;
        ZitiADCredentials credentials = ZitiADCredentials.builder()
                .userDn(StringUtils.trim(body.getAccountDN()))
                .password(StringUtils.trim(body.getPassword()))
                .baseDn(StringUtils.trim(body.getBaseDN()))
                .identity(body.getIdentity())
                .build();

        Connection connection = Connection.builder()
                .name(body.getServiceName())
                .build();

        return testConnectionToAD(sync, credentials, connection);
    }

    @Override
    public SyncHttpEntity enrichConnectionDetails(SyncHttpEntity command) {
        SyncHttpEntity.ZitiADCredentialBody body = (SyncHttpEntity.ZitiADCredentialBody) command;
        // Turns the enrollment token in the request into a Ziti identity. If enrollment fails with
        // a message containing the not-valid text, the identity already stored for the sync is
        // reused. Any other failure leaves the identity empty and ends in IllegalStateException.
        Optional<String> identity = Optional.empty();

        try {
            identity = Optional.of(ZitiApp.enroll(new ByteArrayInputStream(body.getIdentity().getBytes())));
        } catch (Exception e) {
            log.warn("Enrollment failed with message : {}", e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("The supplied token is not valid")) {
                identity = secretManager.getIdentity(body.getSyncId());
            }
        }

        if (identity.isEmpty()) {
            throw new IllegalStateException(String.format("Could not find matching identity for supplied jwt for sync config id : %s", body.getSyncId()));
        }

        // A new body is returned with the input fields copied and only the identity replaced; the
        // request object itself is left unchanged.
        SyncHttpEntity.ZitiADCredentialBody syncHttpEntity = new SyncHttpEntity.ZitiADCredentialBody();
        syncHttpEntity.setSyncId(body.getSyncId());
        syncHttpEntity.setNetworkId(body.getNetworkId());
        syncHttpEntity.setProvider(ProviderType.ZITI_AD);
        syncHttpEntity.setServiceName(body.getServiceName());
        syncHttpEntity.setAccountDN(body.getAccountDN());
        syncHttpEntity.setBaseDN(body.getBaseDN());
        syncHttpEntity.setPassword(body.getPassword());
        syncHttpEntity.setIdentity(identity.get());
        return syncHttpEntity;
    }

    /**
     * Success means the Ziti connection opened and the bind succeeded. An LdapException gives
     * false and logs the stack trace, while other exceptions propagate. The ZitiAD value is used
     * only for the log line.
     */
    public boolean testConnectionToAD(Synchronization sync, ZitiADCredentials credentials, Connection connection) {
        ZitiAD ad = ZitiAD.builder()
                .networkId(sync.getNetworkId())
                .synchronization(sync)
                .credentials(credentials)
                .connection(connection)
                .build();
        ZitiContext zitiContext = new ZitiApp.CredentialBuilder()
                .fromKey(credentials.getIdentity())
                .build()
                .getContext();

        try (ZitiLdapConnection zitiLdapConnection = new ZitiLdapConnection(
                zitiContext,
                new ZitiLdapConnectionConfig.Builder()
                        .service(connection.getName())
                        .bindDn(credentials.getUserDn())
                        .bindPass(credentials.getPassword())
                        .build()
        )
        ) {
            zitiLdapConnection.open();
            return true;
        } catch (LdapException e) {
            log.warn("Client sync connection failed for syncId: {}", ad.getSynchronization().getId(), e);
            return false;
        } finally {
            Optional.ofNullable(zitiContext).ifPresent(ZitiContext::destroy);
        }
    }

    @Override
    public SyncHttpEntity readConnectionDetails(Synchronization sync) {
        SyncHttpEntity.ZitiADCredentialBody body = new SyncHttpEntity.ZitiADCredentialBody();
        Connection connection = readConnectionOrFail(sync.getId());
        ZitiADCredentials credentials = getCredentials(sync.getId());

        body.setSyncId(sync.getId());
        body.setNetworkId(sync.getNetworkId());
        body.setProvider(getProviderType());
        body.setServiceName(connection.getName());
        body.setAccountDN(StringUtils.trim(credentials.getUserDn()));
        body.setBaseDN(StringUtils.trim(credentials.getBaseDn()));
        body.setPassword(StringUtils.trim(credentials.getPassword()));
        body.setIdentity(credentials.getIdentity());
        body.setSuccessful(testConnectionToAD(sync, credentials, connection));

        return body;
    }

    @Override
    public void deleteConnectionDetails(Synchronization sync) {
        // The connection record is removed only if one exists, but the secret deletion always
        // runs.
        Optional<Connection> connectionOptional = connectionService.getConnectionBySyncId(sync.getId());
        connectionOptional.ifPresent(connection -> connectionService.deleteConnection(connection.getId()));

        log.debug("Deleting connection details of sync {}", sync.getId());
        secretManager.deleteSecret(sync.getId());
    }

    @Override
    public void storeConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.ZitiADCredentialBody body = (SyncHttpEntity.ZitiADCredentialBody) command;

        // Differs from updateConnectionDetails only in creating the secrets instead of updating
        // them; unlike the read paths, the identity is trimmed before it is stored.
        connectionService.storeConnection(sync.getId(), body.getServiceName());
        secretManager.createZitiADSecrets(
                sync.getId(),
                StringUtils.trim(body.getBaseDN()),
                StringUtils.trim(body.getAccountDN()),
                StringUtils.trim(body.getPassword()),
                StringUtils.trim(body.getIdentity())
        );
    }

    @Override
    public void updateConnectionDetails(Synchronization sync, SyncHttpEntity command) {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.ZitiADCredentialBody body = (SyncHttpEntity.ZitiADCredentialBody) command;

        // Uses the same storeConnection call as storeConnectionDetails, followed by
        // updateZitiADSecrets with trimmed values.
        connectionService.storeConnection(sync.getId(), body.getServiceName());
        secretManager.updateZitiADSecrets(
                sync.getId(),
                StringUtils.trim(body.getBaseDN()),
                StringUtils.trim(body.getAccountDN()),
                StringUtils.trim(body.getPassword()),
                StringUtils.trim(body.getIdentity())
        );
    }

    @Override
    public SyncHttpEntity maskConnectionDetails(SyncHttpEntity command) {
        // Changes and returns the given body, clearing only the identity; the cast throws
        // ClassCastException for any other SyncHttpEntity subtype, as in the other command
        // methods.
        SyncHttpEntity.ZitiADCredentialBody body = (SyncHttpEntity.ZitiADCredentialBody) command;
        body.setIdentity(null);
        return body;
    }

    /**
     * All four secrets must exist, and the first missing one fails through Assert.isTrue with
     * IllegalArgumentException, such as "Sync <id> - no password". The DNs and password are
     * trimmed, while the identity is kept exactly as stored.
     */
    private ZitiADCredentials getCredentials(UUID syncId) {
        log.debug("Reading connection details of sync {}", syncId);
        Optional<String> secretUserDn = secretManager.getUserDn(syncId);
        Optional<String> secretPassword = secretManager.getPassword(syncId);
        Optional<String> secretBaseDn = secretManager.getBaseDn(syncId);
        Optional<String> secretIdentity = secretManager.getIdentity(syncId);

        String format = "Sync %s - %s";
        Assert.isTrue(secretUserDn.isPresent(), String.format(format, syncId, "no user dn"));
        Assert.isTrue(secretPassword.isPresent(), String.format(format, syncId, "no password"));
        Assert.isTrue(secretBaseDn.isPresent(), String.format(format, syncId, "no base dn"));
        Assert.isTrue(secretIdentity.isPresent(), String.format(format, syncId, "no ziti identity"));

        return ZitiADCredentials.builder()
                .baseDn(StringUtils.trim(secretBaseDn.get()))
                .userDn(StringUtils.trim(secretUserDn.get()))
                .password(StringUtils.trim(secretPassword.get()))
                .identity(secretIdentity.get())
                .build();
    }

    /**
     * Returns empty when the attribute is missing or has no string value; for a multi-valued
     * attribute only the single value from getStringValue is used.
     */
    private Optional<String> getEntryValue(LdapEntry entry, String propertyName) {
        LdapAttribute attribute = entry.getAttribute(propertyName);
        if (attribute != null) {
            return Optional.ofNullable(attribute.getStringValue());
        } else {
            return Optional.empty();
        }
    }

    /**
     * In end-user mode, mail is preferred and userPrincipalName is the fallback. Otherwise every
     * member gets the configured admin address, which readClients has already checked is not
     * blank.
     */
    protected Optional<String> getEmail(ZitiAD ad, LdapEntry entry) {
        if (ad.getConfiguration().isEmailEndUsers()) {
            return getEntryValue(entry, "mail").or(() -> getEntryValue(entry, "userPrincipalName"));
        } else {
            return Optional.of(ad.getConfiguration().getAdminEmail());
        }
    }

    private Connection readConnectionOrFail(UUID syncId) {
        Optional<Connection> connectionOptional = connectionService.getConnectionBySyncId(syncId);
        return connectionOptional.orElseThrow(() -> new IllegalStateException(String.format("Sync %s Unable to read connection", syncId)));
    }

    /**
     * Splits on semicolons with StringUtils.split, which drops empty tokens: "a;;b" gives [a, b]
     * and "" gives an empty list. Tokens keep any surrounding spaces, so each one must match a
     * group DN exactly.
     */
    private List<String> listConfigGroupIds(Configuration configuration) {
        return Arrays.stream(StringUtils.split(configuration.getGroupIds(), ";"))
                .collect(Collectors.toList());
    }
}
