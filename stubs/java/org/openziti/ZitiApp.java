// Stand-in for the OpenZiti SDK's entry point: no OpenZiti network can be had here. An enrolment
// token is a JWT whose payload carries "em":"ott" and a "jti"; enrolling it once gives an identity,
// and a token that is malformed or already used is refused.
package org.openziti;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ZitiApp {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Set<String> usedTokens = ConcurrentHashMap.newKeySet();

    private final JsonNode identity;

    private ZitiApp(JsonNode identity) {
        this.identity = identity;
    }

    public static String enroll(InputStream tokenStream) throws IOException {
        String token = new String(tokenStream.readAllBytes(), StandardCharsets.UTF_8).trim();
        String[] parts = token.split("\\.");
        JsonNode claims = null;
        try {
            // Only the payload is decoded here and the signature is never checked, with no
            // controller contacted, whereas OpenZiti enrolment sends the token to the controller,
            // which issues the identity's certificate.
            claims = parts.length >= 2 ? objectMapper.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
        } catch (IllegalArgumentException | IOException e) {
            claims = null;
        }
        if (claims == null || !"ott".equals(claims.path("em").asText()) || claims.path("jti").asText().isEmpty()
                || !usedTokens.add(claims.path("jti").asText())) {
            throw new IllegalArgumentException("The supplied token is not valid");
        }
        return objectMapper.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("enrolledWith", claims.path("jti").asText())
                .toString();
    }

    public ZitiContext getContext() {
        return new ZitiContext(identity.path("id").asText());
    }

    public static class CredentialBuilder {
        private String key;

        public CredentialBuilder fromKey(String key) {
            this.key = key;
            return this;
        }

        public ZitiApp build() {
            try {
                JsonNode identity = objectMapper.readTree(key);
                if (identity == null || identity.path("id").asText().isEmpty()) {
                    throw new IllegalArgumentException("Not a Ziti identity");
                }
                return new ZitiApp(identity);
            } catch (IOException e) {
                throw new IllegalArgumentException("Not a Ziti identity", e);
            }
        }
    }
}
