/*
 * Thin transactional layer over ClientSyncRepository for sync configurations. It passes lookups,
 * creates, updates, deletes and listings straight through. Its only added work is converting the
 * sync time from LocalTime to java.sql.Time. The class-level @Transactional makes each public call
 * run in a transaction, and the single-configuration lookup is marked read-only.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.ClientSyncRepository;
import io.taltenor.clientsync.datasource.Configuration;

import java.sql.Time;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class ConfigurationService {

    private final ClientSyncRepository clientSyncRepository;

    public ConfigurationService(ClientSyncRepository clientSyncRepository) {
        this.clientSyncRepository = clientSyncRepository;
    }

    /**
     * Read-only override of the class-level transaction; the Optional comes unchanged from the
     * repository.
     */
    @Transactional(readOnly = true)
    public Optional<Configuration> getConfigurationBySyncId(final UUID syncId) {
        return clientSyncRepository.getConfigurationBySyncId(syncId);
    }

    /**
     * Creates a configuration tied to the given sync id, forwarding every other value to the
     * repository in the same order.
     */
    public Configuration createConfiguration(
        UUID syncId,
        String groupList,
        String nameField,
        LocalTime syncTime,
        int syncFrequency,
        int syncFrequencyMinutes,
        String adminEmail,
        boolean emailEndUsers,
        boolean deleteEndpointAutomatically,
        boolean autoSync,
        boolean syncDevices,
        boolean reissueExpiredEndpointsAutomatically) {
        // A null syncTime stays null instead of reaching Time.valueOf, which would throw on null;
        // for example 02:30 becomes the SQL time 02:30:00.
        return clientSyncRepository.createConfiguration(
            syncId,
            groupList,
            nameField,
            syncTime != null ? Time.valueOf(syncTime) : null,
            syncFrequency,
            syncFrequencyMinutes,
            adminEmail,
            emailEndUsers,
            deleteEndpointAutomatically,
            autoSync,
            syncDevices,
            reissueExpiredEndpointsAutomatically);
    }

    /**
     * Unlike create, this keys on the configuration's own id rather than the sync id, and applies
     * the same null-safe time conversion.
     */
    public Configuration updateConfiguration(
        UUID configurationId,
        String groupList,
        String nameField,
        LocalTime syncTime,
        int syncFrequency,
        int syncFrequencyMinutes,
        String adminEmail,
        boolean emailEndUsers,
        boolean deleteEndpointAutomatically,
        boolean autoSync,
        boolean syncDevices,
        boolean reissueExpiredEndpointsAutomatically) {
        return clientSyncRepository.updateConfiguration(
            configurationId,
            groupList,
            nameField,
            syncTime != null ? Time.valueOf(syncTime) : null,
            syncFrequency,
            syncFrequencyMinutes,
            adminEmail,
            emailEndUsers,
            deleteEndpointAutomatically,
            autoSync,
            syncDevices,
            reissueExpiredEndpointsAutomatically);
    }

    /**
     * Only the id is taken from the entity, so config must be non-null and carry its id.
     */
    public void delete(Configuration config) {
        clientSyncRepository.deleteConfiguration(config.getId());
    }

    public List<Configuration> getAllConfigurations() {
        return clientSyncRepository.getAllConfigurations();
    }
}
