/*
 * Endpoint as read from the core; every field is fixed at construction except compliant, which
 * callers can still set after fetching.
 */
package io.taltenor.clientsync.service.core;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * The listed names pair with constructor arguments by position, so they must follow the field
 * order.
 */
@AllArgsConstructor(onConstructor= @__(@ConstructorProperties({"id","name","networkId", "syncId", "syncResourceId", "attributes", "jwtExpiresAt", "compliant"})))
@Value
public class CoreEndpoint {

    UUID id;

    String name;

    UUID networkId;

    UUID syncId;

    String syncResourceId;

    Set<String> attributes;

    Instant jwtExpiresAt;

    @NonFinal
    @Setter
    boolean compliant;

}
