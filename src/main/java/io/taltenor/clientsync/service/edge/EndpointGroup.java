package io.taltenor.clientsync.service.edge;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Endpoint group of an edge network; a synced group carries the sync id and the directory group id
 * as syncResourceId.
 */
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "networkId", "syncId", "syncResourceId", "name", "source"})))
public class EndpointGroup {
    UUID id;
    UUID networkId;
    UUID syncId;
    // The directory group id, for example a group DN. The tests find a sync's endpoint groups by
    // this value.
    String syncResourceId;
    String name;
    String source;
}
