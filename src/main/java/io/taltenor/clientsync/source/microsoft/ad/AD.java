/*
 * Immutable bundle of the network id, configuration, connection, credentials and synchronization
 * used together for one directory source. Lombok supplies getters, a builder and a constructor
 * whose ConstructorProperties names let property-based tools map values to its parameters.
 */
package io.taltenor.clientsync.source.microsoft.ad;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.Connection;
import io.taltenor.clientsync.datasource.Synchronization;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"networkId", "configuration", "connection", "credentials"
        , "synchronization"}))
public class AD {
    private final UUID networkId;
    private final Configuration configuration;
    private final Connection connection;
    private final ADCredentials credentials;
    private final Synchronization synchronization;
}
