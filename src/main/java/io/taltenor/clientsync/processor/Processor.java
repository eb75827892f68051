/*
 * Contract for network-type specific sync logic: each implementation reports the NetworkType it
 * handles, applies client groups read from a source to a network, and removes the network
 * resources of a sync.
 */
package io.taltenor.clientsync.processor;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.NetworkType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.source.ClientGroup;

import java.util.Set;

public interface Processor {
    NetworkType getNetworkType();

    void syncNetwork(Synchronization sync, Configuration configuration, Network network, Set<ClientGroup> clients);

    void deleteNetworkResources(Synchronization sync);
}
