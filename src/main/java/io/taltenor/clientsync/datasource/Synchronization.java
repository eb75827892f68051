/*
 * Links a network to a provider, recording when the link was created and which kind of network it
 * is.
 */
package io.taltenor.clientsync.datasource;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "networkId", "providerId", "createdAt", "networkType"})))
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Synchronization {
    // Two instances are equal exactly when their ids are equal, including when both ids are null.
    @EqualsAndHashCode.Include
    private UUID id;
    private UUID networkId;
    private UUID providerId;
    private Timestamp createdAt;
    private NetworkType networkType;
}
