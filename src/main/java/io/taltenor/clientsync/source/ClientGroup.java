/*
 * Mutable group record holding an id, a name, its member clients and a sync flag; Lombok adds
 * accessors, equality over every field and a copying builder.
 */
package io.taltenor.clientsync.source;

import java.beans.ConstructorProperties;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"id", "name", "clients", "configuredToSync"}))
public class ClientGroup {
    private String id;
    private String name;

    // The builder fills in a new empty HashSet when clients is not set; the all-args constructor
    // keeps whatever it is given, null included.
    @Builder.Default
    private Set<Client> clients = new HashSet<>();

    private boolean configuredToSync;
}
