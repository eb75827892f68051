// Stand-in for the sign-in service's resource resolver (io.taltenor.auth), which is not rebuilt: it
// keeps what it is given.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.domain.Domain;

public class StandardResourceResolver {
    private final AuthClientV2 authClient;
    private final Domain defaultDomain;

    public StandardResourceResolver(AuthClientV2 authClient, Domain defaultDomain, int pathCacheTtlSeconds,
                                    int resourceActionCacheTtlSeconds) {
        this.authClient = authClient;
        this.defaultDomain = defaultDomain;
    }
}
