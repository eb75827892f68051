/*
 * Drives the service over HTTP for CORE networks with an Active Directory sync, using the helpers
 * of StandInTestBase. Each test creates its own network on the core server and, where it needs
 * directory data, users and groups with unique names, so tests share the servers in STAND_INS
 * without seeing each other's data. A test creates a sync, configures its groups, starts runs and
 * then reads the endpoints and emails that the core server holds in STAND_INS.core. Runs finish in
 * the background, so results are checked only after a new process shows up, through await or
 * runAndWait.
 */
package io.taltenor.clientsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.ldap.sdk.ModificationType;

import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventSeverity;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

/** The jobs of a CORE network with an Active Directory sync, through the HTTP API. */
class CoreSyncTest extends StandInTestBase {

    @Test
    void createListReadAndEditAnAdSync() {
        // A fresh network, so the list below holds exactly the one sync created here and index 0
        // is that sync.
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        String path = "/networks/" + networkId + "/clientsyncs";

        // With an Accept of application/json the list comes back as a bare JSON array; the HAL
        // request below wraps the same items under _embedded.syncs.
        JsonNode plain = call(HttpMethod.GET, path, null).getBody();
        assertTrue(plain.isArray(), "plain list is a bare array: " + plain);
        assertEquals(syncId.toString(), plain.get(0).get("syncId").asText());
        JsonNode hal = call(HttpMethod.GET, path, null, "application/hal+json").getBody();
        assertEquals(syncId.toString(), hal.at("/_embedded/syncs/0/syncId").asText());

        JsonNode read = call(HttpMethod.GET, path + "/" + syncId, null).getBody();
        assertTrue(read.get("successful").asBoolean());
        assertEquals(BIND_DN, read.get("accountDN").asText());

        // An edit is checked against the directory again: the right password gives 202 Accepted,
        // and a password the directory refuses gives 400.
        assertEquals(202, call(HttpMethod.PUT, path + "/" + syncId, adBody("sync-secret")).getStatusCodeValue());
        ResponseEntity<JsonNode> refused = call(HttpMethod.PUT, path + "/" + syncId, adBody("wrong"));
        assertEquals(400, refused.getStatusCodeValue());
    }

    @Test
    void badCreatesAreRefused() {
        UUID networkId = coreNetwork();
        String path = "/networks/" + networkId + "/clientsyncs";
        // A create whose bind fails is refused with 400, with the message as the first entry of
        // errors.
        ResponseEntity<JsonNode> refusedBind = call(HttpMethod.POST, path, adBody("wrong"));
        assertEquals(400, refusedBind.getStatusCodeValue());
        assertEquals("Unable to validate connection", refusedBind.getBody().at("/errors/0").asText());

        // Map.of gives an immutable map, so the body is copied before the provider key is removed.
        Map<String, Object> noProvider = new HashMap<>(adBody("sync-secret"));
        noProvider.remove("provider");
        assertEquals(400, call(HttpMethod.POST, path, noProvider).getStatusCodeValue());
        // Neither refused create may leave a sync behind.
        assertEquals(0, call(HttpMethod.GET, path, null).getBody().size());
    }

    @Test
    void everyCallNeedsATokenAndAKnownNetwork() {
        UUID networkId = coreNetwork();
        // getForEntity sends no bearer token, which gives 403; a valid token for a network id the
        // core server never issued also gives 403, with the code repeated in status.code of the
        // body.
        assertEquals(403, rest.getForEntity("/networks/" + networkId + "/clientsyncs", JsonNode.class).getStatusCodeValue());
        ResponseEntity<JsonNode> unknown = call(HttpMethod.GET, "/networks/" + UUID.randomUUID() + "/clientsyncs", null);
        assertEquals(403, unknown.getStatusCodeValue());
        assertEquals(403, unknown.getBody().at("/status/code").asInt());
    }

    @Test
    void configurationFollowsTheFrequencyRule() {
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        String path = "/networks/" + networkId + "/clientsyncs/" + syncId + "/configurations";
        // Before a configuration exists, reading one gives 403.
        assertEquals(403, call(HttpMethod.GET, path, null).getStatusCodeValue());

        Map<String, Object> body = new HashMap<>(configuration(List.of("g1", "g2"), true, false));
        ResponseEntity<JsonNode> created = call(HttpMethod.POST, path, body);
        assertEquals(201, created.getStatusCodeValue());
        // syncFrequency is in hours and syncFrequencyMinutes follows from it: 6 hours is 6 × 60 =
        // 360 minutes.
        assertEquals(6, created.getBody().get("syncFrequency").asInt());
        assertEquals(360, created.getBody().get("syncFrequencyMinutes").asInt());

        // A second create for the same sync gives 303 and returns the stored configuration, still
        // with g1 first, not the posted one.
        ResponseEntity<JsonNode> again = call(HttpMethod.POST, path, Map.of("groupIds", List.of("other")));
        assertEquals(303, again.getStatusCodeValue());
        assertEquals("g1", again.getBody().at("/groupIds/0").asText());

        // When both fields are sent, the minutes win: 15 minutes gives syncFrequency 0, less than
        // one whole hour, even though the body still says 6.
        body.put("syncFrequencyMinutes", 15);
        ResponseEntity<JsonNode> edited = call(HttpMethod.PUT, path, body);
        assertEquals(202, edited.getStatusCodeValue());
        assertEquals(0, edited.getBody().get("syncFrequency").asInt());
        assertEquals(15, edited.getBody().get("syncFrequencyMinutes").asInt());

        // With both fields zero the stored configuration falls back to once a day, 24 hours or
        // 1440 minutes, and the syncTime posted as 00:00 reads back with seconds.
        body.put("syncFrequencyMinutes", 0);
        body.put("syncFrequency", 0);
        call(HttpMethod.PUT, path, body);
        JsonNode read = call(HttpMethod.GET, path, null).getBody();
        assertEquals(24, read.get("syncFrequency").asInt());
        assertEquals(1440, read.get("syncFrequencyMinutes").asInt());
        assertEquals("00:00:00", read.get("syncTime").asText());
    }

    @Test
    void groupsAreListedAndFlaggedWhenSelected() throws Exception {
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        String path = "/networks/" + networkId + "/clientsyncs/" + syncId;
        String engineering = "cn=Engineering,ou=groups,dc=example,dc=com";

        // Listing groups before the sync has a configuration gives 400.
        assertEquals(400, call(HttpMethod.GET, path + "/groups?size=1000", null).getStatusCodeValue());
        configure(networkId, syncId, configuration(List.of(engineering), true, false));

        // The Engineering and Sales DNs must already be in the directory; Sales must appear in the
        // result unselected, since a missing key gives null and fails the unboxing in assertFalse.
        JsonNode groups = call(HttpMethod.GET, path + "/groups?name=Eng&size=10", null).getBody();
        Map<String, Boolean> selected = new HashMap<>();
        groups.forEach(group -> selected.put(group.get("id").asText(), group.get("selected").asBoolean()));
        assertTrue(selected.get(engineering));
        assertFalse(selected.get("cn=Sales,ou=groups,dc=example,dc=com"));

        // The beta listing, asked for as HAL, reports its total under _embedded.count, which must
        // equal the number of groups in the plain listing above.
        JsonNode beta = call(HttpMethod.GET, path + "/groups?beta=true", null, "application/hal+json").getBody();
        assertEquals(groups.size(), beta.at("/_embedded/count").asInt());

        // Only the configured group comes back, named Engineering rather than by its DN.
        JsonNode chosen = call(HttpMethod.GET, path + "/selected-groups", null).getBody();
        assertEquals(1, chosen.get("groups").size());
        assertEquals("Engineering", chosen.at("/groups/0/name").asText());
    }

    @Test
    void runBringsTheNetworkInLineWithTheDirectory() throws Exception {
        String ann = addUser(unique("ann"), "Ann Lee", "ann@example.com");
        String ben = addUser(unique("ben"), "Ben Ray", "ben@example.com");
        String cy = addUser(unique("cy"), "Cy Dow", "cy@example.com");
        String red = unique("Red");
        String blue = unique("Blue");
        // Ben is in both groups, Ann only in Red and Cy only in Blue.
        String redDn = addGroup(red, ann, ben);
        String blueDn = addGroup(blue, ben, cy);
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        // End-user emails and automatic deletion are both on, so the orphan of the second run is
        // removed.
        configure(networkId, syncId, configuration(List.of(redDn, blueDn), true, true));

        // The plain run endpoint answers 202 before the work is done, so the first process is
        // awaited.
        assertEquals(202, call(HttpMethod.POST, "/networks/" + networkId + "/clientsyncs/" + syncId + "/run", null)
                .getStatusCodeValue());
        await(() -> processes(networkId, syncId).size() == 1);
        assertTrue(processes(networkId, syncId).get(0).get("success").asBoolean());
        // A second plain run right after the first is dropped while the first run's lock holds:
        // after 1.5 seconds there is still one process. Later runs use runAndWait, which forces
        // past the lock.
        call(HttpMethod.POST, "/networks/" + networkId + "/clientsyncs/" + syncId + "/run", null);
        Thread.sleep(1500);
        assertEquals(1, processes(networkId, syncId).size(), "a second run within the lock time does nothing");
        // One endpoint per user, even for Ben in two groups; his attributes are the group names
        // prefixed with #, sorted so #Blue comes before #Red.
        assertEquals(3, coreEndpoints(syncId).size());
        assertEquals(List.of("#" + blue, "#" + red), attributes(coreEndpoint(syncId, ben)));
        assertEquals("Ann Lee", coreEndpoint(syncId, ann).get("name").asText());
        // With emailEndUsers on, the registration email goes to the user's own mail.
        assertThat(emailsTo(coreEndpoint(syncId, ann))).containsExactly("ann@example.com");

        // Rename Ann and empty Blue: Ben keeps only Red, and Cy, now in no selected group, becomes
        // an orphan.
        modify(ann, ModificationType.REPLACE, "displayName", "Ann Moss");
        modify(blueDn, ModificationType.DELETE, "member", ben);
        modify(blueDn, ModificationType.DELETE, "member", cy);
        runAndWait(networkId, syncId);
        assertEquals("Ann Moss", coreEndpoint(syncId, ann).get("name").asText());
        assertEquals(List.of("#" + red), attributes(coreEndpoint(syncId, ben)));
        assertEquals(2, coreEndpoints(syncId).size(), "the endpoint of a client no longer in the directory goes");
        assertEquals(2, processes(networkId, syncId).size());
        // atLeastOnce, since this test has run the sync more than once.
        verify(eventService, atLeastOnce()).publishEvent(argThat((EventRecord event) ->
                syncId.toString().equals(event.getComponentId()) && "Sync Initiated".equals(event.getEventDescription())));

        ResponseEntity<JsonNode> unknown = call(HttpMethod.POST, "/networks/" + networkId + "/clientsyncs/" + UUID.randomUUID() + "/run", null);
        assertEquals(400, unknown.getStatusCodeValue());
    }

    @Test
    void clashingNamesGetASuffixAndEmailsGoToTheAdmin() throws Exception {
        String first = addUser(unique("dee1"), "Dee.Kay!", "dee1@example.com");
        String second = addUser(unique("dee2"), "Dee.Kay?", "dee2@example.com");
        String group = addGroup(unique("Clash"), first, second);
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        configure(networkId, syncId, configuration(List.of(group), false, false));
        runAndWait(networkId, syncId);

        List<String> names = coreEndpoints(syncId).stream().map(endpoint -> endpoint.get("name").asText())
                .sorted().collect(Collectors.toList());
        // Both names come out as Dee.Kay without the ! and ?, so one gets a suffix: cn de matches
        // the first five characters of either DN, cn=de, with the equals sign shown as a space.
        assertEquals(List.of("Dee.Kay", "Dee.Kay cn de"), names, "the second name gets the start of its id");
        // With emailEndUsers off, each endpoint's emails go only to the admin address of the
        // configuration.
        coreEndpoints(syncId).forEach(endpoint -> assertThat(emailsTo(endpoint)).containsExactly("admin@example.com"));
    }

    @Test
    void orphansAreDeletedUpToTheLimitAndExpiredEndpointsReissued() throws Exception {
        String[] users = new String[4];
        for (int i = 0; i < users.length; i++) {
            users[i] = addUser(unique("user" + i), "Member Number " + i, "m" + i + "@example.com");
        }
        String group = addGroup(unique("Limit"), users);
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        configure(networkId, syncId, configuration(List.of(group), true, true));
        runAndWait(networkId, syncId);
        assertEquals(4, coreEndpoints(syncId).size());

        ObjectNode expired = coreEndpoint(syncId, users[0]);
        // The endpoint nodes live in the core server's maps, so the expiry is changed while
        // holding the same STAND_INS.core monitor that the readers in these tests use.
        synchronized (STAND_INS.core) {
            expired.put("jwtExpiresAt", Instant.now().minusSeconds(60).toString());
        }
        // Removing users 1 to 3 leaves three orphans, with users[0] as the only member left.
        for (int i = 1; i < users.length; i++) {
            modify(group, ModificationType.DELETE, "member", users[i]);
        }
        runAndWait(networkId, syncId);

        // With clientsync.sync.delete.max set to 2 in StandInTestBase, the run deletes two of the
        // three orphans: 4 − 2 = 2 endpoints remain, users[0] and one orphan, and an INFO event
        // reports the attempted count of 3.
        assertEquals(2, coreEndpoints(syncId).size(), "three orphans, at most two deleted in one run");
        // users[0] was expired but still a member, so reissueExpiredEndpointsAutomatically gives
        // it an expiry in the future.
        assertTrue(Instant.parse(coreEndpoint(syncId, users[0]).get("jwtExpiresAt").asText()).isAfter(Instant.now()));
        assertEquals(2, emailsTo(expired).size(), "registration, then reissue");
        verify(eventService).publishEvent(argThat((EventRecord event) -> event.getEventSeverity() == EventSeverity.INFO
                && event.getEventDescription().startsWith("Sync attempted to delete 3 endpoints")));
    }

    @Test
    void processesAndDeleteOfASync() throws Exception {
        String eve = addUser(unique("eve"), "Eve Ng", "eve@example.com");
        String group = addGroup(unique("Gone"), eve);
        UUID networkId = coreNetwork();
        UUID syncId = createSync(networkId, adBody("sync-secret"));
        configure(networkId, syncId, configuration(List.of(group), true, false));
        runAndWait(networkId, syncId);

        JsonNode processes = processes(networkId, syncId);
        assertEquals(1, processes.size());
        // endDt is set once the process has finished; the HAL listing of the same processes sits
        // under _embedded.processes.
        assertTrue(processes.get(0).hasNonNull("endDt"));
        JsonNode hal = call(HttpMethod.GET, "/networks/" + networkId + "/clientsyncs/" + syncId + "/processes", null,
                "application/hal+json").getBody();
        assertEquals(1, hal.at("/_embedded/processes").size());
        assertEquals(1, coreEndpoints(syncId).size());

        String path = "/networks/" + networkId + "/clientsyncs/" + syncId;
        // Deleting the sync removes its endpoints on the core server, its secret stored under
        // sync_ plus the sync id, the sync itself and its configuration, whose read then gives
        // 403.
        assertEquals(200, call(HttpMethod.DELETE, path, null).getStatusCodeValue());
        assertEquals(0, coreEndpoints(syncId).size());
        assertFalse(STAND_INS.secrets.secrets.containsKey("sync_" + syncId));
        assertEquals(0, call(HttpMethod.GET, "/networks/" + networkId + "/clientsyncs", null).getBody().size());
        assertEquals(403, call(HttpMethod.GET, path + "/configurations", null).getStatusCodeValue());
    }

    /**
     * Collects the to address of each email the core server recorded for the endpoint's id, in
     * recorded order, holding the STAND_INS.core monitor like every other read of its state here.
     */
    private static List<String> emailsTo(ObjectNode endpoint) {
        synchronized (STAND_INS.core) {
            return STAND_INS.core.emails.stream()
                    .filter(email -> email.get("endpointId").equals(endpoint.get("id").asText()))
                    .map(email -> (String) email.get("to"))
                    .collect(Collectors.toList());
        }
    }
}
