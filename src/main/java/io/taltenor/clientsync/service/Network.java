/*
 * Plain data holder for a network as NetworkService returns it. It is built with the builder or
 * bound by Jackson through the all-args constructor, whose @ConstructorProperties names match the
 * fields in order. Unknown JSON properties are skipped.
 */
package io.taltenor.clientsync.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.taltenor.clientsync.datasource.NetworkType;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "networkGroupId", "productVersion", "type", "status", "deleted"})))
@JsonIgnoreProperties(ignoreUnknown = true)
public class Network {

    private UUID id;
    private UUID networkGroupId;
    private String productVersion;
    private NetworkType type;
    private String status;
    private boolean deleted;
}
