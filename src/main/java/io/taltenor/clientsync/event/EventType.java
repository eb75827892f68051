/*
 * Event kinds; its single constant serializes to "log" through @JsonValue.
 */
package io.taltenor.clientsync.event;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum EventType {
    LOG("log");

    @JsonValue
    @Getter
    private String value;
}
