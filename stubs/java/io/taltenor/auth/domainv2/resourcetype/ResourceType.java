// Stand-in for the sign-in service's resource type (io.taltenor.auth).
package io.taltenor.auth.domainv2.resourcetype;

import java.util.UUID;

import lombok.Value;

@Value
public class ResourceType {
    UUID id;
    String name;
    UUID domainId;
}
