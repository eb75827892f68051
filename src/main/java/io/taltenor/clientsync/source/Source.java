/*
 * Contract a client provider fulfils for a synchronization, identified by its provider type. It
 * reads client groups as a stream, as a prefix search capped by a limit, or as the configured
 * selection. It also tests, reads, stores, updates and deletes the connection details kept for
 * that synchronization.
 */
package io.taltenor.clientsync.source;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.ProviderType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;

import java.util.List;
import java.util.stream.Stream;

public interface Source {
    public ProviderType getProviderType();
    
    public Stream<ClientGroup> readClients(Synchronization synchronization, Configuration configuration);
    
    public GroupSearchResponse readGroups(Synchronization synchronization, String prefix, Integer limit);
    
    public List<ClientGroup> readSelectedGroups(Synchronization synchronization, Configuration configuration);
    
    public boolean testConnectionDetails(Synchronization synchronization, SyncHttpEntity connectionDetails);
    
    /**
     * By default this returns the same instance it was given, with nothing added.
     */
    public default SyncHttpEntity enrichConnectionDetails(SyncHttpEntity connectionDetails) {
        return connectionDetails;
    }
    
    public SyncHttpEntity readConnectionDetails(Synchronization synchronization);
    
    public void storeConnectionDetails(Synchronization synchronization, SyncHttpEntity connectionDetails);
    
    public void updateConnectionDetails(Synchronization synchronization, SyncHttpEntity connectionDetails);
    
    /**
     * By default nothing is masked: the details come back exactly as passed, unless an
     * implementation overrides this.
     */
    public default SyncHttpEntity maskConnectionDetails(SyncHttpEntity connectionDetails) {
        return connectionDetails;
    }
    
    public void deleteConnectionDetails(Synchronization synchronization);
}
