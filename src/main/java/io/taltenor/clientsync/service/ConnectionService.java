/*
 * Reads, deletes and upserts the connection record of a synchronization through
 * ClientSyncRepository. Both storeConnection overloads look up by sync id first. They create a new
 * row when none exists, or otherwise update the found row by its own id, so through these calls
 * each sync keeps one connection. There is no transaction annotation here, so the lookup and the
 * write are separate repository calls.
 */
package io.taltenor.clientsync.service;

import io.taltenor.clientsync.datasource.ClientSyncRepository;
import io.taltenor.clientsync.datasource.Connection;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConnectionService {

    private final ClientSyncRepository clientSyncRepository;

    public ConnectionService(ClientSyncRepository clientSyncRepository) {
        this.clientSyncRepository = clientSyncRepository;
    }

    /**
     * Passes the id to the same sync-id lookup that getConnectionBySyncId uses.
     */
    public Optional<Connection> getById(final UUID id) {
        return clientSyncRepository.getConnectionBySyncId(id);
    }

    public Optional<Connection> getConnectionBySyncId(final UUID syncId) {
        return clientSyncRepository.getConnectionBySyncId(syncId);
    }

    public void deleteConnection(final UUID syncId) {
        clientSyncRepository.deleteConnection(syncId);
    }

    /**
     * Host and port connection: the service-name column is written as null on both create and
     * update.
     */
    public Connection storeConnection(final UUID syncId, final String host, final Integer port, final boolean useSecure){
        final Optional<Connection> connectionOptional = clientSyncRepository.getConnectionBySyncId(syncId);
        if (connectionOptional.isEmpty()) {
            return clientSyncRepository.createConnection(syncId, null, host, port, useSecure);
        } else {
            return clientSyncRepository.updateConnection(connectionOptional.get().getId(), null, host, port, useSecure);
        }
    }

    /**
     * Service-name connection: host, port and secure flag are fixed to "dummyhost", -1 and false,
     * whether creating or updating.
     */
    public Connection storeConnection(final UUID syncId, final String zitiServiceName){

        final Optional<Connection> connectionOptional = clientSyncRepository.getConnectionBySyncId(syncId);
        if (connectionOptional.isEmpty()) {
            return clientSyncRepository.createConnection(syncId, zitiServiceName, "dummyhost", -1, false);
        } else {
            return clientSyncRepository.updateConnection(connectionOptional.get().getId(), zitiServiceName, "dummyhost", -1, false);
        }
    }
}
