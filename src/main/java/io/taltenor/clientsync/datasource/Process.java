/*
 * Mutable record of one sync run for an identity, with start and end instants and a success flag,
 * all settable through the Lombok-generated accessors.
 */
package io.taltenor.clientsync.datasource;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "syncId", "identityId", "startDt", "endDt", "success"})))
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Process {

    // Equality and hash code rest on id alone, so runs sharing an id compare equal whatever their
    // times or outcome.
    @EqualsAndHashCode.Include
    private UUID id;
    private UUID syncId;
    private UUID identityId;
    private Instant startDt;
    private Instant endDt;
    private boolean success;

}
