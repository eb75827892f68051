/*
 * Immutable description of a host endpoint belonging to one synchronization through syncId, built
 * either positionally or through the generated builder.
 */
package io.taltenor.clientsync.datasource;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "syncId", "name", "host", "port", "secure"})))
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Builder
public class Connection {
    // Only id takes part in equals and hashCode, so other fields never affect equality.
    @EqualsAndHashCode.Include private final UUID id;
    private final UUID syncId;
    private final String name;
    private final String host;
    private final int port;
    private final boolean secure;
}
