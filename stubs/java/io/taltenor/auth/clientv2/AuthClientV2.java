// Stand-in for the sign-in service's client (io.taltenor.auth), which is not rebuilt: domains and
// resource types are resolved by name to ids derived from that name, with no remote call.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.RestServiceClient;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

public class AuthClientV2 implements AuthEntityResolver {

    public AuthClientV2(RestServiceClient restServiceClient, InterServiceTokenProvider tokenProvider, String authServiceUrl) {
    }

    @Override
    public Optional<Domain> getDomain(String name) {
        return Optional.of(new Domain(idOf(name), name));
    }

    @Override
    public Optional<ResourceType> getResourceType(String name, UUID domainId) {
        return Optional.of(new ResourceType(idOf(domainId + "/" + name), name, domainId));
    }

    private static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
