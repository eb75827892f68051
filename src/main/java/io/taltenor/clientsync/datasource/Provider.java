package io.taltenor.clientsync.datasource;

import java.beans.ConstructorProperties;
import java.sql.Timestamp;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * Row of table Provider: one row per provider type, created on first use. Equality uses only id.
 */
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "createdAt"})))
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Provider {
    // Only id takes part in equals and hashCode, so two rows with the same id are equal even when
    // name or createdAt differ.
    @EqualsAndHashCode.Include
    UUID id;
    ProviderType name;
    Timestamp createdAt;
}
