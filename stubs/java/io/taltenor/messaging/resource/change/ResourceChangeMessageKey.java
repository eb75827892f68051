// Stand-in for the platform's routing keys of resource change messages (io.taltenor.messaging):
// "resource-change.<resourceType>.<changeType>", with "*" for a part a binding leaves open.
package io.taltenor.messaging.resource.change;

public final class ResourceChangeMessageKey {
    private String resourceType = "*";
    private String changeType = "*";

    private ResourceChangeMessageKey() {
    }

    public static ResourceChangeMessageKey has() {
        return new ResourceChangeMessageKey();
    }

    public ResourceChangeMessageKey changeType(ResourceChangeMessage.ChangeType changeType) {
        this.changeType = changeType.name();
        return this;
    }

    public ResourceChangeMessageKey resourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public static String bindingKey(ResourceChangeMessageKey key) {
        return "resource-change." + key.resourceType + "." + key.changeType;
    }
}
