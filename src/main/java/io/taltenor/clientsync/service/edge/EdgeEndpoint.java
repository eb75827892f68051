/*
 * Endpoint record from the edge service. Every field is fixed at construction except compliant,
 * which has a setter and is left out of equals and hashCode, so changing it does not move an
 * endpoint inside a hash-based set.
 */
package io.taltenor.clientsync.service.edge;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "status", "networkId", "syncId", "syncResourceId", "geoRegionId", "compliant"})))
public class EdgeEndpoint {

    UUID id;
    String name;
    int status;
    UUID networkId;
    UUID syncId;
    String syncResourceId;
    UUID geoRegionId;
    @Setter
    @NonFinal
    @EqualsAndHashCode.Exclude
    boolean compliant;
}
