/*
 * Tracks the process records of a synchronization. create starts one for an identity, and success
 * or failure completes it through a shared private method. Two queries list the running processes
 * or those of a given week. Every call goes through ClientSyncRepository and logs the outcome at
 * debug level, and only the week query carries its own read-only transaction annotation.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.ClientSyncRepository;
import io.taltenor.clientsync.datasource.Process;
import io.taltenor.clientsync.datasource.Synchronization;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ProcessService {

    private ClientSyncRepository clientSyncRepository;

    public ProcessService(ClientSyncRepository clientSyncRepository) {
        this.clientSyncRepository = clientSyncRepository;
    }

    /**
     * The returned process carries the id that success or failure needs later.
     */
    public Process create(Synchronization sync, UUID identityId){
        final Process process = clientSyncRepository.createProcess(sync.getId(), identityId);
        log.debug("Sync {} created process {}", sync.getId(), process.getId());
        return process;
    }

    public void success(Synchronization sync, Process process){
        complete(sync, process, true);
    }

    public void failure(Synchronization sync, Process process){
        complete(sync, process, false);
    }

    /**
     * Logs the id of the process the repository returns, not of the one passed in.
     */
    private void complete(Synchronization sync, Process process, boolean success) {
        final Process savedProcess = clientSyncRepository.completeProcess(process.getId(), success);
        log.debug("Sync {} marked process {} {}", sync.getId(), savedProcess.getId(), (success ? "successful" : "failed"));
    }

    public List<Process> getRunningProcesses(Synchronization sync) {
        // The log calls processes.size(), so the repository result must not be null.
        final List<Process> processes = clientSyncRepository.getRunningProcessBySyncId(sync.getId());
        log.debug("Sync {} has {} running processes", sync.getId(), processes.size());
        return processes;
    }

    @Transactional(readOnly = true)
    public List<Process> getProcessesBySyncId(final UUID syncId, final int week) {
        // week is passed unchanged to the repository, which decides how it filters.
        final List<Process> processes = clientSyncRepository.getProcessesBySyncId(syncId, week);
        log.debug("SyncId {} has {} processes", syncId, processes.size());
        return processes;
    }
}
