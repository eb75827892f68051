/*
 * REST endpoints for a network's sync connections: create, list, fetch, edit and delete, plus two
 * endpoints that start a sync run. Each handler checks permission through AuthUtilService first,
 * then delegates to SynchronizationService, or to SynchronizationProcessingService for runs.
 * Handlers that return a body render it as HAL or plain JSON based on the Accept header. The two
 * run endpoints share a private helper that resolves the sync before processing and differ only in
 * the forceUnlock flag. The package-private acceptsHal helper is also used by the other
 * controllers in this package.
 */
package io.taltenor.clientsync.controller;

import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.httpentity.SyncListHttpEntity;
import io.taltenor.clientsync.processor.SynchronizationProcessingService;
import io.taltenor.clientsync.service.SynchronizationService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/networks/{networkId}/clientsyncs", produces = { "application/json; charset=utf-8", "application/hal+json; charset=utf-8" })
public class SynchronizationController {
    private static final Logger log = LoggerFactory.getLogger(SynchronizationController.class);

    // The target type for acceptsHal; because MediaType.includes ignores parameters, the UTF-8
    // charset here does not affect matching.
    private static final MediaType HAL_JSON_MEDIA_TYPE = new MediaType("application", "hal+json", StandardCharsets.UTF_8);

    private final SynchronizationService synchronizationService;

    private final SynchronizationProcessingService synchronizationProcessingService;

    private final AuthUtilService authUtilService;

    @Autowired
    public SynchronizationController(SynchronizationService synchronizationService, SynchronizationProcessingService synchronizationProcessingService,
                                     AuthUtilService authUtilService) {
        this.synchronizationService = synchronizationService;
        this.synchronizationProcessingService = synchronizationProcessingService;
        this.authUtilService = authUtilService;
    }

    // Creation needs create permission on the network only, since there is no sync id yet; it
    // answers 201 with the created sync.
    @PostMapping
    public ResponseEntity<SyncHttpEntity> setupSyncProvider(@PathVariable(name = "networkId") UUID networkId, @Valid @RequestBody SyncHttpEntity command,
                                                            @RequestHeader("accept") List<MediaType> acceptContentType) {
        authUtilService.validateCreate(networkId);
        SyncHttpEntity response = synchronizationService.createSynchronization(networkId, command);

        boolean useHal = acceptsHal(acceptContentType);

        return new ResponseEntity<>(response.render(useHal), HttpStatus.CREATED);
    }

    /**
     * get list of sync providers for the network
     * @param acceptContentType - accepted media types, used to choose HAL rendering
     * @return list of sync providers
     */
    @GetMapping
    public ResponseEntity<SyncListHttpEntity> getSyncsForNetwork(@PathVariable(name = "networkId") UUID networkId, @RequestHeader("accept") List<MediaType> acceptContentType) {
        // Listing checks read access on the network alone, with no sync id.
        authUtilService.validateRead(networkId);

        List<SyncHttpEntity> syncList = synchronizationService.listSyncsForNetwork(networkId, Collections.emptyList());

        boolean useHal = acceptsHal(acceptContentType);

        // Each sync is rendered before being wrapped, so the items and the list follow the same
        // HAL choice.
        SyncListHttpEntity response = SyncListHttpEntity.populateFromSyncList(syncList.stream().map(s -> s.render(useHal)).collect(Collectors.toList()));
        return new ResponseEntity<>(response.render(useHal), HttpStatus.OK);
    }

    /**
     * get details of the sync connection
     * @param acceptContentType - accepted media types, used to choose HAL rendering
     * @return details of Synch Connection
     */
    @GetMapping(value = "/{syncId}")
    public ResponseEntity<SyncHttpEntity> getSyncConnection(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID id,
                                                                @RequestHeader("accept") List<MediaType> acceptContentType) {
        // Read access is checked for this sync before it is fetched.
        authUtilService.validateRead(networkId, id);

        SyncHttpEntity response = synchronizationService.getSyncConnection(id);

        boolean useHal = acceptsHal(acceptContentType);

        return new ResponseEntity<>(response.render(useHal), HttpStatus.OK);
    }

    /**
     * edit the sync connection
     * @param command - input object in JSON format
     * @param acceptContentType - accepted media types, used to choose HAL rendering
     * @return details of Synch Connection
     */
    @PutMapping(value = "/{syncId}")
    public ResponseEntity<SyncHttpEntity> editSyncConnection(@PathVariable(name = "networkId") UUID networkId,
                                                        @PathVariable(name = "syncId") UUID id, @Valid @RequestBody SyncHttpEntity command,
                                                        @RequestHeader("accept") List<MediaType> acceptContentType) {
        authUtilService.validateUpdate(networkId, id);

        // Edits go through validateConnection, and the result is returned with 202 Accepted.
        SyncHttpEntity response = synchronizationService.validateConnection(id, command);

        boolean useHal = acceptsHal(acceptContentType);

        return new ResponseEntity<>(response.render(useHal), HttpStatus.ACCEPTED);
    }

    /**
     * Delete the sync provider with given id
     * @param id - sync id
     * @return Http status
     */
    @DeleteMapping(value = "/{syncId}")
    public ResponseEntity<SyncHttpEntity> deleteSyncConnection(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID id)
    {
        // After the delete permission check the sync is removed, and the answer is 200 with no
        // body.
        authUtilService.validateDelete(networkId, id);

        synchronizationService.deleteSynchronization(id);

        return new ResponseEntity<>(null, HttpStatus.OK);
    }

    // Same as the plain run endpoint, but passes forceUnlock true to the processing service.
    @PostMapping(value = "/{syncId}/run/force")
    public ResponseEntity<SyncHttpEntity> runSyncProcessForce(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID id) {
        // A forced run needs the same update permission as a normal run.
        authUtilService.validateUpdate(networkId, id);

        runSyncProcess(id, true);

        return ResponseEntity.accepted().build();
    }

    // Answers 202 with no body once the processing call has returned.
    @PostMapping(value = "/{syncId}/run")
    public ResponseEntity<SyncHttpEntity> runSyncProcess(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID id) {
        authUtilService.validateUpdate(networkId, id);

        runSyncProcess(id, false);

        return ResponseEntity.accepted().build();
    }

    // Overloads the public endpoint name. A missing sync throws IllegalArgumentException before
    // any processing starts; otherwise the stored entity's id is passed on.
    private void runSyncProcess(UUID id, boolean forceUnlock) {
        final Optional<Synchronization> synchronization = synchronizationService.getSynchronization(id);
        synchronizationProcessingService.process(synchronization.orElseThrow(() -> new IllegalArgumentException("Synchronization " + id.toString() + " does not exist")).getId(), forceUnlock);
    }

    static boolean acceptsHal(List<MediaType> acceptContentType) {
        return acceptContentType != null && acceptContentType.stream()
                .peek(mediaType -> log.trace("MediaType:{}", mediaType))
                .anyMatch(mediaType -> !mediaType.isWildcardType() && mediaType.includes(HAL_JSON_MEDIA_TYPE));
    }
}
