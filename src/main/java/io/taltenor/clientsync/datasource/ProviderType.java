/*
 * Enumerates provider kinds, each carrying a readable full name, and resolves a raw string to a
 * constant.
 */
package io.taltenor.clientsync.datasource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum ProviderType {
    AD("Active Directory"),
    ZITI_AD("Active Directory Service In Ziti Network"),
    INTUNE_AAD("Intune Azure Active Directory"),
    AAD("Azure Active Directory"),
    SCIM("SCIM");

    /**
     * Compares the input with each constant's name(), ignoring case, and not with fullName:
     * "ziti_ad" gives ZITI_AD, while "Active Directory" or null gives null.
     */
    public static ProviderType fromString(String type) {
        log.debug("type passed in:{}", type);
        if (type == null) {
            return null;
        }
        for (ProviderType t : ProviderType.values()) {
            log.debug("checking value:{}", t);
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Every constant shares this body, so it returns false for all five.
     */
    public boolean requiresConnection() {
        return false;
    }

    @Getter
    private String fullName;

    ProviderType(String type) {
        this.fullName = type;
    }
}
