/*
 * Lists the event severity levels; Jackson writes each one as its capitalized string, for example
 * "Warning".
 */
package io.taltenor.clientsync.event;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum EventSeverity {
    ERROR("Error"),
    WARNING("Warning"),
    INFO("Info"),
    DEBUG("Debug");

    @JsonValue
    @Getter
    String value;
}
