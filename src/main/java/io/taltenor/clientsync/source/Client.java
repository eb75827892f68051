package io.taltenor.clientsync.source;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * A user or device read from a directory; it becomes one endpoint on the network. Used as a map
 * key, so equality covers every field.
 */
@Builder(toBuilder = true)
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "email", "location", "isCompliant"})))
public class Client {
    private String id;
    private String name;
    private String email;
    private String location;
    // Part of equality as well, so a client whose compliance alone changed is a different map key.
    private boolean isCompliant;
}
