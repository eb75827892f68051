/*
 * One GET endpoint lists the processes recorded for a sync, selected by a week parameter that
 * defaults to 1. After a read check it fetches them from ProcessService, converts each to a
 * ProcessHttpEntity, and wraps them in a list entity rendered as HAL or plain JSON according to
 * the Accept header.
 */
package io.taltenor.clientsync.controller;

import io.taltenor.clientsync.httpentity.ProcessHttpEntity;
import io.taltenor.clientsync.httpentity.ProcessListHttpEntity;
import io.taltenor.clientsync.service.ProcessService;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/networks/{networkId}/clientsyncs/{syncId}", produces = { "application/json; charset=utf-8", "application/hal+json; charset=utf-8" })
public class ProcessController {
    private static final Logger log = LoggerFactory.getLogger(ProcessController.class);

    private final ProcessService processService;

    private final AuthUtilService authUtilService;

    @Autowired
    public ProcessController(ProcessService processService, AuthUtilService authUtilService) {
        this.processService = processService;
        this.authUtilService = authUtilService;
    }

    // The entity is returned directly rather than in a ResponseEntity, so Spring answers with its
    // default 200 status. week is passed to the service with no range check here.
    @GetMapping(value = "/processes")
    public ProcessListHttpEntity getSyncProcesses(@PathVariable(name = "networkId") UUID networkId, @PathVariable(name = "syncId") UUID syncId,
                                                            @RequestParam(value="week", required = false, defaultValue = "1") int week,
                                                            @RequestHeader("accept") List<MediaType> acceptContentType) {
        authUtilService.validateRead(networkId, syncId);

        boolean useHal = SynchronizationController.acceptsHal(acceptContentType);

        // The fully qualified name is needed because a bare Process would resolve to
        // java.lang.Process.
        final List<io.taltenor.clientsync.datasource.Process> processes = processService.getProcessesBySyncId(syncId, week);
        // Each process is converted on its own; when the service returns none, the list entity is
        // built from an empty list.
        List<ProcessHttpEntity> processHttpEntity = processes.stream().map(ProcessHttpEntity::populateFromProcess).collect(Collectors.toList());
        return ProcessListHttpEntity.populateFromProcessList(processHttpEntity).render(useHal);
    }
}
