// Stand-in for the sign-in service's inter-service token provider (io.taltenor.auth), which is not
// rebuilt: it adds an unsigned bearer token for the audience, issued in the service's own name,
// without asking any sign-in service.
package io.taltenor.auth.client.midleware;

import io.taltenor.common.util.RestServiceClient;

import java.util.function.Consumer;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.springframework.http.HttpHeaders;

public class InterServiceTokenProvider {
    private final String clientId;
    private final Auth0JwtValidator validator;

    public InterServiceTokenProvider(String clientId, String clientSecret, RestServiceClient restServiceClient,
                                     Auth0JwtValidator validator, String authServiceUrl) {
        this.clientId = clientId;
        this.validator = validator;
    }

    public Consumer<HttpHeaders> withRetry(String audience) {
        return headers -> headers.setBearerAuth(token(audience));
    }

    private String token(String audience) {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(validator.getIssuer());
        claims.setSubject(clientId);
        claims.setAudience(audience);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(60);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.NONE);
        jws.setAlgorithmConstraints(org.jose4j.jwa.AlgorithmConstraints.NO_CONSTRAINTS);
        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException(e);
        }
    }
}
