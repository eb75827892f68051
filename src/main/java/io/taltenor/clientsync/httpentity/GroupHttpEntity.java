package io.taltenor.clientsync.httpentity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One directory group as listed to the caller, flagged selected when the sync configuration names
 * it.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "selected"})))
public class GroupHttpEntity {
    private String id;
    private String name;
    // True when this id is among the configured groupIds; before any configuration exists, the
    // group listing answers 400.
    private boolean selected;
}
