// Stand-in for the sign-in service's token validator (io.taltenor.auth), which is not rebuilt: it
// only names the issuer and audience that inter-service tokens carry.
package io.taltenor.auth.client.midleware;

import lombok.Value;

@Value
public class Auth0JwtValidator {
    String issuer;
    String audience;
    boolean requireExpiry;
}
