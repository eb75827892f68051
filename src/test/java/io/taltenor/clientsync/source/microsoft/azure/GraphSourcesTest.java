/*
 * Drives AADSource and IntuneAADSource through the Graph SDK against a MockWebServer whose
 * dispatcher answers by decoded path in answer(). Each test shapes the answers by setting members
 * (group members, paged two at a time), batchStep (the body for each $batch step) or refusal (one
 * response for every request). It then reads the recorded requests through paths(). The sources'
 * Graph clients are pointed at the server through setServiceRoot, using the AAD secrets that
 * startGraph stores for the sync. Each test gets its own server, started before it and shut down
 * after it.
 */
package io.taltenor.clientsync.source.microsoft.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.microsoft.graph.requests.GraphServiceClient;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.datasource.NetworkType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventSeverity;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.service.NetworkService;
import io.taltenor.clientsync.service.SecretManager;
import io.taltenor.clientsync.source.Client;
import io.taltenor.clientsync.source.ClientGroup;
import io.taltenor.clientsync.source.GroupSearchResponse;
import io.taltenor.clientsync.source.microsoft.azure.intune.IntuneAADSource;
import io.taltenor.clientsync.source.microsoft.azure.standard.AADSource;
import io.taltenor.clientsync.utils.ReflectionUtil;
import io.taltenor.common.util.secretmanager.MockSecretManagerTemplate;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The Azure AD and Intune sources against a local web server standing in for Microsoft Graph,
 * reached through the real Graph SDK.
 */
class GraphSourcesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Captures the group id from a members path, with or without a query, including nextLink
     * pages.
     */
    private static final Pattern MEMBERS = Pattern.compile("/v1.0/groups/([^/?]+)/members.*");
    /**
     * Used with find on a batch step url: for /users/u1/registeredDevices, group 1 is users, group
     * 2 is u1 and group 3 is registeredDevices.
     */
    private static final Pattern STEP = Pattern.compile("/(users|devices)/([^/?]+)/(\\w+)");
    /**
     * Captures the comma-separated field list after $select=, up to the next parameter.
     */
    private static final Pattern SELECT = Pattern.compile("\\$select=([^&]+)");

    private final MockWebServer graph = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds from server threads while the test reads.
     */
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private final EventService eventService = mock(EventService.class);
    private final NetworkService networkService = mock(NetworkService.class);
    /**
     * A real SecretManager over MockSecretManagerTemplate; the sources are built over it, and
     * startGraph stores the AAD secrets that pointedAtGraph asks for by the sync id.
     */
    private final SecretManager secretManager = new SecretManager(new MockSecretManagerTemplate());
    /**
     * Returned by the mocked network service and checked on the published error event.
     */
    private final UUID networkGroupId = UUID.randomUUID();
    private final Synchronization sync = new Synchronization(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
            new Timestamp(System.currentTimeMillis()), NetworkType.CORE);

    /** Members of each group, in pages of two. */
    private Map<String, List<ObjectNode>> members = Map.of();
    /** Body of a batch step, by the kind of request (registeredDevices, ...) and the id it is for. */
    private Function<Matcher, Object> batchStep = step -> Map.of("value", List.of());
    /**
     * When set, answer returns it for every request before any routing.
     */
    private MockResponse refusal;

    @BeforeEach
    void startGraph() throws Exception {
        graph.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before answering, so failed requests also show in paths().
                requests.add(request);
                try {
                    return answer(request);
                } catch (Exception | AssertionError e) {
                    return new MockResponse().setResponseCode(500).setBody(e.toString());
                }
            }
        });
        graph.start();
        secretManager.createAADSecrets(sync.getId(), "app", "tenant", "secret");
        // Every network lookup yields a network carrying networkGroupId.
        when(networkService.getNetwork(any(), any()))
                .thenReturn(Optional.of(Network.builder().networkGroupId(networkGroupId).build()));
    }

    @AfterEach
    void stopGraph() throws Exception {
        graph.shutdown();
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        // Decoded first, so the checks below match $search, $skiptoken and quoted ids as plain
        // text.
        String path = URLDecoder.decode(request.getPath(), StandardCharsets.UTF_8);
        if (refusal != null) {
            return refusal;
        }
        if (path.startsWith("/v1.0/users?")) {
            return json(Map.of("value", List.of(Map.of("id", "u0"))));
        }
        // Checked before the plain group listing, which shares its prefix. The count of 3 differs
        // from the two groups returned, so a test can tell Graph's total from the page.
        if (path.startsWith("/v1.0/groups?") && path.contains("$search")) {
            return json(Map.of("@odata.count", 3, "value", List.of(group("g1", "Eng One"), group("g2", "Eng Two"))));
        }
        if (path.startsWith("/v1.0/groups?")) {
            // Each id eq 'x' condition in the filter yields a group named Group x; for example,
            // id10 becomes Group id10.
            Matcher ids = Pattern.compile("id eq '([^']+)'").matcher(path);
            List<Object> groups = new ArrayList<>();
            while (ids.find()) {
                groups.add(group(ids.group(1), "Group " + ids.group(1)));
            }
            return json(Map.of("value", groups));
        }
        Matcher membersOf = MEMBERS.matcher(path);
        if (membersOf.matches()) {
            List<ObjectNode> all = members.getOrDefault(membersOf.group(1), List.of());
            // Pages of two: with four members, the first request gets indexes 0 and 1 and a
            // nextLink with skiptoken 2. That page gets 2 and 3 and, since 4 is not below 4, no
            // nextLink.
            int from = path.contains("$skiptoken=") ? Integer.parseInt(path.replaceAll(".*\\$skiptoken=(\\d+).*", "$1")) : 0;
            ObjectNode page = JSON.createObjectNode();
            page.set("value", JSON.valueToTree(all.subList(from, Math.min(from + 2, all.size()))));
            if (from + 2 < all.size()) {
                // An absolute URL on the local server, so the SDK follows it there.
                page.put("@odata.nextLink", graph.url("/v1.0/groups/" + membersOf.group(1) + "/members?$skiptoken=" + (from + 2)).toString());
            }
            return json(page);
        }
        if (path.equals("/v1.0/$batch")) {
            ArrayNode responses = JSON.createArrayNode();
            // Each step in the batch body gets one response with the step's id and status 200.
            for (JsonNode step : JSON.readTree(request.getBody().readUtf8()).get("requests")) {
                String url = URLDecoder.decode(step.get("url").asText(), StandardCharsets.UTF_8);
                Matcher matcher = STEP.matcher(url);
                // An unmatched step url fails here, and the dispatcher turns the failure into a
                // 500.
                assertTrue(matcher.find(), url);
                JsonNode body = JSON.valueToTree(batchStep.apply(matcher));
                Matcher select = SELECT.matcher(url);
                // Only the selected fields plus @odata.type stay in each item:
                // $select=id,displayName keeps id, displayName and @odata.type. Items are cast to
                // ObjectNode, so values must be objects.
                if (select.find()) {
                    List<String> selected = new ArrayList<>(List.of(select.group(1).split(",")));
                    selected.add("@odata.type");
                    body.path("value").forEach(item -> ((ObjectNode) item).retain(selected));
                }
                responses.add(JSON.valueToTree(Map.of("id", step.get("id").asText(), "status", 200,
                        "headers", Map.of("Content-Type", "application/json"), "body", body)));
            }
            return json(Map.of("responses", responses));
        }
        // Any other path gets 404.
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(Object body) throws Exception {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(JSON.writeValueAsString(body));
    }

    private static Map<String, Object> group(String id, String name) {
        return Map.of("id", id, "displayName", name);
    }

    private static ObjectNode user(String id, String name, String mail) {
        ObjectNode user = JSON.createObjectNode().put("@odata.type", "#microsoft.graph.user").put("id", id)
                .put("displayName", name).put("userPrincipalName", id + "@upn.example.com");
        return mail == null ? user : user.put("mail", mail);
    }

    private static ObjectNode device(String id, String name, boolean managed, boolean compliant) {
        return JSON.createObjectNode().put("@odata.type", "#microsoft.graph.device").put("id", id)
                .put("displayName", name).put("isManaged", managed).put("isCompliant", compliant);
    }

    /**
     * Builds a Configuration with syncTime at midnight and the other shown values fixed; groupIds
     * is passed as given, with several ids joined by semicolons in the tests.
     */
    private static Configuration configuration(String groupIds, String nameField, String adminEmail,
                                               boolean emailEndUsers, boolean syncDevices) {
        return new Configuration(UUID.randomUUID(), UUID.randomUUID(), groupIds, nameField, LocalTime.MIDNIGHT, 0, 60,
                adminEmail, emailEndUsers, false, true, syncDevices, false);
    }

    /**
     * The source's own Graph client, fetched through the public getConnectionToAAD and pointed at
     * the local server; Graph's token is only asked for Graph's own hosts.
     */
    private <S extends AbstractAADSource> S pointedAtGraph(S source) {
        AAD aad = AAD.builder().networkId(sync.getNetworkId()).synchronization(sync)
                .credentials(source.getCredentials(sync.getId())).build();
        source.getConnectionToAAD(aad).setServiceRoot(graph.url("/v1.0").toString());
        return source;
    }

    /**
     * Fresh clients are also pointed at the server, so connections the source opens anew reach it
     * too.
     */
    private AADSource aadSource(int batchSize) {
        return pointedAtGraph(new AADSource(secretManager, eventService, networkService, batchSize) {
            @Override
            public GraphServiceClient<Request> getFreshConnectionToAAD(AAD aad) {
                GraphServiceClient<Request> fresh = super.getFreshConnectionToAAD(aad);
                fresh.setServiceRoot(graph.url("/v1.0").toString());
                return fresh;
            }
        });
    }

    private IntuneAADSource intuneSource(int batchSize) {
        return pointedAtGraph(new IntuneAADSource(secretManager, eventService, networkService, batchSize));
    }

    /**
     * Holds the list's lock while streaming, since a synchronized list's iteration is not locked
     * by itself.
     */
    private List<String> paths(String prefix) {
        synchronized (requests) {
            return requests.stream().map(request -> URLDecoder.decode(request.getPath(), StandardCharsets.UTF_8))
                    .filter(path -> path.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    private static Map<String, Client> byId(Set<Client> clients) {
        // Collectors.toMap throws on a duplicate id, so a client returned twice fails the test.
        return clients.stream().collect(Collectors.toMap(Client::getId, client -> client));
    }

    @Test
    void connectionIsTestedAndGroupsSearchedByNameWithTheirCount() throws Exception {
        SyncHttpEntity.AzureADCredentialBody body = new SyncHttpEntity.AzureADCredentialBody();
        body.setApplicationId("app");
        body.setTenantId("tenant");
        body.setSecretKey("secret");
        // The credential body uses the same app, tenant and secret that startGraph stored.
        assertTrue(aadSource(20).testConnectionDetails(sync, body));

        GroupSearchResponse found = aadSource(20).readGroups(sync, "Eng", 10);

        assertEquals(3, found.getCount(), "the count is Graph's total, not the page's");
        assertEquals(List.of("g1", "g2"), found.getGroups().stream().map(ClientGroup::getId).collect(Collectors.toList()));
        // The search is the last request the server recorded.
        RecordedRequest search = requests.get(requests.size() - 1);
        assertEquals("eventual", search.getHeader("ConsistencyLevel").toLowerCase());
        String path = URLDecoder.decode(search.getPath(), StandardCharsets.UTF_8);
        assertTrue(path.contains("$search=\"displayName:Eng\"") && path.contains("$top=10") && path.contains("$count=true"), path);
    }

    @Test
    void selectedGroupsAreAskedForFifteenAtATime() {
        // Seventeen ids, id10 through id26, joined by semicolons.
        String ids = IntStream.rangeClosed(10, 26).mapToObj(i -> "id" + i).collect(Collectors.joining(";"));

        List<ClientGroup> selected = aadSource(20).readSelectedGroups(sync, configuration(ids, "displayName", "a@b.c", true, false));

        assertEquals(17, selected.size());
        List<String> filters = paths("/v1.0/groups?");
        // The 17 ids split into one filter of 15 conditions and one of 2.
        assertEquals(2, filters.size());
        assertEquals(15, filters.get(0).split(" or ").length);
        assertEquals(2, filters.get(1).split(" or ").length);
        assertEquals("Group id10", selected.get(0).getName());
    }

    @Test
    void usersArePagedAndTheirDevicesReadInBatches() {
        members = Map.of("g1", List.of(user("u1", "Ann", "ann@example.com"), user("u2", "Ben", null),
                device("d9", "Printer", true, true), user("u3", "Cy", "cy@example.com")));
        Configuration users = configuration("g1", "displayName", "admin@example.com", true, false);

        // Batch size 2; the four members come back in two pages, and the device d9 is dropped.
        Map<String, Client> clients = byId(aadSource(2).readClients(sync, users).findFirst().orElseThrow().getClients());

        assertEquals(Set.of("u1", "u2", "u3"), clients.keySet(), "pages followed, devices left out");
        assertEquals("u2@upn.example.com", clients.get("u2").getEmail(), "no mail: user principal name");
        assertEquals(2, paths("/v1.0/groups/g1/members").size());

        // Each batch step now returns one device for its user, with id dev- plus the user id; for
        // example, dev-u1 is named Laptop of u1.
        batchStep = step -> Map.of("value", List.of(Map.of("id", "dev-" + step.group(2), "deviceId", "x",
                "displayName", "Laptop of " + step.group(2), "userPrincipalName", "laptop-" + step.group(2))));
        Configuration devices = configuration("g1", "displayName", "admin@example.com", true, true);

        Map<String, Client> deviceClients = byId(aadSource(2).readClients(sync, devices).findFirst().orElseThrow().getClients());

        assertEquals(Set.of("dev-u1", "dev-u2", "dev-u3"), deviceClients.keySet());
        assertEquals("Laptop of u1", deviceClients.get("dev-u1").getName());
        // A device takes its user's mail.
        assertEquals("ann@example.com", deviceClients.get("dev-u1").getEmail());
        // Three users with batch size 2 make two $batch requests, one of two steps and one of one.
        assertEquals(2, paths("/v1.0/$batch").size(), "three users in batches of two");

        Configuration byPrincipalName = configuration("g1", "userPrincipalName", "admin@example.com", true, true);
        // The dispatcher keeps only the selected fields, so the expected name laptop-u1 shows that
        // userPrincipalName was selected.
        assertEquals("laptop-u1", byId(aadSource(2).readClients(sync, byPrincipalName).findFirst().orElseThrow()
                .getClients()).get("dev-u1").getName(), "the configured name field is asked for");
    }

    @Test
    void privateFieldsAreRead() {
        // An anonymous object with a private final field, read by name.
        assertEquals(Optional.of("Ann"), ReflectionUtil.getFieldValue(new Object() {
            private final String name = "Ann";
        }, "name"));
    }

    @Test
    void adminEmailIsRequiredWhenEndUsersAreNotEmailedAndThenUsedForAll() {
        members = Map.of("g1", List.of(user("u1", "Ann", "ann@example.com")));

        // A blank admin email is refused when end users are not emailed.
        assertThrows(IllegalStateException.class,
                () -> aadSource(20).readClients(sync, configuration("g1", "displayName", " ", false, false)));

        Set<Client> clients = aadSource(20).readClients(sync, configuration("g1", "displayName", "admin@example.com", false, false))
                .findFirst().orElseThrow().getClients();
        // With end users not emailed, the one client carries the admin email instead of Ann's.
        assertEquals("admin@example.com", clients.iterator().next().getEmail());
    }

    @Test
    void insufficientPrivilegesPublishAnErrorAndRefuseTheCall() {
        // Every request now gets this 403, whatever its path.
        refusal = new MockResponse().setResponseCode(403).setHeader("Content-Type", "application/json")
                .setBody("{\"error\":{\"code\":\"Authorization_RequestDenied\",\"message\":\"Insufficient privileges to complete the operation.\"}}");

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> aadSource(20).readGroups(sync, null, 5));
        assertTrue(refused.getMessage().startsWith("Insufficient privileges"));
        // An ERROR event is published for the network group that the mocked network lookup
        // returned.
        verify(eventService).publishEvent(argThat((EventRecord event) -> event.getEventSeverity() == EventSeverity.ERROR
                && networkGroupId.equals(event.getNetworkGroupId())));
        // testConnectionDetails with an empty credential body is refused the same way.
        assertThrows(IllegalArgumentException.class,
                () -> aadSource(20).testConnectionDetails(sync, new SyncHttpEntity.AzureADCredentialBody()));
    }

    @Test
    void intuneSyncsManagedDevicesWithComplianceAndGroupDevicesWithTheirOwners() {
        // Group g1 holds a user, a managed non-compliant device and an unmanaged one.
        members = Map.of("g1", List.of(user("u1", "Ann", "ann@example.com"), device("d1", "Kiosk", true, false),
                device("d2", "Unmanaged", false, true)));
        // managedDevices steps return two devices, one compliant and one not; any other step
        // returns one user o1 with a mail and an office location.
        batchStep = step -> step.group(3).equals("managedDevices")
                ? Map.of("value", List.of(Map.of("id", "m1", "deviceName", "Phone", "complianceState", "compliant"),
                        Map.of("id", "m2", "deviceName", "Tablet", "complianceState", "noncompliant")))
                : Map.of("value", List.of(Map.of("@odata.type", "#microsoft.graph.user", "id", "o1",
                        "mail", "owner@example.com", "officeLocation", "Oslo")));

        // Without syncDevices, only the user u1 is a client.
        Set<Client> users = intuneSource(20).readClients(sync, configuration("g1", "deviceName", "a@b.c", true, false))
                .findFirst().orElseThrow().getClients();
        assertEquals(Set.of("u1"), byId(users).keySet());

        Map<String, Client> devices = byId(intuneSource(20).readClients(sync, configuration("g1", "deviceName", "a@b.c", true, true))
                .findFirst().orElseThrow().getClients());

        // m1 and m2 come from u1's managed devices and d1 from the group; d2, not managed, is left
        // out.
        assertEquals(Set.of("m1", "m2", "d1"), devices.keySet());
        assertTrue(devices.get("m1").isCompliant());
        assertFalse(devices.get("m2").isCompliant());
        assertEquals("ann@example.com", devices.get("m1").getEmail());
        assertEquals("Kiosk", devices.get("d1").getName());
        // d1 takes its email and location from the user its batch step returned, and its
        // compliance from isCompliant.
        assertEquals("owner@example.com", devices.get("d1").getEmail());
        assertEquals("Oslo", devices.get("d1").getLocation());
        assertFalse(devices.get("d1").isCompliant());
    }
}
