/*
 * Mutable edge network record with a builder; the ConstructorProperties names must follow field
 * order, and the Integer status can be null.
 */
package io.taltenor.clientsync.service.edge;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "organizationId", "productVersion", "status"})))
public class EdgeNetwork {
    private UUID id;
    private UUID organizationId;
    private String productVersion;
    private Integer status;
}
