/*
 * Bundles a network ID with its configuration, credentials and synchronization settings in one
 * Lombok-generated value object.
 */
package io.taltenor.clientsync.source.microsoft.azure;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.Synchronization;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class AAD {

    /**
     * Final, so Lombok generates no setter and the ID is fixed at construction.
     */
    private final UUID networkId;
    private Configuration configuration;
    private AADCredentials credentials;
    private Synchronization synchronization;
}
