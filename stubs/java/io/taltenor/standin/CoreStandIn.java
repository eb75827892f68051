// Stand-in for the core service (REST v2), which can't be had here: the URIs that
// StandardCoreClient calls, keeping networks and endpoints in memory. Networks are created with
// POST /core/v2/networks and their status changed with PUT /core/v2/networks/{id}; the share
// registration emails asked for are listed at GET /stand-in/emails.
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CoreStandIn extends JsonServer {
    private static final String ID = "([0-9a-fA-F-]{36})";

    public final Map<UUID, ObjectNode> networks = new LinkedHashMap<>();
    public final Map<UUID, ObjectNode> endpoints = new LinkedHashMap<>();
    public final List<Map<String, Object>> emails = new ArrayList<>();

    public CoreStandIn() {
        route("POST", "/core/v2/networks", call -> {
            ObjectNode network = JSON.createObjectNode();
            UUID id = call.body().hasNonNull("id") ? UUID.fromString(call.body().get("id").asText()) : UUID.randomUUID();
            network.put("id", id.toString());
            network.put("networkGroupId", call.body().hasNonNull("networkGroupId")
                    ? call.body().get("networkGroupId").asText() : UUID.randomUUID().toString());
            network.put("productVersion", call.body().path("productVersion").asText("7.3.0"));
            network.put("status", call.body().path("status").asText("PROVISIONED"));
            network.putNull("deletedAt");
            networks.put(id, network);
            return new Reply(201, network);
        });
        route("GET", "/core/v2/networks/" + ID, call -> {
            ObjectNode network = networks.get(UUID.fromString(call.group(1)));
            return network == null ? Reply.notFound("network") : Reply.ok(network);
        });
        route("PUT", "/core/v2/networks/" + ID, call -> {
            ObjectNode network = networks.get(UUID.fromString(call.group(1)));
            if (network == null) {
                return Reply.notFound("network");
            }
            network.put("status", call.body().path("status").asText(network.get("status").asText()));
            return Reply.ok(network);
        });
        route("GET", "/core/v2/endpoints/sync/" + ID, call -> Reply.ok(endpoints.values().stream()
                .filter(endpoint -> endpoint.path("syncId").asText().equalsIgnoreCase(call.group(1)))
                .collect(Collectors.toList())));
        route("POST", "/core/v2/endpoints", call -> {
            JsonNode body = call.body();
            if (!networks.containsKey(UUID.fromString(body.path("networkId").asText()))) {
                return Reply.notFound("network");
            }
            boolean nameTaken = endpoints.values().stream().anyMatch(endpoint ->
                    endpoint.get("networkId").asText().equals(body.get("networkId").asText())
                            && endpoint.get("name").asText().equalsIgnoreCase(body.path("name").asText()));
            if (nameTaken) {
                return new Reply(409, Map.of("error", "endpoint name already in use: " + body.path("name").asText()));
            }
            ObjectNode endpoint = JSON.createObjectNode();
            UUID id = UUID.randomUUID();
            endpoint.put("id", id.toString());
            endpoint.set("name", body.get("name"));
            endpoint.set("networkId", body.get("networkId"));
            endpoint.set("syncId", body.get("syncId"));
            endpoint.set("syncResourceId", body.get("syncResourceId"));
            endpoint.set("attributes", body.path("attributes").isArray() ? body.get("attributes") : JSON.createArrayNode());
            endpoint.put("jwtExpiresAt", Instant.now().plus(3, ChronoUnit.DAYS).toString());
            endpoint.put("compliant", true);
            endpoints.put(id, endpoint);
            recordEmail(id, body.get("shareRegistration"));
            return new Reply(201, endpoint);
        });
        route("PATCH", "/core/v2/endpoints/" + ID, call -> {
            ObjectNode endpoint = endpoints.get(UUID.fromString(call.group(1)));
            if (endpoint == null) {
                return Reply.notFound("endpoint");
            }
            for (String field : List.of("name", "attributes", "jwtExpiresAt")) {
                if (call.body().has(field)) {
                    endpoint.set(field, call.body().get(field));
                }
            }
            return Reply.ok(endpoint);
        });
        route("DELETE", "/core/v2/endpoints/" + ID, call -> {
            ObjectNode endpoint = endpoints.remove(UUID.fromString(call.group(1)));
            return endpoint == null ? Reply.notFound("endpoint") : Reply.ok(endpoint);
        });
        route("POST", "/core/v2/endpoints/reissue-sync", call -> {
            List<ObjectNode> reissued = new ArrayList<>();
            for (JsonNode reissue : call.body()) {
                UUID id = UUID.fromString(reissue.path("endpointId").asText());
                ObjectNode endpoint = endpoints.get(id);
                if (endpoint != null) {
                    endpoint.put("jwtExpiresAt", Instant.now().plus(3, ChronoUnit.DAYS).toString());
                    recordEmail(id, reissue.get("shareRegistration"));
                    reissued.add(endpoint);
                }
            }
            return new Reply(202, reissued);
        });
        route("GET", "/stand-in/emails", call -> Reply.ok(emails));
    }

    private void recordEmail(UUID endpointId, JsonNode shareRegistration) {
        if (shareRegistration != null && shareRegistration.path("toList").isArray()) {
            shareRegistration.get("toList").forEach(to -> emails.add(Map.of("endpointId", endpointId.toString(),
                    "to", to.asText(), "subject", shareRegistration.path("subject").asText())));
        }
    }

    @Override
    boolean authorized(com.sun.net.httpserver.HttpExchange exchange) {
        return exchange.getRequestURI().getPath().startsWith("/stand-in/")
                || exchange.getRequestURI().getPath().startsWith("/core/v2/networks") && !"GET".equals(exchange.getRequestMethod())
                || super.authorized(exchange);
    }
}
