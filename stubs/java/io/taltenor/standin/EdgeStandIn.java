// Stand-in for the edge service, which can't be had here: the URIs that StandardEdgeClient calls,
// keeping networks, endpoints, endpoint groups and their members in memory; lists come back as
// {"_embedded": {name: [...]}}. Networks are created with POST /networks and their status changed
// with PUT /networks/{id}; registration emails sent are listed at GET /stand-in/emails.
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class EdgeStandIn extends JsonServer {
    private static final String ID = "([0-9a-fA-F-]{36})";
    /** Status of an endpoint that is registered and active. */
    private static final int ACTIVE = 300;

    public final Map<UUID, ObjectNode> networks = new LinkedHashMap<>();
    public final Map<UUID, ObjectNode> endpoints = new LinkedHashMap<>();
    public final Map<UUID, ObjectNode> groups = new LinkedHashMap<>();
    public final Map<UUID, Set<UUID>> members = new LinkedHashMap<>();
    public final List<ObjectNode> geoRegions = new ArrayList<>();
    public final List<Map<String, Object>> emails = new ArrayList<>();

    public EdgeStandIn() {
        geoRegions.add(region("AWS US East 1 (N. Virginia)"));
        geoRegions.add(region("AWS EU West 1 (Ireland)"));

        route("POST", "/networks", call -> {
            ObjectNode network = JSON.createObjectNode();
            UUID id = call.body().hasNonNull("id") ? UUID.fromString(call.body().get("id").asText()) : UUID.randomUUID();
            network.put("id", id.toString());
            network.put("organizationId", call.body().hasNonNull("organizationId")
                    ? call.body().get("organizationId").asText() : UUID.randomUUID().toString());
            network.put("productVersion", call.body().path("productVersion").asText("6.0.0"));
            network.put("status", call.body().path("status").asInt(300));
            networks.put(id, network);
            return new Reply(201, network);
        });
        route("GET", "/networks/" + ID, call -> {
            ObjectNode network = networks.get(UUID.fromString(call.group(1)));
            return network == null ? Reply.notFound("network") : Reply.ok(network);
        });
        route("PUT", "/networks/" + ID, call -> {
            ObjectNode network = networks.get(UUID.fromString(call.group(1)));
            if (network == null) {
                return Reply.notFound("network");
            }
            network.put("status", call.body().path("status").asInt(network.get("status").asInt()));
            return Reply.ok(network);
        });
        route("GET", "/geoRegions", call -> Reply.ok(hal("geoRegions", geoRegions)));

        route("GET", "/networks/" + ID + "/endpointGroups", call -> Reply.ok(hal("endpointGroups",
                inNetwork(groups, call.group(1), call.query().get("syncId")))));
        route("POST", "/networks/" + ID + "/endpointGroups", call -> {
            if (!networks.containsKey(UUID.fromString(call.group(1)))) {
                return Reply.notFound("network");
            }
            ObjectNode group = JSON.createObjectNode();
            UUID id = UUID.randomUUID();
            group.put("id", id.toString());
            group.put("networkId", call.group(1));
            group.set("syncId", call.body().get("syncId"));
            group.set("syncResourceId", call.body().get("syncResourceId"));
            group.set("name", call.body().get("name"));
            group.set("source", call.body().get("source"));
            groups.put(id, group);
            members.put(id, new LinkedHashSet<>());
            return new Reply(201, group);
        });
        route("PUT", "/networks/" + ID + "/endpointGroups/" + ID, call -> {
            ObjectNode group = groups.get(UUID.fromString(call.group(2)));
            if (group == null) {
                return Reply.notFound("endpoint group");
            }
            group.set("name", call.body().get("name"));
            return Reply.ok(group);
        });
        route("DELETE", "/networks/" + ID + "/endpointGroups/" + ID, call -> {
            members.remove(UUID.fromString(call.group(2)));
            ObjectNode group = groups.remove(UUID.fromString(call.group(2)));
            return group == null ? Reply.notFound("endpoint group") : Reply.ok(group);
        });
        route("GET", "/networks/" + ID + "/endpointGroups/" + ID + "/endpoints", call -> {
            Set<UUID> ids = members.get(UUID.fromString(call.group(2)));
            return ids == null ? Reply.notFound("endpoint group")
                    : Reply.ok(hal("endpoints", ids.stream().map(endpoints::get).collect(Collectors.toList())));
        });
        route("POST", "/networks/" + ID + "/endpointGroups/" + ID + "/endpoints", call -> changeMembers(call, true));
        route("DELETE", "/networks/" + ID + "/endpointGroups/" + ID + "/endpoints", call -> changeMembers(call, false));

        route("GET", "/networks/" + ID + "/endpoints", call -> Reply.ok(hal("endpoints",
                inNetwork(endpoints, call.group(1), call.query().get("syncId")))));
        route("POST", "/networks/" + ID + "/endpoints", call -> {
            JsonNode body = call.body();
            if (!networks.containsKey(UUID.fromString(call.group(1)))) {
                return Reply.notFound("network");
            }
            if (geoRegions.stream().noneMatch(region -> region.get("id").asText().equals(body.path("geoRegionId").asText()))) {
                return new Reply(400, Map.of("error", "unknown geoRegionId"));
            }
            ObjectNode endpoint = JSON.createObjectNode();
            UUID id = UUID.randomUUID();
            endpoint.put("id", id.toString());
            endpoint.set("name", body.get("name"));
            endpoint.put("status", ACTIVE);
            endpoint.put("networkId", call.group(1));
            endpoint.set("syncId", body.get("syncId"));
            endpoint.set("syncResourceId", body.get("syncResourceId"));
            endpoint.set("geoRegionId", body.get("geoRegionId"));
            endpoint.put("compliant", true);
            endpoints.put(id, endpoint);
            if (body.hasNonNull("endpointGroupId")) {
                Set<UUID> groupMembers = members.get(UUID.fromString(body.get("endpointGroupId").asText()));
                if (groupMembers != null) {
                    groupMembers.add(id);
                }
            }
            return new Reply(201, endpoint);
        });
        route("GET", "/networks/" + ID + "/endpoints/" + ID, call -> {
            ObjectNode endpoint = endpoints.get(UUID.fromString(call.group(2)));
            return endpoint == null ? Reply.notFound("endpoint") : Reply.ok(endpoint);
        });
        route("PUT", "/networks/" + ID + "/endpoints/" + ID, call -> {
            ObjectNode endpoint = endpoints.get(UUID.fromString(call.group(2)));
            if (endpoint == null) {
                return Reply.notFound("endpoint");
            }
            endpoint.set("name", call.body().get("name"));
            return Reply.ok(endpoint);
        });
        route("DELETE", "/networks/" + ID + "/endpoints/" + ID, call -> {
            UUID id = UUID.fromString(call.group(2));
            members.values().forEach(ids -> ids.remove(id));
            ObjectNode endpoint = endpoints.remove(id);
            return endpoint == null ? Reply.notFound("endpoint") : Reply.ok(endpoint);
        });
        route("POST", "/networks/" + ID + "/endpoints/" + ID + "/share", call -> {
            if (!endpoints.containsKey(UUID.fromString(call.group(2)))) {
                return Reply.notFound("endpoint");
            }
            emails.add(Map.of("endpointId", call.group(2), "to", call.body().path("toList").asText(),
                    "subject", call.body().path("subject").asText()));
            return new Reply(202, "ACCEPTED");
        });
        route("GET", "/stand-in/emails", call -> Reply.ok(emails));
    }

    private Reply changeMembers(Call call, boolean add) {
        UUID groupId = UUID.fromString(call.group(2));
        Set<UUID> groupMembers = members.get(groupId);
        if (groupMembers == null) {
            return Reply.notFound("endpoint group");
        }
        for (JsonNode id : call.body().path("ids")) {
            UUID endpointId = UUID.fromString(id.asText());
            if (add && endpoints.containsKey(endpointId)) {
                groupMembers.add(endpointId);
            } else if (!add) {
                groupMembers.remove(endpointId);
            }
        }
        return Reply.ok(groups.get(groupId));
    }

    private static List<ObjectNode> inNetwork(Map<UUID, ObjectNode> items, String networkId, String syncId) {
        return items.values().stream()
                .filter(item -> item.path("networkId").asText().equalsIgnoreCase(networkId))
                .filter(item -> syncId == null || item.path("syncId").asText().equalsIgnoreCase(syncId))
                .collect(Collectors.toList());
    }

    private static ObjectNode region(String name) {
        ObjectNode region = JSON.createObjectNode();
        region.put("id", UUID.nameUUIDFromBytes(name.getBytes()).toString());
        region.put("name", name);
        return region;
    }

    @Override
    boolean authorized(com.sun.net.httpserver.HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.startsWith("/stand-in/")
                || path.matches("/networks(/" + ID + ")?") && !"GET".equals(exchange.getRequestMethod())
                || super.authorized(exchange);
    }
}
