// Stand-in for the OpenZiti LDAP connection settings: the service to dial and the bind account.
package org.openziti.ldap;

public class ZitiLdapConnectionConfig {
    private final String service;
    private final String bindDn;
    private final String bindPass;

    private ZitiLdapConnectionConfig(String service, String bindDn, String bindPass) {
        this.service = service;
        this.bindDn = bindDn;
        this.bindPass = bindPass;
    }

    public String getService() {
        return service;
    }

    public String getBindDn() {
        return bindDn;
    }

    public String getBindPass() {
        return bindPass;
    }

    public static class Builder {
        private String service;
        private String bindDn;
        private String bindPass;

        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public Builder bindDn(String bindDn) {
            this.bindDn = bindDn;
            return this;
        }

        public Builder bindPass(String bindPass) {
            this.bindPass = bindPass;
            return this;
        }

        public ZitiLdapConnectionConfig build() {
            return new ZitiLdapConnectionConfig(service, bindDn, bindPass);
        }
    }
}
