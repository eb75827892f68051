/*
 * Immutable application ID, secret key and tenant ID, built via Lombok's builder or constructor
 * and read through getters.
 */
package io.taltenor.clientsync.source.microsoft.azure;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class AADCredentials {

    private final String applicationId;
    private final String secretKey;
    private final String tenantId;

}
