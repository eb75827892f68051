/*
 * Reads groups and their member users from an Active Directory server over LDAP for a
 * synchronization, and stores, tests, reads and deletes the connection details such a
 * synchronization needs. Each public read loads the stored credentials and connection for the sync
 * id, opens a single LDAP connection, binds with the account DN and password, and searches under
 * the base DN. readGroups, readSelectedGroups and testConnectionToAD close the connection before
 * they return; readClients instead returns a lazy stream that keeps it open, runs per-group and
 * per-member searches as elements are pulled, and closes it when the groups run out or a search
 * fails. Connection details are split between the connection service (host, port, StartTLS flag)
 * and the secret manager (base DN, account DN, password).
 */
package io.taltenor.clientsync.source.microsoft.ad;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.ldaptive.BindOperation;
import org.ldaptive.BindResponse;
import org.ldaptive.ConnectionConfig;
import org.ldaptive.FilterTemplate;
import org.ldaptive.LdapAttribute;
import org.ldaptive.LdapEntry;
import org.ldaptive.LdapException;
import org.ldaptive.ReturnAttributes;
import org.ldaptive.SearchOperation;
import org.ldaptive.SearchRequest;
import org.ldaptive.SearchResponse;
import org.ldaptive.SearchScope;
import org.ldaptive.SimpleBindRequest;
import org.ldaptive.SingleConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class ADSource
    implements Source
{
    /**
     * Matches every group entry; used to list all groups under the base DN in one subtree search.
     */
    private static final String GROUPS = "(objectclass=group)";

    /**
     * The placeholder is filled with the group name after FilterTemplate.encodeValue, so
     * characters such as parentheses or asterisks in a name are escaped and can't change the
     * filter's structure.
     */
    private static final String GROUP_BY_CN = "(&(objectclass=group)(cn=%s))";

    /**
     * Applied to each member DN search; member entries that don't match this class yield no
     * clients.
     */
    private static final String ORGANIZATIONAL_PERSON = "(objectclass=organizationalPerson)";

    private final SecretManager secretManager;

    private final ConnectionService connectionService;

    @Autowired
    public ADSource(
        SecretManager secretManager,
        ConnectionService connectionService)
    {
        this.secretManager = secretManager;
        this.connectionService = connectionService;
    }

    @Override
    public ProviderType getProviderType()
    {
        return ProviderType.AD;
    }

    @Override
    public GroupSearchResponse readGroups(
        Synchronization sync,
        String namePrefix,
        Integer size)
    {
        // Both arguments are only logged; the full, unpaged group list is returned whatever they
        // hold.
        if (StringUtils.isNotBlank(namePrefix))
        {
            log.debug("Name search prefix is not supported by AD sync, ignoring");
        }
        if (size != null)
        {
            log.debug("Size is not supported by AD sync, ignoring");
        }

        // Both lookups run before any network call: a missing secret fails an Assert
        // (IllegalArgumentException) and a missing connection record throws IllegalStateException.
        ADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());

        AD ad = AD.builder()
            .synchronization(sync)
            .credentials(credentials)
            .connection(connection)
            .build();
        // Declared outside the try so the finally block can close it; it stays null if building or
        // initializing the factory throws, which is why the close goes through
        // Optional.ofNullable.
        SingleConnectionFactory ldapConnectionFactory = null;
        try
        {
            ldapConnectionFactory = getLdapNetworkConnectionFactory(ad);
            // The bind must come before the search so the search runs as the configured account
            // DN.
            bind(ldapConnectionFactory, ad);
            return readGroups(ldapConnectionFactory, credentials.getBaseDn());
        }
        catch (LdapException e)
        {
            log.warn("Failed to get groups from AD for sync {} on network {} with exception {}", sync.getId(), sync.getNetworkId(), e.getMessage());
            // Only the LdapException's message is logged, and the caller gets a generic
            // IllegalStateException without the cause attached.
            throw new IllegalStateException("Failed to read groups from AD. Please verify your AD is reachable.");
        }
        finally
        {
            Optional.ofNullable(ldapConnectionFactory).ifPresent(SingleConnectionFactory::close);
        }
    }

    @Override
    public List<ClientGroup> readSelectedGroups(
        Synchronization sync,
        Configuration configuration)
    {
        ADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());

        AD ad = AD.builder()
            .synchronization(sync)
            .credentials(credentials)
            .connection(connection)
            .build();
        SingleConnectionFactory ldapConnectionFactory = null;
        try
        {
            ldapConnectionFactory = getLdapNetworkConnectionFactory(ad);
            bind(ldapConnectionFactory, ad);

            // An empty id list returns early, after the bind but before the group search.
            List<String> configGroupIds = listConfigGroupIds(configuration);
            if (configGroupIds.size() == 0)
            {
                return List.of();
            }

            // Selection matches each group's DN (its ClientGroup id) against the configured ids;
            // configured ids with no matching group in AD are simply absent from the result, and
            // order follows the search response.
            return readGroups(ldapConnectionFactory, credentials.getBaseDn())
                .getGroups()
                .stream()
                .filter(availableGroup -> configGroupIds.contains(availableGroup.getId()))
                .collect(Collectors.toList());
        }
        catch (LdapException e)
        {
            log.warn("Failed to get selected groups from AD for sync {} on network {} with exception {}", sync.getId(), sync.getNetworkId(), e.getMessage());
            throw new IllegalStateException("Failed to read selected groups from AD. Please verify your AD is reachable");
        }
        finally
        {
            Optional.ofNullable(ldapConnectionFactory).ifPresent(SingleConnectionFactory::close);
        }
    }

    /**
     * Runs one subtree search for all groups under baseDn; each entry with a name attribute
     * becomes a ClientGroup whose id is the entry DN, entries without one are skipped, and count
     * is the size of the kept list.
     */
    private GroupSearchResponse readGroups(
        SingleConnectionFactory ldapConnectionFactory,
        String baseDn)
        throws LdapException
    {
        List<ClientGroup> availableGroups = new ArrayList<>();

        SearchOperation search = SearchOperation.builder()
            .factory(ldapConnectionFactory)
            .build();

        SearchResponse response = search.execute(
            SearchRequest.builder()
                .dn(baseDn)
                .filter(GROUPS)
                .returnAttributes(ReturnAttributes.ALL.value())
                .scope(SearchScope.SUBTREE)
                .build());

        for (LdapEntry entry : response.getEntries())
        {
            // Takes a single string value of the name attribute, or empty if it is missing.
            Optional<String> name = getEntryValue(entry, "name");
            name.ifPresent(s -> availableGroups.add(
                ClientGroup.builder()
                    .id(entry.getDn())
                    .name(s)
                    .build()));
        }

        return GroupSearchResponse.builder()
            .groups(availableGroups)
            .count(availableGroups.size())
            .build();
    }

    @Override
    public Stream<ClientGroup> readClients(
        Synchronization sync,
        Configuration configuration)
    {
        // Checked before secrets are read or AD is contacted: when endpoints are not addressed to
        // end users, every client gets the admin email, so a blank admin email would leave no
        // usable address.
        if (!configuration.isEmailEndUsers() && StringUtils.isBlank(configuration.getAdminEmail()))
        {
            log.warn("Sync {} - Admin address is not set, not creating endpoint(s)", configuration.getSyncId());
            throw new IllegalStateException("Sync " + configuration.getSyncId()
                + " - Admin address is not set, not creating endpoint(s)");
        }

        ADCredentials credentials = getCredentials(sync.getId());
        Connection connection = readConnectionOrFail(sync.getId());

        AD ad = AD.builder()
            .synchronization(sync)
            .credentials(credentials)
            .configuration(configuration)
            .connection(connection)
            .build();

        SingleConnectionFactory ldapConnectionFactory = null;
        // Computed outside the try; its parse doesn't throw LdapException, so the catch below
        // wouldn't cover it.
        List<String> configGroupIds = listConfigGroupIds(configuration);
        try
        {
            ldapConnectionFactory = getLdapNetworkConnectionFactory(ad);
            bind(ldapConnectionFactory, ad);

            GroupSearchResponse availableGroups = readGroups(ldapConnectionFactory, credentials.getBaseDn());
            // Every group is kept, not only the selected ones; selected groups are flagged and
            // later expanded into members. toMap keys by DN and throws IllegalStateException on a
            // duplicate key, and the resulting map's iteration order need not follow the search
            // order.
            Map<String, ClientGroup> selectedGroups = availableGroups.getGroups().stream()
                .map(availableGroup -> {
                    if (configGroupIds.contains(availableGroup.getId())) {
                        availableGroup.setConfiguredToSync(true);
                    }
                    return availableGroup;
                })
                .collect(Collectors.toMap(ClientGroup::getId, Function.identity()));

            // The iterator is shared with the supplier below and advanced once per pulled element,
            // so the stream can be consumed only once.
            Iterator<ClientGroup> iterator = selectedGroups.values().iterator();

            // An effectively final copy is needed for lambda capture because ldapConnectionFactory
            // is reassigned above.
            SingleConnectionFactory finalLdapConnectionFactory = ldapConnectionFactory;
            // Each pull yields the next group, fetching its members on demand; after the last
            // group the supplier closes the connection and returns null, which takeWhile treats as
            // the end. The connection outlives this method, so it is closed only when the caller
            // consumes the stream to its end or a search fails.
            return Stream.generate(() -> {
                if (iterator.hasNext())
                {
                    ClientGroup group = iterator.next();
                    try
                    {
                        // Groups not configured to sync are returned as they are, with no member
                        // lookup.
                        if (group.isConfiguredToSync())
                        {
                            // The group is looked up again by matching cn against its name
                            // attribute value, not by DN; if several groups match, the members of
                            // every matching entry are added to this one group.
                            String groupFilter = String.format(GROUP_BY_CN, FilterTemplate.encodeValue(group.getName()));
                            log.debug("Querying AD for group with filter {}", groupFilter);

                            SearchOperation search = SearchOperation.builder()
                                .factory(finalLdapConnectionFactory)
                                .build();
                            SearchResponse groupResponse = search.execute(
                                SearchRequest.builder()
                                    .dn(credentials.getBaseDn())
                                    .filter(groupFilter)
                                    .returnAttributes(ReturnAttributes.ALL.value())
                                    .scope(SearchScope.SUBTREE)
                                    .build());

                            for (LdapEntry entry : groupResponse.getEntries())
                            {
                                // Appends to the client list of the same ClientGroup object built
                                // by readGroups, so the group carries its members when it is
                                // returned.
                                group.getClients().addAll(readMembersOfGroup(ad, finalLdapConnectionFactory, entry));
                            }
                        }

                        return group;
                    }
                    catch (LdapException groupException)
                    {
                        // Once this exception is thrown, the end-of-stream branch that closes the
                        // connection won't run, so it is closed here before rethrowing to whoever
                        // is consuming the stream.
                        Optional.ofNullable(finalLdapConnectionFactory).ifPresent(SingleConnectionFactory::close);
                        throw new IllegalStateException("Unable to query AD", groupException);
                    }
                }
                else
                {
                    // all groups have been returned, release the connection and end the stream
                    Optional.ofNullable(finalLdapConnectionFactory).ifPresent(SingleConnectionFactory::close);
                    // The null end marker; takeWhile stops here, so it never reaches the caller.
                    return null;
                }
            }).takeWhile(Objects::nonNull);
        }
        catch (LdapException e)
        {
            // Reached only for failures while connecting, binding or listing groups, before any
            // stream is returned; failures during consumption surface from the supplier instead.
            log.warn("Failed to read from AD", e);
            Optional.ofNullable(ldapConnectionFactory).ifPresent(SingleConnectionFactory::close);
            throw new IllegalStateException("Unable to read AD", e);
        }
    }

    /**
     * Reads the multi-valued member attribute, removes duplicate DNs through a HashSet, and runs
     * one search per member DN, so a group with N distinct members costs N round trips. A group
     * without a member attribute yields an empty list.
     */
    private List<Client> readMembersOfGroup(
        AD ad,
        SingleConnectionFactory ldapConnectionFactory,
        LdapEntry entry)
        throws LdapException
    {
        List<Client> clients = new ArrayList<>();

        LdapAttribute attribute = entry.getAttribute("member");

        Set<String> memberDns;
        if (attribute != null)
        {
            memberDns = new HashSet<>(attribute.getStringValues());
        }
        else
        {
            memberDns = Set.of();
        }
        for (String memberDn : memberDns)
        {
            log.debug("Querying AD for user with DN {}", memberDn);
            SearchOperation search = SearchOperation.builder()
                .factory(ldapConnectionFactory)
                .build();

            // The member DN is the search base with subtree scope, so matching entries beneath
            // that DN are returned as well as the entry itself.
            SearchResponse userRes = search.execute(
                SearchRequest.builder()
                    .dn(memberDn)
                    .filter(ORGANIZATIONAL_PERSON)
                    .returnAttributes(ReturnAttributes.ALL.value())
                    .scope(SearchScope.SUBTREE)
                    .build());

            for (LdapEntry userEntry : userRes.getEntries())
            {
                clients.addAll(parseMember(ad, userEntry));
            }
        }

        return clients;
    }

    private List<Client> parseMember(
        AD ad,
        LdapEntry userEntry)
    {
        String memberDn = userEntry.getDn();
        // The attribute used for the client name comes from the sync configuration rather than a
        // fixed AD attribute.
        Optional<String> name = getEntryValue(userEntry, ad.getConfiguration().getNameField());
        Optional<String> email = getEmail(ad, userEntry);
        if (email.isEmpty())
        {
            log.warn("Sync {} Member {} has a member with no email, not creating endpoint: {}", ad.getSynchronization().getId(), memberDn, userEntry);
            return Collections.emptyList();
        }

        Optional<String> location = getEntryValue(userEntry, "officeLocation");

        if (name.isPresent())
        {
            return List.of(Client.builder()
                .id(memberDn)
                .name(name.get())
                .email(email.get())
                .location(location.orElse(null))
                .isCompliant(true)
                .build());
        }
        else
        {
            log.warn("Sync {} Member {} - name field {} is not set, not creating endpoint: {}", ad.getSynchronization().getId(), memberDn, ad.getConfiguration().getNameField(), userEntry);
            return Collections.emptyList();
        }
    }

    @Override
    public boolean testConnectionDetails(
        Synchronization sync,
        SyncHttpEntity command)
    {
        // The cast throws ClassCastException if the command is not an AD credential body.
        SyncHttpEntity.ADCredentialBody body = (SyncHttpEntity.ADCredentialBody) command;
        // Uses the submitted values rather than stored ones, so details can be tested before they
        // are saved; they are trimmed the same way as stored values.
        ADCredentials credentials = ADCredentials.builder()
            .userDn(StringUtils.trim(body.getAccountDN()))
            .password(StringUtils.trim(body.getPassword()))
            .baseDn(StringUtils.trim(body.getBaseDN()))
            .build();
        Connection connection = Connection.builder()
            .host(body.getHost())
            .port(body.getPort())
            .secure(body.getUseSecure() != null && body.getUseSecure())
            .build();
        return testConnectionToAD(sync, credentials, connection);
    }

    /**
     * Returns true only when the connection opens and the bind response reports success; an
     * LdapException gives false, while other runtime exceptions propagate. The connection is
     * closed in every case.
     */
    public boolean testConnectionToAD(
        Synchronization sync,
        ADCredentials credentials,
        Connection connection)
    {
        AD ad = AD.builder()
            .networkId(sync.getNetworkId())
            .synchronization(sync)
            .credentials(credentials)
            .connection(connection)
            .build();
        SingleConnectionFactory ldapConnectionFactory = null;
        try
        {
            ldapConnectionFactory = getLdapNetworkConnectionFactory(ad);
            BindResponse bindResponse = bind(ldapConnectionFactory, ad);
            return bindResponse.isSuccess();
        }
        catch (LdapException e)
        {
            log.warn("Client sync connection failed for syncId: {}", ad.getSynchronization().getId(), e);
            return false;
        }
        finally
        {
            Optional.ofNullable(ldapConnectionFactory).ifPresent(SingleConnectionFactory::close);
        }
    }

    /**
     * Performs a simple bind with the trimmed account DN and password and returns the response,
     * which testConnectionToAD inspects through isSuccess.
     */
    private BindResponse bind(
        SingleConnectionFactory ldapConnectionFactory,
        AD ad)
        throws LdapException
    {
        BindOperation bind = BindOperation.builder()
            .factory(ldapConnectionFactory)
            .build();
        return bind.execute(SimpleBindRequest.builder()
            .dn(StringUtils.trim(ad.getCredentials().getUserDn()))
            .password(StringUtils.trim(ad.getCredentials().getPassword()))
            .build());
    }

    @Override
    public SyncHttpEntity readConnectionDetails(
        Synchronization sync)
    {
        // Returns the stored values, including the password, and runs a live connection test, so
        // each call contacts the AD server and fails before that if secrets or the connection
        // record are missing.
        SyncHttpEntity.ADCredentialBody body = new SyncHttpEntity.ADCredentialBody();
        Connection connection = readConnectionOrFail(sync.getId());
        ADCredentials credentials = getCredentials(sync.getId());

        body.setSyncId(sync.getId());
        body.setNetworkId(sync.getNetworkId());
        body.setProvider(getProviderType());
        body.setHost(connection.getHost());
        body.setPort(connection.getPort());
        body.setUseSecure(connection.isSecure());
        body.setAccountDN(StringUtils.trim(credentials.getUserDn()));
        body.setBaseDN(StringUtils.trim(credentials.getBaseDn()));
        body.setPassword(StringUtils.trim(credentials.getPassword()));
        body.setSuccessful(testConnectionToAD(sync, credentials, connection));
        return body;
    }

    @Override
    public void deleteConnectionDetails(
        Synchronization sync)
    {
        // The connection record is deleted only if one exists, but the secret deletion is
        // attempted regardless.
        Optional<Connection> connectionOptional = connectionService.getConnectionBySyncId(sync.getId());
        connectionOptional.ifPresent(connection -> connectionService.deleteConnection(connection.getId()));
        log.debug("Deleting connection details of sync {}", sync.getId());
        secretManager.deleteSecret(sync.getId());
    }

    @Override
    public void storeConnectionDetails(
        Synchronization sync,
        SyncHttpEntity command)
    {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.ADCredentialBody body = (SyncHttpEntity.ADCredentialBody) command;
        // The connection record is written before the secrets; the two services are independent,
        // so a failure creating secrets doesn't undo the stored connection.
        connectionService.storeConnection(
            sync.getId(),
            body.getHost(),
            body.getPort(),
            body.getUseSecure() != null && body.getUseSecure());
        secretManager.createADSecrets(
            sync.getId(),
            StringUtils.trim(body.getBaseDN()),
            StringUtils.trim(body.getAccountDN()),
            StringUtils.trim(body.getPassword()));
    }

    @Override
    public void updateConnectionDetails(
        Synchronization sync,
        SyncHttpEntity command)
    {
        log.debug("Setting connection details of sync {}", sync.getId());
        SyncHttpEntity.ADCredentialBody body = (SyncHttpEntity.ADCredentialBody) command;
        connectionService.storeConnection(
            sync.getId(),
            body.getHost(),
            body.getPort(),
            body.getUseSecure() != null && body.getUseSecure());
        // Differs from storeConnectionDetails only here: existing secrets are updated rather than
        // created, while the connection goes through the same storeConnection call.
        secretManager.updateADSecrets(
            sync.getId(),
            StringUtils.trim(body.getBaseDN()),
            StringUtils.trim(body.getAccountDN()),
            StringUtils.trim(body.getPassword()));
    }

    private SingleConnectionFactory getLdapNetworkConnectionFactory(
        AD ad)
        throws LdapException
    {
        // The URL always uses the ldap scheme; the secure flag turns on StartTLS on that
        // connection rather than switching to ldaps. Each LDAP operation waits at most 20 seconds
        // for a response.
        SingleConnectionFactory connectionFactory = SingleConnectionFactory.builder()
            .config(ConnectionConfig.builder()
                .url("ldap://" + ad.getConnection().getHost() + ":" + ad.getConnection().getPort())
                .useStartTLS(ad.getConnection().isSecure())
                .responseTimeout(Duration.ofSeconds(20))
                .build())
            .build();

        // Initializing opens the connection, so an unreachable host surfaces here as an
        // LdapException that callers catch.
        connectionFactory.initialize();
        return connectionFactory;
    }

    /**
     * Reads the three secrets separately, and any missing one fails its Assert with a message such
     * as "Sync <id> - no password"; every value is trimmed before use.
     */
    private ADCredentials getCredentials(UUID syncId)
    {
        log.debug("Reading connection details of sync {}", syncId);
        Optional<String> secretUserDn = secretManager.getUserDn(syncId);
        Optional<String> secretPassword = secretManager.getPassword(syncId);
        Optional<String> secretBaseDn = secretManager.getBaseDn(syncId);

        String format = "Sync %s - %s";

        Assert.isTrue(secretUserDn.isPresent(), String.format(format, syncId, "no user dn"));
        Assert.isTrue(secretPassword.isPresent(), String.format(format, syncId, "no password"));
        Assert.isTrue(secretBaseDn.isPresent(), String.format(format, syncId, "no base dn"));

        return ADCredentials.builder()
            .baseDn(StringUtils.trim(secretBaseDn.get()))
            .userDn(StringUtils.trim(secretUserDn.get()))
            .password(StringUtils.trim(secretPassword.get()))
            .build();
    }

    private Optional<String> getEntryValue(
        LdapEntry entry,
        String propertyName)
    {
        // A missing attribute gives empty, and so does an attribute present with no value, through
        // ofNullable; for a multi-valued attribute only the single value returned by
        // getStringValue is used.
        LdapAttribute attribute = entry.getAttribute(propertyName);
        if (attribute != null)
        {
            return Optional.ofNullable(attribute.getStringValue());
        }
        return Optional.empty();
    }

    protected Optional<String> getEmail(
        AD ad,
        LdapEntry entry)
    {
        // For end users, mail is preferred and userPrincipalName is the fallback; otherwise every
        // member gets the admin email, which readClients has already required to be non-blank in
        // this mode.
        if (ad.getConfiguration().isEmailEndUsers())
        {
            return getEntryValue(entry, "mail")
                .or(() -> getEntryValue(entry, "userPrincipalName"));
        }
        else
        {
            return Optional.of(ad.getConfiguration().getAdminEmail());
        }
    }

    private Connection readConnectionOrFail(
        UUID syncId)
    {
        Optional<Connection> connectionOptional = connectionService.getConnectionBySyncId(syncId);
        // Missing connection records fail fast with an IllegalStateException naming the sync id.
        return connectionOptional.orElseThrow(() -> new IllegalStateException(
            String.format("Sync %s Unable to read connection", syncId)));
    }

    private List<String> listConfigGroupIds(Configuration configuration)
    {
        // Group ids are separated by semicolons, and StringUtils.split drops empty tokens, so
        // "a;;b;" gives [a, b] and an empty string gives an empty list.
        return Arrays.stream(StringUtils.split(configuration.getGroupIds(), ";"))
            .collect(Collectors.toList());
    }
}
