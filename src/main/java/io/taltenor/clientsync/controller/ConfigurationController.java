/*
 * Spring REST endpoints for one sync's configuration: listing provider groups, listing the
 * selected groups, and creating, reading and editing the configuration stored for the sync id.
 * Every handler runs an AuthUtilService check first, looks up the configuration by sync id, and
 * converts between the HTTP entity and the stored Configuration. Handlers that render choose HAL
 * or plain JSON through SynchronizationController.acceptsHal. Selected group ids are stored as one
 * string joined with ";" and split again when groups are listed. Create and edit share the same
 * rule for turning the request's minute and hour frequency fields into stored values.
 */
package io.taltenor.clientsync.controller;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.httpentity.ConfigurationHttpEntity;
import io.taltenor.clientsync.httpentity.GroupHttpEntity;
import io.taltenor.clientsync.httpentity.GroupListHttpEntity;
import io.taltenor.clientsync.service.ConfigurationService;
import io.taltenor.clientsync.service.SynchronizationService;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.GroupSearchResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/networks/{networkId}/clientsyncs/{syncId}", produces = { "application/json; charset=utf-8", "application/hal+json; charset=utf-8" })
@Validated
public class ConfigurationController {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationController.class);

    private final SynchronizationService synchronizationService;

    private final ConfigurationService configurationService;

    private final AuthUtilService authUtilService;

    @Autowired
    public ConfigurationController(SynchronizationService synchronizationService,
                                   ConfigurationService configurationService, AuthUtilService authUtilService) {
        this.synchronizationService = synchronizationService;
        this.configurationService = configurationService;
        this.authUtilService = authUtilService;
    }

    /**
     * get the list of groups from chosen provider that can be chosen for synchronization
     * E.g. the list of Google groups, or Active Directory groups
     *
     * @return list of groups with membership noted
     */
    @GetMapping(value = "/groups")
    public ResponseEntity<GroupListHttpEntity> getGroups(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID syncId,
                                                         @RequestHeader("accept") List<MediaType> acceptContentType,
                                                         @RequestParam(required = false) String name,
                                                         @RequestParam(required = false, defaultValue = "100") @Min(1L) @Max(999L) Integer size,
                                                         @RequestParam(required = false, defaultValue = "false") Boolean beta) {

        // Read access is checked before the configuration lookup and the provider search.
        authUtilService.validateRead(networkId, syncId);

        boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

        // Empty when the sync has no configuration yet; the orElseGet branch below then marks
        // every group as not selected.
        final Optional<Configuration> configuration = configurationService.getConfigurationBySyncId(syncId);

        // The provider search takes the optional name filter and a size between 1 and 999 (default
        // 100); its count is later used as the total, so the total can exceed the number of groups
        // returned.
        final GroupSearchResponse response = this.synchronizationService.getGroups(syncId, name, size);

        final List<GroupHttpEntity> groupsResult = configuration.map(config -> {
            // The stored ids are split on ";", so "g1;g2" becomes ["g1","g2"] and a returned group
            // with id "g2" is flagged selected. The lookup is a List contains, scanned once per
            // returned group.
            List<String> selectedGroups = Arrays.stream(config.getGroupIds().split(";")).collect(Collectors.toList());
            return response.getGroups().stream()
                    .map(group -> new GroupHttpEntity(group.getId(), group.getName(), selectedGroups.contains(group.getId())))
                    .collect(Collectors.toList());
        }).orElseGet(() -> response.getGroups().stream()
                .map(group -> new GroupHttpEntity(group.getId(), group.getName(), false))
                .collect(Collectors.toList()));
        // The total comes from the provider's count, not from groupsResult.size(), and the beta
        // flag is passed through from the request.
        GroupListHttpEntity result = GroupListHttpEntity.populateFromGroupList(groupsResult, response.getCount(), beta);

        return new ResponseEntity<>(result.render(useHal), HttpStatus.OK);
    }

    /**
     * get the list of groups selected for synchronization in the sync configuration
     *
     * @return list of selected groups
     */
    @GetMapping(value = "/selected-groups")
    public ResponseEntity<GroupListHttpEntity> getGroups(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID syncId,
                                                         @RequestHeader("accept") List<MediaType> acceptContentType) {
        // Same read check as the group search, before the configuration is required.
        authUtilService.validateRead(networkId, syncId);

        boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

        // With no configuration this throws IllegalStateException instead of returning an empty
        // list.
        List<GroupHttpEntity> groupsResult = configurationService.getConfigurationBySyncId(syncId).map(configuration -> {
            // The service is given the whole configuration to resolve the selected groups, and
            // every group it returns is flagged selected.
            final List<ClientGroup> response = this.synchronizationService.getSelectedGroups(syncId, configuration);
            return response.stream()
                    .map(clientGroup -> new GroupHttpEntity(clientGroup.getId(), clientGroup.getName(), true))
                    .collect(Collectors.toList());
        }).orElseThrow(() -> new IllegalStateException("No configuration for sync " + syncId));

        // Unlike the search, the total here is the list's own size and the beta flag is always
        // true.
        GroupListHttpEntity result = GroupListHttpEntity.populateFromGroupList(groupsResult, groupsResult.size(), true);

        return new ResponseEntity<>(result.render(useHal), HttpStatus.OK);
    }
    /**
     * Create the sync configuration; if one already exists it is returned with 303 See Other
     */
    @PostMapping(value = "/configurations")
    public ResponseEntity<ConfigurationHttpEntity> setSyncConfiguration(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID syncId, @Valid @RequestBody ConfigurationHttpEntity command,
                                                                @RequestHeader("accept") List<MediaType> acceptContentType) {

        // Creating needs both create permission on the network and read access to this sync.
        authUtilService.validateCreate(networkId);
        authUtilService.validateRead(networkId, syncId);

        final Optional<Configuration> configuration = configurationService.getConfigurationBySyncId(syncId);

        // If a configuration already exists it is returned unchanged with 303, and the request
        // body is not applied.
        return configuration.map(config -> {
            ConfigurationHttpEntity response = ConfigurationHttpEntity.populateFromConfig(config);
            return new ResponseEntity<>(response, HttpStatus.SEE_OTHER);
        }).orElseGet(() -> {
            // The ids are joined with ";", e.g. ["g1","g2"] becomes "g1;g2", the format the group
            // search splits again.
            String groupList = String.join(";", command.getGroupIds());
            log.debug("groupList:{}", groupList);
            // Minutes win when nonzero, and the hour field then stays 0. Examples: minutes 30
            // gives hours 0, minutes 30; minutes 0 and hours 6 gives hours 6, minutes 360; minutes
            // 0 and hours 0 gives hours 24, minutes 1440.
            int syncFrequency = 0;
            int syncFrequencyMinutes = command.getSyncFrequencyMinutes();
            if (syncFrequencyMinutes == 0){
                syncFrequency = command.getSyncFrequency() > 0 ? command.getSyncFrequency() : 24;
                syncFrequencyMinutes = syncFrequency * 60;
            }
            // A negative minute value from the request falls back to 1440 (24 hours) here, while
            // the hour value passed is whatever the rule above produced.
            Configuration savedConfig = configurationService.createConfiguration(syncId, groupList,
                    command.getNameField(), command.getSyncTimeAsLocalTime(), syncFrequency, syncFrequencyMinutes > 0 ? syncFrequencyMinutes : (24 * 60), command.getAdminEmail(),
                    command.isEmailEndUsers(), command.isDeleteEndpointAutomatically(), command.isAutoSync(), command.isSyncDevices(), command.isReissueExpiredEndpointsAutomatically());
            ConfigurationHttpEntity response = ConfigurationHttpEntity.populateFromConfig(savedConfig);

            // The HAL choice is made only on the creation path; the 303 path returns the populated
            // entity without calling render.
            boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

            return new ResponseEntity<>(response.render(useHal), HttpStatus.CREATED);
        });
    }

    /**
     * get the sync configuration
     * @return the configuration, or 403 Forbidden if none exists
     */
    @GetMapping(value = "/configurations")
    public ResponseEntity<ConfigurationHttpEntity> getSyncConfiguration(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID syncId,
                                                                        @RequestHeader("accept") List<MediaType> acceptContentType) {
        // Only read access is checked for fetching.
        authUtilService.validateRead(networkId, syncId);

        final Optional<Configuration> configuration = configurationService.getConfigurationBySyncId(syncId);

        // A sync with no configuration yields 403 with an empty body rather than a not-found
        // status.
        return configuration.map(config -> {
            ConfigurationHttpEntity response = ConfigurationHttpEntity.populateFromConfig(config);

            boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

            return new ResponseEntity<>(response.render(useHal), HttpStatus.OK);
        }).orElseGet(() -> new ResponseEntity<>(null, HttpStatus.FORBIDDEN));
    }

    /**
     * Edit the sync configuration
     */
    @PutMapping(value = "/configurations")
    public ResponseEntity<ConfigurationHttpEntity> editSyncConfiguration(@PathVariable(name = "networkId") UUID networkId,
                                                                         @PathVariable(name = "syncId") UUID syncId,
                                                                         @Valid @RequestBody ConfigurationHttpEntity command,
                                                                         @RequestHeader("accept") List<MediaType> acceptContentType) {
        // Editing needs only update permission on the sync; no separate read check is made.
        authUtilService.validateUpdate(networkId, syncId);

        boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

        final Optional<Configuration> configurationOptional = configurationService.getConfigurationBySyncId(syncId);
        // Editing requires an existing configuration; without one this throws
        // IllegalArgumentException, so a configuration must first be created through the POST
        // handler.
        final Configuration configuration = configurationOptional
                .orElseThrow(() -> new IllegalArgumentException("Not able to lookup configuration for invalid syncId: " + syncId));

        // Same frequency rule as creation: hours are used, with a default of 24, only when the
        // minute field is 0.
        int syncFrequency = 0;
        int syncFrequencyMinutes = command.getSyncFrequencyMinutes();
        if (syncFrequencyMinutes == 0){
            syncFrequency = command.getSyncFrequency() > 0 ? command.getSyncFrequency() : 24;
            syncFrequencyMinutes = syncFrequency * 60;
        }

        // The request's ids replace the stored selection entirely rather than being merged with
        // it.
        final String groupList = String.join(";", command.getGroupIds());

        // The update is addressed by the configuration's own id, not by the sync id used for the
        // lookup.
        Configuration updatedConfig = configurationService.updateConfiguration(configuration.getId(), groupList,
                command.getNameField(), command.getSyncTimeAsLocalTime(), syncFrequency,
                syncFrequencyMinutes > 0 ? syncFrequencyMinutes : (24 * 60), command.getAdminEmail(),
                command.isEmailEndUsers(), command.isDeleteEndpointAutomatically(),
                command.isAutoSync(), command.isSyncDevices(),
                command.isReissueExpiredEndpointsAutomatically());

        ConfigurationHttpEntity response = ConfigurationHttpEntity.populateFromConfig(updatedConfig);

        // The updated configuration is returned with 202 Accepted.
        return new ResponseEntity<>(response.render(useHal), HttpStatus.ACCEPTED);
    }

}
