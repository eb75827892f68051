// Stand-in for the sign-in service's resource path (io.taltenor.auth): a resource and its
// ancestors, leaf first.
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceIdPath {
    private final List<String> elements;

    private ResourceIdPath(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    public static Builder to(ResourceType type, UUID id) {
        return new Builder().withParent(type, id);
    }

    @Override
    public String toString() {
        return String.join("/", elements);
    }

    public static class Builder {
        private final List<String> elements = new ArrayList<>();

        public Builder withParent(ResourceType type, UUID id) {
            elements.add(type.getName() + ":" + id);
            return this;
        }

        public ResourceIdPath build() {
            return new ResourceIdPath(elements);
        }
    }
}
