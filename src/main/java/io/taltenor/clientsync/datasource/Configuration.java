/*
 * Immutable settings record for one synchronization, linked to it through syncId, holding group
 * selection, scheduling values, notification address and flags that switch automatic actions on or
 * off. Lombok generates the getters and the all-arguments constructor.
 */
package io.taltenor.clientsync.datasource;

import java.beans.ConstructorProperties;
import java.time.LocalTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "syncId", "groupIds", "nameField", "syncTime",
        "syncFrequency", "syncFrequencyMinutes", "adminEmail", "emailEndUsers", "deleteEndpointAutomatically",
        "autoSync", "syncDevices", "reissueExpiredEndpointsAutomatically"})))
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Configuration {
    // Equality and hash code use only id, so two configurations with the same id are equal even
    // when every other setting differs.
    @EqualsAndHashCode.Include
    UUID id;
    UUID syncId;
    String groupIds;
    String nameField;
    LocalTime syncTime;
    int syncFrequency;
    int syncFrequencyMinutes;
    String adminEmail;
    boolean emailEndUsers;
    boolean deleteEndpointAutomatically;
    boolean autoSync;
    boolean syncDevices;
    boolean reissueExpiredEndpointsAutomatically;
}
