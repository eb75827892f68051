// Stand-in for the OpenZiti LDAP connection settings: the service to dial and the bind account.
package org.openziti.ldap;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class ZitiLdapConnectionConfig {
    String service;
    String bindDn;
    String bindPass;

    public static class Builder {
        public Builder() {
        }
    }
}
