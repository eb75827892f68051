/*
 * Immutable value object that groups a network UUID with the configuration, connection,
 * credentials and synchronization settings for one source. Lombok generates getters, a builder and
 * an all-arguments constructor.
 */
package io.taltenor.clientsync.source.microsoft.zitiad;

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
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"networkId", "configuration", "connection", "credentials", "synchronization"})))
public class ZitiAD {
    private final UUID networkId;

    private final Configuration configuration;

    private final Connection connection;

    private final ZitiADCredentials credentials;

    private final Synchronization synchronization;
}
