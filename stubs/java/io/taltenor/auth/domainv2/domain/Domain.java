// Stand-in for the sign-in service's domain (io.taltenor.auth).
package io.taltenor.auth.domainv2.domain;

import java.util.UUID;

public class Domain {
    private final UUID id;
    private final String name;

    public Domain(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
