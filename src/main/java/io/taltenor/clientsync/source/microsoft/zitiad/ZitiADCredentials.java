/*
 * Immutable holder for base DN, user DN, password and identity strings, with Lombok-generated
 * getters and builder.
 */
package io.taltenor.clientsync.source.microsoft.zitiad;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"baseDn", "userDn", "password", "identity"})))
public class ZitiADCredentials {
    private final String baseDn;

    private final String userDn;

    private final String password;

    private final String identity;
}
