/*
 * Immutable base DN, user DN and password triple, built through a Lombok builder or constructor
 * and read through getters.
 */
package io.taltenor.clientsync.source.microsoft.ad;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"baseDn", "userDn", "password"}))
public class ADCredentials {
    private final String baseDn;
    private final String userDn;
    private final String password;
}
