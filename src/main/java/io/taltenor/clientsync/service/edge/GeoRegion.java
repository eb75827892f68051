package io.taltenor.clientsync.service.edge;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Geographic region of the edge service in which endpoints are created.
 */
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name"})))
public class GeoRegion {
    // @Value makes equality and hashCode cover both id and name.
    UUID id;
    String name;
}
