// Stand-in for the platform's resource change message (io.taltenor.messaging): which resource
// changed, how, and its versions before and after.
package io.taltenor.messaging.resource.change;

import java.util.UUID;

public class ResourceChangeMessage {

    public enum ChangeType {
        CREATED, UPDATED, DELETED
    }

    private String resourceType;
    private UUID resourceId;
    private ChangeType changeType;
    private Object fromVersion;
    private Object toVersion;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public UUID getResourceId() {
        return resourceId;
    }

    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public Object getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(Object fromVersion) {
        this.fromVersion = fromVersion;
    }

    public Object getToVersion() {
        return toVersion;
    }

    public void setToVersion(Object toVersion) {
        this.toVersion = toVersion;
    }
}
