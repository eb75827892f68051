/*
 * Immutable Lombok value holding a flag, a string and a UUID.
 */
package io.taltenor.clientsync.service.core;

import java.util.UUID;

import lombok.Value;

@Value
public class EnrollmentMethod {
    boolean ott;
    String updb;
    UUID ottca;
}
