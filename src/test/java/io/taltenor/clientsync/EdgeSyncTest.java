/*
 * Drives a sync on an EDGE network and checks the edge server's state in STAND_INS.edge: one
 * endpoint per directory client, one endpoint group per selected directory group, keyed by the
 * group DN in syncResourceId, and the members of each group. The helpers below read that state
 * under the STAND_INS.edge monitor and map member endpoints back to user DNs, so assertions
 * compare sets of DNs.
 */
package io.taltenor.clientsync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A run and a delete on an EDGE network with an Active Directory sync. */
class EdgeSyncTest extends StandInTestBase {

    @Test
    void runKeepsEndpointGroupsAndMembersInStep() throws Exception {
        String una = addUser(unique("una"), "Una Park", "una@example.com");
        String fox = addUser(unique("fox"), "Fox Hill", "fox@example.com");
        String val = addUser(unique("val"), "Val Cole", "val@example.com");
        // Fox is in both groups, so both endpoint groups must hold the same single endpoint for
        // Fox.
        String north = addGroup(unique("North"), una, fox);
        String south = addGroup(unique("South"), fox, val);
        UUID networkId = edgeNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        // A mutable copy, as the group list is changed later; end-user emails are off, so every
        // registration email goes to the admin address, at least one per endpoint.
        Map<String, Object> configuration = new HashMap<>(configuration(List.of(north, south), false, true));
        configure(networkId, syncId, configuration);
        runAndWait(networkId, syncId);

        assertEquals(3, edgeEndpoints(syncId).size(), "one endpoint per client, even one in two groups");
        assertEquals(Set.of(una, fox), members(syncId, north));
        assertEquals(Set.of(fox, val), members(syncId, south));
        synchronized (STAND_INS.edge) {
            assertTrue(STAND_INS.edge.emails.stream().filter(email -> email.get("to").equals("admin@example.com")).count() >= 3);
        }

        // Removing Fox from South changes only South's members; North stays as it was.
        modify(south, ModificationType.DELETE, "member", fox);
        runAndWait(networkId, syncId);
        assertEquals(Set.of(val), members(syncId, south));
        assertEquals(Set.of(una, fox), members(syncId, north));

        // Deselecting South removes its endpoint group and, with automatic deletion on, the
        // endpoint of Val, whose only group it was.
        configuration.put("groupIds", List.of(north));
        call(HttpMethod.PUT, "/networks/" + networkId + "/clientsyncs/" + syncId + "/configurations", configuration);
        runAndWait(networkId, syncId);
        assertEquals(Set.of(north), groupsBySyncResourceId(syncId).keySet(), "the group no longer selected goes");
        assertEquals(2, edgeEndpoints(syncId).size(), "and the endpoint of its only client");

        assertEquals(200, call(HttpMethod.DELETE, "/networks/" + networkId + "/clientsyncs/" + syncId, null).getStatusCodeValue());
        assertEquals(0, edgeEndpoints(syncId).size());
        assertEquals(0, groupsBySyncResourceId(syncId).size());
    }

    private static List<ObjectNode> edgeEndpoints(UUID syncId) {
        synchronized (STAND_INS.edge) {
            return STAND_INS.edge.endpoints.values().stream()
                    .filter(endpoint -> endpoint.get("syncId").asText().equals(syncId.toString()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Collectors.toMap throws on a duplicate key, so two endpoint groups made for the same
     * directory group would fail any test using this.
     */
    private static Map<String, ObjectNode> groupsBySyncResourceId(UUID syncId) {
        synchronized (STAND_INS.edge) {
            return STAND_INS.edge.groups.values().stream()
                    .filter(group -> group.get("syncId").asText().equals(syncId.toString()))
                    .collect(Collectors.toMap(group -> group.get("syncResourceId").asText(), group -> group));
        }
    }

    /** The directory DNs of the endpoints in the endpoint group made for a directory group. */
    private static Set<String> members(UUID syncId, String groupDn) {
        // Gives null when no endpoint group exists for the DN, and the call on it then throws.
        // Each member id is looked up among the endpoints and turned back into its directory DN.
        ObjectNode group = groupsBySyncResourceId(syncId).get(groupDn);
        synchronized (STAND_INS.edge) {
            return STAND_INS.edge.members.get(UUID.fromString(group.get("id").asText())).stream()
                    .map(id -> STAND_INS.edge.endpoints.get(id).get("syncResourceId").asText())
                    .collect(Collectors.toSet());
        }
    }
}
