/*
 * Mutable core network record, made either through the builder or the all-args constructor.
 */
package io.taltenor.clientsync.service.core;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(onConstructor= @__(@ConstructorProperties({"id","networkGroupId","productVersion", "status", "deletedAt"})))
public class CoreNetwork {

    private UUID id;

    private UUID networkGroupId;

    private String productVersion;

    private String status;

    private Date deletedAt;

}
