// Stand-in for the sign-in service's resource type (io.taltenor.auth).
package io.taltenor.auth.domainv2.resourcetype;

import java.util.UUID;

public class ResourceType {
    private final UUID id;
    private final String name;
    private final UUID domainId;

    public ResourceType(UUID id, String name, UUID domainId) {
        this.id = id;
        this.name = name;
        this.domainId = domainId;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getDomainId() {
        return domainId;
    }
}
