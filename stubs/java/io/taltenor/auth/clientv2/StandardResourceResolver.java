// Stand-in for the sign-in service's resource resolver (io.taltenor.auth), which is not rebuilt:
// nothing in the service asks it anything, so it only takes what the configuration hands it.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.domain.Domain;

public class StandardResourceResolver {

    public StandardResourceResolver(AuthClientV2 authClient, Domain defaultDomain, int pathCacheTtlSeconds,
                                    int resourceActionCacheTtlSeconds) {
    }
}
