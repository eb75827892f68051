/*
 * Maps text codes to resource types; lookup ignores case, so "NETWORK" finds Network, while an
 * unknown or null code gives an empty Optional.
 */
package io.taltenor.clientsync.utils;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ResourceType {

    Network("network")  ;

    @Getter
    private final String code;

    public static Optional<ResourceType> fromCode(String code) {
        return Arrays.stream(values()).filter(rt -> rt.code.equalsIgnoreCase(code)).findFirst();
    }

}
