// Stand-in for the platform's resource change message (io.taltenor.messaging): which resource
// changed, how, and its versions before and after.
package io.taltenor.messaging.resource.change;

import java.util.UUID;

import lombok.Data;

@Data
public class ResourceChangeMessage {

    public enum ChangeType {
        CREATED, UPDATED, DELETED
    }

    private String resourceType;
    private UUID resourceId;
    private ChangeType changeType;
    private Object fromVersion;
    private Object toVersion;
}
