// Stand-in for the sign-in service's token validator (io.taltenor.auth), which is not rebuilt: it
// only names the issuer and audience that inter-service tokens carry.
package io.taltenor.auth.client.midleware;

public class Auth0JwtValidator {
    private final String issuer;
    private final String audience;
    private final boolean requireExpiry;

    public Auth0JwtValidator(String issuer, String audience, boolean requireExpiry) {
        this.issuer = issuer;
        this.audience = audience;
        this.requireExpiry = requireExpiry;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getAudience() {
        return audience;
    }

    public boolean isRequireExpiry() {
        return requireExpiry;
    }
}
