/*
 * Runs one ZITI_AD client sync through its whole life over the service's HTTP API: create with an
 * enrolment token as the identity, update, a refused second create, group listing, configure and
 * run, then delete. The steps depend on their order. The first POST uses up the token, so the
 * later PUT and POST show how a used token is handled, and the run relies on the configuration set
 * just before it.
 */
package io.taltenor.clientsync;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A sync that reaches the directory through the OpenZiti network. */
class ZitiAdSyncTest extends StandInTestBase {

    @Test
    void zitiSyncEnrolsItsTokenAndSyncsThroughTheService() throws Exception {
        String ivy = addUser(unique("ivy"), "Ivy Fern", "ivy@example.com");
        String group = addGroup(unique("Ziti"), ivy);
        UUID networkId = coreNetwork();
        String token = enrolmentToken();
        // A mutable copy, since Map.of is immutable and the password is replaced further down.
        Map<String, Object> body = new HashMap<>(Map.of("provider", "ZITI_AD", "identity", token, "serviceName", "ad-ldap",
                "accountDN", BIND_DN, "password", "sync-secret", "baseDN", "dc=example,dc=com"));
        String path = "/networks/" + networkId + "/clientsyncs";

        ResponseEntity<JsonNode> created = call(HttpMethod.POST, path, body);
        assertEquals(201, created.getStatusCodeValue());
        assertFalse(created.getBody().has("identity"), "the identity is masked");
        UUID syncId = UUID.fromString(created.getBody().get("syncId").asText());
        // The stored secret for the sync, kept under the key sync_ plus its id, holds an
        // identity_id.
        assertTrue(STAND_INS.secrets.secrets.get("sync_" + syncId).contains("identity_id"));

        assertEquals(202, call(HttpMethod.PUT, path + "/" + syncId, body).getStatusCodeValue(),
                "a used token keeps the stored identity");
        assertEquals(500, call(HttpMethod.POST, path, body).getStatusCodeValue(),
                "a new sync can't enrol a used token");
        body.put("password", "wrong");
        assertEquals(400, call(HttpMethod.PUT, path + "/" + syncId, body).getStatusCodeValue());

        // Listing the sync's groups is expected to return at least two.
        assertTrue(call(HttpMethod.GET, path + "/" + syncId + "/groups", null).getBody().size() >= 2);
        configure(networkId, syncId, configuration(List.of(group), true, true));
        runAndWait(networkId, syncId);
        assertEquals("Ivy Fern", coreEndpoint(syncId, ivy).get("name").asText());

        assertEquals(200, call(HttpMethod.DELETE, path + "/" + syncId, null).getStatusCodeValue());
        assertEquals(0, coreEndpoints(syncId).size());
    }
}
