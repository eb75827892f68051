/*
 * Base of the integration tests: boots the whole service on a random port with the development
 * profile and points it at servers in STAND_INS, started once per JVM on fixed local ports (18181
 * core, 18182 edge, 18183 secrets, 11389 LDAP). Helpers wrap the service's HTTP API with a bearer
 * token, create networks directly on the core or edge server, build sync and configuration bodies,
 * edit the directory server, and read server state under each server's monitor. The properties
 * lower the delete limit to 2 and stretch the schedule rate to one hour.
 */
package io.taltenor.clientsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import io.taltenor.clientsync.event.EventService;
import io.taltenor.standin.DirectoryStandIn;
import io.taltenor.standin.StandIns;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the service as it is started on this machine (development profile, MariaDB, Redis and
 * RabbitMQ here) against the stand-ins of stubs/, started once in this JVM on their own ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "io.taltenor.core.serviceUrl=http://127.0.0.1:18181",
        "io.taltenor.edge.serviceUrl=http://127.0.0.1:18182",
        "io.taltenor.clientsync.schedule.rate=3600000",
        "clientsync.sync.delete.max=2"
})
@ActiveProfiles("development")
public abstract class StandInTestBase {
    protected static final ObjectMapper JSON = new ObjectMapper();
    // Static, so the servers start and the system properties are set once, on first use of this
    // class, and every subclass shares them.
    protected static final StandIns STAND_INS = startStandIns();
    // Three dot-separated base64url parts in JWT form: a header with alg none, a payload naming
    // subject tester and audience io.taltenor.clientsync, and an empty last part after the final
    // dot.
    protected static final String TOKEN = token("{\"alg\":\"none\"}") + "." + token("{\"sub\":\"tester\",\"aud\":\"io.taltenor.clientsync\"}") + ".";
    protected static final String BIND_DN = "cn=sync-reader,ou=users," + DirectoryStandIn.BASE_DN;

    @Autowired
    protected TestRestTemplate rest;

    // A spy over the real bean: events are still published, and tests can verify them.
    @SpyBean
    protected EventService eventService;

    // The properties point the AWS client at the local secrets port and map the ad-ldap service to
    // the local LDAP port, matching the ports passed to start; a failed start is rethrown
    // unchecked, so loading this class fails.
    private static StandIns startStandIns() {
        System.setProperty("aws.accessKeyId", "stand-in");
        System.setProperty("aws.secretKey", "stand-in");
        System.setProperty("aws.secretsmanager.endpoint", "http://127.0.0.1:18183");
        System.setProperty("ziti.services", "ad-ldap=127.0.0.1:11389");
        try {
            return new StandIns().start(18181, 18182, 18183, 11389);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Base64url without padding over the UTF-8 bytes, the encoding of each JWT part.
    protected static String token(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    // Same form as TOKEN, with em ott and a random jti so no two tokens are equal.
    protected static String enrolmentToken() {
        return token("{\"alg\":\"none\"}") + "." + token("{\"em\":\"ott\",\"jti\":\"" + UUID.randomUUID() + "\"}") + ".";
    }

    // TestRestTemplate returns error responses instead of throwing, so tests can assert 4xx status
    // codes and read the error body.
    protected ResponseEntity<JsonNode> call(HttpMethod method, String path, Object body, String accept) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(TOKEN);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.ACCEPT, accept);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    // Defaults the Accept header to application/json, which gives plain lists instead of HAL.
    protected ResponseEntity<JsonNode> call(HttpMethod method, String path, Object body) {
        return call(method, path, body, MediaType.APPLICATION_JSON_VALUE);
    }

    // Creates the network straight on the core server, not through the service, and returns the id
    // it assigns.
    protected UUID coreNetwork() {
        return UUID.fromString(rest.postForObject("http://127.0.0.1:18181/core/v2/networks", Map.of(), JsonNode.class)
                .get("id").asText());
    }

    protected UUID edgeNetwork() {
        return UUID.fromString(rest.postForObject("http://127.0.0.1:18182/networks", Map.of(), JsonNode.class)
                .get("id").asText());
    }

    // An AD sync on plain LDAP at the local port; only the password varies, and the tests treat
    // sync-secret as the one the directory accepts.
    protected static Map<String, Object> adBody(String password) {
        return Map.of("provider", "AD", "host", "127.0.0.1", "port", 11389, "useSecure", false,
                "accountDN", BIND_DN, "password", password, "baseDN", DirectoryStandIn.BASE_DN);
    }

    protected UUID createSync(UUID networkId, Map<String, Object> body) {
        ResponseEntity<JsonNode> created = call(HttpMethod.POST, "/networks/" + networkId + "/clientsyncs", body);
        assertEquals(201, created.getStatusCodeValue(), String.valueOf(created.getBody()));
        return UUID.fromString(created.getBody().get("syncId").asText());
    }

    // Map.of is immutable, so callers copy it before changing keys; syncFrequency 6 is in hours,
    // and reissue of expired endpoints is always on.
    protected static Map<String, Object> configuration(List<String> groupIds, boolean emailEndUsers,
                                                       boolean deleteAutomatically) {
        return Map.of("groupIds", groupIds, "nameField", "displayName", "syncTime", "00:00",
                "syncFrequency", 6, "adminEmail", "admin@example.com", "emailEndUsers", emailEndUsers,
                "deleteEndpointAutomatically", deleteAutomatically, "reissueExpiredEndpointsAutomatically", true);
    }

    protected void configure(UUID networkId, UUID syncId, Map<String, Object> configuration) {
        ResponseEntity<JsonNode> created = call(HttpMethod.POST,
                "/networks/" + networkId + "/clientsyncs/" + syncId + "/configurations", configuration);
        // Expects 201, so it fits only the first configuration of a sync; a second create gives
        // 303.
        assertEquals(201, created.getStatusCodeValue(), String.valueOf(created.getBody()));
    }

    /** Runs the sync now (forced past the lock of an earlier run) and waits for its process to end. */
    protected void runAndWait(UUID networkId, UUID syncId) {
        // Counting first lets the wait below detect the new process, whatever earlier ones exist.
        int before = processes(networkId, syncId).size();
        assertEquals(202, call(HttpMethod.POST, "/networks/" + networkId + "/clientsyncs/" + syncId + "/run/force", null)
                .getStatusCodeValue());
        await(() -> processes(networkId, syncId).size() > before);
    }

    protected JsonNode processes(UUID networkId, UUID syncId) {
        return call(HttpMethod.GET, "/networks/" + networkId + "/clientsyncs/" + syncId + "/processes?week=1", null).getBody();
    }

    // Polls every 200 ms and fails after 30 seconds; an interrupt restores the flag and the loop
    // goes on.
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 30 seconds");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Copies the matching nodes into a new list under the STAND_INS.core monitor; the nodes
    // themselves stay shared with the server.
    protected static List<ObjectNode> coreEndpoints(UUID syncId) {
        synchronized (STAND_INS.core) {
            return STAND_INS.core.endpoints.values().stream()
                    .filter(endpoint -> endpoint.get("syncId").asText().equals(syncId.toString()))
                    .collect(Collectors.toList());
        }
    }

    // Looks up by directory DN, held in syncResourceId, and gives null when the sync has no
    // endpoint for it.
    protected static ObjectNode coreEndpoint(UUID syncId, String syncResourceId) {
        return coreEndpoints(syncId).stream()
                .filter(endpoint -> endpoint.get("syncResourceId").asText().equals(syncResourceId))
                .findFirst().orElse(null);
    }

    protected static List<String> attributes(ObjectNode endpoint) {
        List<String> attributes = new ArrayList<>();
        endpoint.get("attributes").forEach(attribute -> attributes.add(attribute.asText()));
        // Natural order, so assertions don't depend on the order the server stored them in.
        attributes.sort(null);
        return attributes;
    }

    /** Adds a user to the directory stand-in and returns its DN. */
    protected static String addUser(String cn, String displayName, String mail) throws Exception {
        String dn = "cn=" + cn + ",ou=users," + DirectoryStandIn.BASE_DN;
        // person and its subclasses need cn and sn in standard LDAP schema, so sn repeats cn;
        // displayName is the field the configuration uses for names.
        List<Attribute> attributes = new ArrayList<>(List.of(new Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                new Attribute("cn", cn), new Attribute("sn", cn), new Attribute("displayName", displayName)));
        // A null mail leaves the entry without one.
        if (mail != null) {
            attributes.add(new Attribute("mail", mail));
        }
        STAND_INS.directory.server.add(dn, attributes);
        return dn;
    }

    /** Adds a group with the given members to the directory stand-in and returns its DN. */
    protected static String addGroup(String name, String... memberDns) throws Exception {
        String dn = "cn=" + name + ",ou=groups," + DirectoryStandIn.BASE_DN;
        List<Attribute> attributes = new ArrayList<>(List.of(new Attribute("objectClass", "top", "group"),
                new Attribute("cn", name), new Attribute("name", name)));
        // A group with no members gets no member attribute at all.
        if (memberDns.length > 0) {
            attributes.add(new Attribute("member", memberDns));
        }
        STAND_INS.directory.server.add(dn, attributes);
        return dn;
    }

    // Applies one modification of the given type, e.g. DELETE of one member value, to the entry at
    // dn.
    protected static void modify(String dn, ModificationType type, String attribute, String... values) throws Exception {
        STAND_INS.directory.server.modify(dn, new Modification(type, attribute, values));
    }

    // Prefix, a space and the first eight characters of a random UUID, keeping names and DNs apart
    // across tests that share the directory.
    protected static String unique(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }
}
