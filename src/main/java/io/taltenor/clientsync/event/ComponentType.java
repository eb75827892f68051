/*
 * Identifies the component that raised an event; @JsonValue makes Jackson write the lowercase
 * string.
 */
package io.taltenor.clientsync.event;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ComponentType {
    CLIENTSYNC("clientsync");

    @JsonValue
    @Getter
    private String value;
}
