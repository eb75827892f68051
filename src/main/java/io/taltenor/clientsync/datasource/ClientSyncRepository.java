/*
 * Persists client-sync records (configurations, directory connections, processes, providers and
 * synchronizations) in the clientsync schema through named-parameter JDBC. Reads build a SELECT
 * from the table name plus a WHERE clause generated from the parameter map and the shared column
 * maps, then turn rows into objects with a per-entity RowMapper. Ids travel as hex strings in
 * parameters and are stored as binary, so the hand-written statements wrap them in UNHEX and the
 * mappers convert the bytes back to UUIDs. Creates and updates run their statement, then pass the
 * update count, the entity's get-by-id method and the id to getAfterUpdate, which yields the
 * returned object. Process rows record a run: createProcess opens one with no end time, and
 * completeProcess stamps the end and the outcome.
 */
package io.taltenor.clientsync.datasource;

import io.taltenor.clientsync.service.Network;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import static io.taltenor.common.util.jdbc.RepositoryUtil.*;
import static java.util.stream.Collectors.toList;

@Repository
@Slf4j
public class ClientSyncRepository {

    /**
     * Built once in the constructor and used by every query and statement in the class.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Prefix for every table name built by getTableName, and the schema handed to
     * sqlInsertStatement.
     */
    private final String SCHEMA = "clientsync";

    /**
     * Built once when the class loads, from the five entity classes, and passed to every
     * sqlWhereClause and sqlInsertStatement call, each time together with one of those five
     * classes.
     */
    private static final Map<String, Map<String, Class<?>>> columnMaps = createColumnMaps(
            Stream.of(
                    Configuration.class,
                    Connection.class,
                    Provider.class,
                    Synchronization.class,
                    Process.class
            ).collect(toList())
    );

    /**
     * The qualifier selects the data source bean named sqlDataSource rather than any other
     * DataSource in the context.
     */
    @Autowired
    public ClientSyncRepository(@Qualifier("sqlDataSource") DataSource sqlDataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(sqlDataSource);
    }

    /**
     * Table names come from the simple class name, so Configuration.class maps to
     * clientsync.Configuration; renaming an entity class changes the table it targets.
     */
    private String getTableName(Class<?> theClass) {
        return SCHEMA + "." + theClass.getSimpleName();
    }

    /**
     * The id is hex-encoded before it goes into the parameter map, matching how every other id in
     * this class is passed; the matched rows go through oneOrEmpty to become an Optional.
     */
    public Optional<Configuration> getConfiguration(UUID configurationId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(configurationId));
        final String sql = "SELECT * FROM " + getTableName(Configuration.class) + " " +
                sqlWhereClause(Configuration.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, configurationRowMapper));
    }

    /**
     * Same query shape as getConfiguration, but the single parameter key is syncId, so the
     * generated WHERE clause filters on that column instead of id.
     */
    public Optional<Configuration> getConfigurationBySyncId(UUID syncId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("syncId", toHexString(syncId));
        final String sql = "SELECT * FROM " + getTableName(Configuration.class) + " " +
                sqlWhereClause(Configuration.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, configurationRowMapper));
    }

    /**
     * No WHERE clause and an empty parameter map, so every row is returned; the result is copied
     * into a new ArrayList, so callers get a list they can modify.
     */
    public List<Configuration> getAllConfigurations() {
        return new ArrayList<>(jdbcTemplate.query("SELECT * FROM " + getTableName(Configuration.class), new HashMap<>(), configurationRowMapper));
    }

    /**
     * Inserts a full row with every column supplied, then returns the stored Configuration
     * obtained through getAfterUpdate using getConfiguration and the new id.
     */
    public Configuration  createConfiguration(UUID syncId, String groups, String nameField, Time syncTime, Integer syncFrequency, Integer syncFrequencyMinutes, String adminEmail, boolean emailEndUsers, boolean deleteEndpointAutomatically, boolean autoSync, boolean syncDevices, boolean reissueExpiredEndpointsAutomatically) {
        // The id is generated here rather than by the database, because the supplier passed to
        // getAfterUpdate needs it for the read-back.
        final UUID id = generateUuid();

        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));
        namedParameters.put("syncId", toHexString(syncId));
        // The groups argument is stored in the groupIds column.
        namedParameters.put("groupIds", groups);
        namedParameters.put("nameField", nameField);
        namedParameters.put("syncTime", syncTime);
        namedParameters.put("syncFrequency", syncFrequency);
        namedParameters.put("syncFrequencyMinutes", syncFrequencyMinutes);
        namedParameters.put("adminEmail", adminEmail);
        namedParameters.put("emailEndUsers", emailEndUsers);
        namedParameters.put("deleteEndpointAutomatically", deleteEndpointAutomatically);
        namedParameters.put("autoSync", autoSync);
        namedParameters.put("syncDevices", syncDevices);
        namedParameters.put("reissueExpiredEndpointsAutomatically", reissueExpiredEndpointsAutomatically);

        return getAfterUpdate(
                jdbcTemplate.update(
                        sqlInsertStatement(SCHEMA, Configuration.class, columnMaps, namedParameters),
                        namedParameters
                ),
                this::getConfiguration,
                () -> id
        );
    }

    /**
     * Partial update: a null argument leaves that column untouched, which is why these parameters
     * are boxed types, unlike in createConfiguration.
     */
    public Configuration updateConfiguration(UUID configId, String groups, String nameField, Time syncTime, Integer syncFrequency, Integer syncFrequencyMinutes, String adminEmail, Boolean emailEndUsers, Boolean deleteEndpointAutomatically, Boolean autoSync, Boolean syncDevices, Boolean reissueExpiredEndpointsAutomatically) {
        final Map<String, Object> namedParameters = new HashMap<>();

        namedParameters.put("id", toHexString(configId));

        final List<String> fieldsToUpdate = new ArrayList<>();
        if (groups != null) {
            namedParameters.put("groupIds", groups);
            fieldsToUpdate.add("groupIds= :groupIds");
        }
        if (nameField != null) {
            namedParameters.put("nameField", nameField);
            fieldsToUpdate.add("nameField= :nameField");
        }
        if (syncTime != null) {
            namedParameters.put("syncTime", syncTime);
            fieldsToUpdate.add("syncTime= :syncTime");
        }
        if (syncFrequency != null) {
            namedParameters.put("syncFrequency", syncFrequency);
            fieldsToUpdate.add("syncFrequency= :syncFrequency");
        }
        if (syncFrequencyMinutes != null) {
            namedParameters.put("syncFrequencyMinutes", syncFrequencyMinutes);
            fieldsToUpdate.add("syncFrequencyMinutes= :syncFrequencyMinutes");
        }
        // adminEmail is written unconditionally, so a null argument sets the column to NULL.
        // Because it is always present, the SET list is never empty.
        fieldsToUpdate.add("adminEmail= :adminEmail");
        namedParameters.put("adminEmail", adminEmail);
        if (emailEndUsers != null) {
            namedParameters.put("emailEndUsers", emailEndUsers);
            fieldsToUpdate.add("emailEndUsers= :emailEndUsers");

        }
        if (deleteEndpointAutomatically != null) {
            namedParameters.put("deleteEndpointAutomatically", deleteEndpointAutomatically);
            fieldsToUpdate.add("deleteEndpointAutomatically= :deleteEndpointAutomatically");
        }
        if (autoSync != null) {
            namedParameters.put("autoSync", autoSync);
            fieldsToUpdate.add("autoSync= :autoSync");
        }
        if (syncDevices != null) {
            namedParameters.put("syncDevices", syncDevices);
            fieldsToUpdate.add("syncDevices= :syncDevices");
        }
        if (reissueExpiredEndpointsAutomatically != null) {
            namedParameters.put("reissueExpiredEndpointsAutomatically", reissueExpiredEndpointsAutomatically);
            fieldsToUpdate.add("reissueExpiredEndpointsAutomatically= :reissueExpiredEndpointsAutomatically");
        }

        // Example: syncTime and autoSync non-null, everything else null, gives SET syncTime=
        // :syncTime,adminEmail= :adminEmail,autoSync= :autoSync WHERE id=UNHEX(:id), with fields
        // in the order they were added above.
        final StringBuilder sql = new StringBuilder()
                .append("UPDATE ").append(getTableName(Configuration.class))
                .append(" SET ").append(String.join(",", fieldsToUpdate))
                .append(" WHERE id=UNHEX(:id)")
                ;
        log.debug("query: {}, params: {}", sql.toString(), namedParameters);

        return getAfterUpdate(
                jdbcTemplate.update(sql.toString(), namedParameters),
                this::getConfiguration,
                () -> configId
        );
    }

    /**
     * The update count is ignored, so deleting an id that matches no row returns silently.
     */
    public void deleteConfiguration(UUID configurationId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(configurationId));
        final String sql = "DELETE FROM " + getTableName(Configuration.class) + " " +
                sqlWhereClause(Configuration.class, columnMaps, namedParameters, null);

        jdbcTemplate.update(sql, namedParameters);
    }

    /**
     * getInt and getBoolean return 0 and false for SQL NULL, so nullable numeric or flag columns
     * read back as those defaults rather than null.
     */
    private final RowMapper<Configuration> configurationRowMapper = (rs, rowNum) -> {
        // Read into a local so a NULL syncTime maps to a null LocalTime instead of failing on
        // toLocalTime.
        final Time syncTime = rs.getTime("syncTime");
        return new Configuration(
                UUIDfromBinary((byte[]) rs.getObject("id")),
                UUIDfromBinary((byte[]) rs.getObject("syncId")),
                rs.getString("groupIds"),
                rs.getString("nameField"),
                syncTime != null ? syncTime.toLocalTime() : null,
                rs.getInt("syncFrequency"),
                rs.getInt("syncFrequencyMinutes"),
                rs.getString("adminEmail"),
                rs.getBoolean("emailEndUsers"),
                rs.getBoolean("deleteEndpointAutomatically"),
                rs.getBoolean("autoSync"),
                rs.getBoolean("syncDevices"),
                rs.getBoolean("reissueExpiredEndpointsAutomatically")
        );
    };

    /**
     * Looks up one connection by its own id; the generated WHERE clause uses the single id key.
     */
    public Optional<Connection> getConnection(UUID connectionId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(connectionId));
        final String sql = "SELECT * FROM " + getTableName(Connection.class) + " " +
                sqlWhereClause(Connection.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, connectionRowMapper));
    }

    /**
     * Filters on the syncId column, giving the connection attached to a synchronization.
     */
    public Optional<Connection> getConnectionBySyncId(UUID syncId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("syncId", toHexString(syncId));
        final String sql = "SELECT * FROM " + getTableName(Connection.class) + " " +
                sqlWhereClause(Connection.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, connectionRowMapper));
    }

    /**
     * The directory name is stored in the name column and the secure flag in secure; the new id is
     * generated before the insert so it can be used for the read-back.
     */
    public Connection createConnection(UUID syncId, String directoryName, String host, int port, boolean useSecure) {
        final UUID id = generateUuid();

        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));
        namedParameters.put("syncId", toHexString(syncId));
        namedParameters.put("name", directoryName);
        namedParameters.put("host", host);
        namedParameters.put("port", port);
        namedParameters.put("secure", useSecure);

        return getAfterUpdate(
                jdbcTemplate.update(
                        sqlInsertStatement(SCHEMA, Connection.class, columnMaps, namedParameters),
                        namedParameters
                ),
                this::getConnection,
                () -> id
        );
    }

    /**
     * All five values go into the map, but name, host and port only appear in the SQL when
     * non-null; map entries the statement never references are not bound.
     */
    public Connection updateConnection(UUID id, String directoryName, String host, Integer port, boolean useSecure) {
        final Map<String, Object> namedParameters = new HashMap<>();

        namedParameters.put("id", toHexString(id));
        namedParameters.put("name", directoryName);
        namedParameters.put("host", host);
        namedParameters.put("port", port);
        namedParameters.put("secure", useSecure);

        final StringBuilder sql = new StringBuilder()
                .append("UPDATE ").append(getTableName(Connection.class))
                .append(" SET ");
        // Each optional assignment ends with a comma because secure is always appended last.
        // Example: only host non-null gives SET host=:host, secure=:secure WHERE id=UNHEX(:id).
        if (directoryName != null) {
            sql.append("name=:name, ");
        }
        if (host != null) {
            sql.append("host=:host, ");
        }
        if (port != null) {
            sql.append("port=:port, ");
        }
        sql.append("secure=:secure WHERE id=UNHEX(:id)");
        return getAfterUpdate(
                jdbcTemplate.update(sql.toString(), namedParameters),
                this::getConnection,
                () -> id
        );
    }

    /**
     * As with the other deletes, the affected-row count is discarded.
     */
    public void deleteConnection(UUID connectionId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(connectionId));
        final String sql = "DELETE FROM " + getTableName(Connection.class) + " " +
                sqlWhereClause(Connection.class, columnMaps, namedParameters, null);

        jdbcTemplate.update(sql, namedParameters);
    }

    /**
     * port reads 0 and secure reads false when the column is NULL.
     */
    private final RowMapper<Connection> connectionRowMapper = (rs, rowNum) -> new Connection(
            UUIDfromBinary((byte[]) rs.getObject("id")),
            UUIDfromBinary((byte[]) rs.getObject("syncId")),
            rs.getString("name"),
            rs.getString("host"),
            rs.getInt("port"),
            rs.getBoolean("secure")
    );

    /**
     * Single-process lookup, also used by completeProcess and createProcess to read back the row
     * they wrote.
     */
    public Optional<Process> getProcess(UUID id) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(id));
        final String sql = "SELECT * FROM " + getTableName(Process.class) + " " +
                sqlWhereClause(Process.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, processRowMapper));
    }

    /**
     * Returns finished processes of one synchronization whose end time falls in the last
     * week-count weeks, newest first.
     */
    public List<Process> getProcessesBySyncId(UUID syncId, int week){
        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("syncId", toHexString(syncId));
        namedParameters.put("week", week);

        // Example: week 2 keeps rows with endDt between now minus two weeks and now. Rows with a
        // NULL endDt (still running) never satisfy BETWEEN, so they are excluded.
        final String sql = "SELECT * FROM " + getTableName(Process.class) + " " +
                sqlWhereClause(Process.class, columnMaps, namedParameters, null)+
                "AND endDt between date_sub(now(),INTERVAL (:week) WEEK) and now() order by endDt desc ";

        log.debug("query: {}, params: {}", sql, namedParameters);
        return new ArrayList<>(jdbcTemplate.query(sql, namedParameters, processRowMapper));
    }

   /**
    * A process counts as running while endDt is NULL, which is the state createProcess leaves it
    * in until completeProcess is called.
    */
   public List<Process> getRunningProcessBySyncId(UUID syncId){
        final Map<String, Object> namedParameters = Collections.singletonMap("syncId", toHexString(syncId));
        final String sql = "SELECT * FROM " + getTableName(Process.class) + " " +
                sqlWhereClause(Process.class, columnMaps, namedParameters, null) +
           " AND endDt IS NULL";

        return new ArrayList<>(jdbcTemplate.query(sql, namedParameters, processRowMapper));
    }

    /**
     * Marks a process finished by stamping endDt with the current time and recording success; this
     * moves it out of getRunningProcessBySyncId and into the week window of getProcessesBySyncId.
     */
    public Process completeProcess(UUID id,boolean success){
        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));

        final List<String> fieldsToUpdate = new ArrayList<>();
        namedParameters.put("endDt", Timestamp.from(Instant.now()));
        fieldsToUpdate.add("endDt = :endDt");

        namedParameters.put("success", success);
        fieldsToUpdate.add("success = :success");

        final StringBuilder sql = new StringBuilder()
            .append("UPDATE ").append(getTableName(Process.class))
            .append(" SET ")
            .append(String.join(",", fieldsToUpdate))
            .append(" WHERE id = UNHEX(:id)");

        log.debug("query: {}, params: {}", sql.toString(), namedParameters);
        return getAfterUpdate(
            jdbcTemplate.update(sql.toString(), namedParameters),
            this::getProcess,
            () -> id
        );
    }

    /**
     * Opens a new run for a synchronization. Only startDt is set, so the new row is reported as
     * running until completeProcess stamps it.
     */
    public Process createProcess(UUID syncId, UUID identityId) {
        final UUID id = generateUuid();

        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));
        namedParameters.put("syncId", toHexString(syncId));
        // When identityId is null, the key is left out of the map rather than mapped to null, so
        // the insert is built without it.
        if (identityId != null) {
            namedParameters.put("identityId", toHexString(identityId));
        }
        // Start time is taken from the application clock, as is endDt in completeProcess.
        namedParameters.put("startDt", Timestamp.from(Instant.now()));

        return getAfterUpdate(
                jdbcTemplate.update(
                        sqlInsertStatement(SCHEMA, Process.class, columnMaps, namedParameters),
                        namedParameters
                ),
                this::getProcess,
                () -> id
        );
    }


    /**
     * identityId, startDt and endDt are checked for NULL before conversion, so an open process
     * maps with a null end time. A NULL success reads as false.
     */
    private final RowMapper<Process> processRowMapper = (rs, rowNum) -> {
        return new Process(
            UUIDfromBinary((byte[]) rs.getObject("id")),
            UUIDfromBinary((byte[]) rs.getObject("syncId")),
            (rs.getObject("identityId") == null) ? null :UUIDfromBinary((byte[]) rs.getObject("identityId")),
            rs.getTimestamp("startDt") != null ? rs.getTimestamp("startDt").toInstant():null,
            rs.getTimestamp("endDt") != null ? rs.getTimestamp("endDt").toInstant():null,
            rs.getBoolean("success")
        );
    };

    /**
     * Provider lookup by id, used by createProvider for its read-back.
     */
    public Optional<Provider> getProvider(UUID id) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(id));
        final String sql = "SELECT * FROM " + getTableName(Provider.class) + " " +
                sqlWhereClause(Provider.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, providerRowMapper));
    }

    /**
     * Filters on the name column using the enum constant's name.
     */
    public Optional<Provider> getProviderByType(ProviderType name) {
        final Map<String, Object> namedParameters = Collections.singletonMap("name", name.name());
        final String sql = "SELECT * FROM " + getTableName(Provider.class) + " " +
                sqlWhereClause(Provider.class, columnMaps, namedParameters, null);

        return oneOrEmpty(jdbcTemplate.query(sql, namedParameters, providerRowMapper));
    }

    /**
     * Stores the provider type as text with a creation timestamp from the application clock.
     */
    public Provider createProvider(ProviderType name) {
        final UUID id = generateUuid();

        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));
        namedParameters.put("name", name.toString());
        namedParameters.put("createdAt", Timestamp.from(Instant.now()));

        return getAfterUpdate(
                jdbcTemplate.update(
                        sqlInsertStatement(SCHEMA, Provider.class, columnMaps, namedParameters),
                        namedParameters
                ),
                this::getProvider,
                () -> id
        );
    }

    /**
     * The name column is turned back into a ProviderType through ProviderType.fromString.
     */
    private final RowMapper<Provider> providerRowMapper = (rs, rowNum) ->
            new Provider(
                    UUIDfromBinary((byte[]) rs.getObject("id")),
                    ProviderType.fromString(rs.getString("name")),
                    rs.getTimestamp("createdAt")
            );

    /**
     * The parameter is named syncId but is bound under the id key, so it matches the
     * synchronization record's own id column.
     */
    public Optional<Synchronization> getSynchronization(UUID syncId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(syncId));
        final StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ").append(getTableName(Synchronization.class)).append(" ")
                .append(sqlWhereClause(Synchronization.class, columnMaps, namedParameters, null))
                ;
        log.debug("query: {}, params: {}", sql.toString(), namedParameters);
        return oneOrEmpty(jdbcTemplate.query(sql.toString(), namedParameters, synchronizationRowMapper));
    }

    /**
     * Links a network to a provider. The network supplies its id and the name of its type, and the
     * new id is generated before the insert for the read-back.
     */
    public Synchronization createSynchronization(Network network, UUID providerId) {
        final UUID id = generateUuid();

        final Map<String, Object> namedParameters = new HashMap<>();
        namedParameters.put("id", toHexString(id));
        namedParameters.put("networkId", toHexString(network.getId()));
        namedParameters.put("providerId", toHexString(providerId));
        namedParameters.put("createdAt", Timestamp.from(Instant.now()));
        namedParameters.put("networkType", network.getType().name());
        // New synchronizations always start with this flag off.
        namedParameters.put("reissueExpiredEndpointsAutomatically", false);

        return getAfterUpdate(
                jdbcTemplate.update(
                        sqlInsertStatement(SCHEMA, Synchronization.class, columnMaps, namedParameters),
                        namedParameters
                ),
                this::getSynchronization,
                () -> id
        );
    }

    /**
     * Rewrites network, provider, network type and updatedAt on the record identified by
     * sync.getId(); createdAt is not part of the SET list and keeps its value.
     */
    public Synchronization updateSynchronization(Network network, Synchronization sync) {
        final Map<String, Object> namedParameters = new HashMap<>();

        // naming is a little confusing between data model and JDBC patterns
        // here 'sync' refers to an instance of a Synchronization record.  The 'id' in this case refers to the id of the record
        // whereas in other contexts it refers to the id of a synchronization between a networkId and an identityProviderId
        namedParameters.put("id", toHexString(sync.getId()));

        // The network id comes from the network argument, while providerId is taken from the
        // existing sync object.
        namedParameters.put("networkId", toHexString(network.getId()));
        final List<String> fieldsToUpdate = new ArrayList<>();
        fieldsToUpdate.add("networkId = unhex(:networkId)");

        namedParameters.put("providerId", toHexString(sync.getProviderId()));
        fieldsToUpdate.add("providerId = unhex(:providerId)");

        // updatedAt uses the current instant, so each call changes it even when the other values
        // are the same.
        namedParameters.put("updatedAt", Timestamp.from(Instant.now()));
        fieldsToUpdate.add("updatedAt = :updatedAt");

        namedParameters.put("networkType", network.getType().name());
        fieldsToUpdate.add("networkType = :networkType");

        final StringBuilder sql = new StringBuilder()
                .append("UPDATE ").append(getTableName(Synchronization.class))
                .append(" SET ")
                .append(String.join(", ", fieldsToUpdate))
                .append(" WHERE id = UNHEX(:id)");

        log.debug("query: {}, params: {}", sql.toString(), namedParameters);
        // The record id comes from the sync object, so the read-back goes through
        // getSynchronization with that id.
        return getAfterUpdate(
                jdbcTemplate.update(sql.toString(), namedParameters),
                this::getSynchronization,
                sync::getId
        );
    }

    /**
     * All synchronizations for one network, copied into a new modifiable list; empty when none
     * match.
     */
    public List<Synchronization> getSynchronizationsByNetworkId(UUID networkId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("networkId", toHexString(networkId));
        final String sql = "SELECT * FROM " + getTableName(Synchronization.class) + " " +
                sqlWhereClause(Synchronization.class, columnMaps, namedParameters, null);

        return new ArrayList<>(jdbcTemplate.query(sql, namedParameters, synchronizationRowMapper));
    }

    /**
     * Deletes by record id; a missing id is silently ignored because the count is discarded.
     */
    public void deleteSynchronization(UUID syncId) {
        final Map<String, Object> namedParameters = Collections.singletonMap("id", toHexString(syncId));
        final String sql = "DELETE FROM " + getTableName(Synchronization.class) + " " +
                sqlWhereClause(Synchronization.class, columnMaps, namedParameters, null);

        jdbcTemplate.update(sql, namedParameters);
    }

    /**
     * NetworkType.valueOf throws if the stored networkType text is not an exact constant name or
     * is NULL, so such a row makes the whole query fail.
     */
    private final RowMapper<Synchronization> synchronizationRowMapper = (rs, rowNum) ->
            new Synchronization(
                    UUIDfromBinary((byte[]) rs.getObject("id")),
                    UUIDfromBinary((byte[]) rs.getObject("networkId")),
                    UUIDfromBinary((byte[]) rs.getObject("providerId")),
                    rs.getTimestamp("createdAt"),
                    NetworkType.valueOf(rs.getString("networkType"))
            );
}
