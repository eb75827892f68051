// Part of the stand-ins for the servers this service calls (see README): a small JSON-over-HTTP
// server on the JDK's HttpServer, routing by method and path pattern.
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class JsonServer {
    static final ObjectMapper JSON = new ObjectMapper();

    /** What a route answers: a status and a body written as JSON (none when null). */
    record Reply(int status, Object body) {
        static Reply ok(Object body) {
            return new Reply(200, body);
        }

        static Reply notFound(String what) {
            return new Reply(404, Map.of("error", what + " not found"));
        }
    }

    /** A request as a route sees it: path groups, query parameters, JSON body and headers. */
    record Call(Matcher path, Map<String, String> query, JsonNode body, HttpExchange exchange) {
        String group(int index) {
            return path.group(index);
        }
    }

    interface Route {
        Reply handle(Call call) throws IOException;
    }

    private record Entry(String method, Pattern pattern, Route route) {
    }

    private final List<Entry> routes = new ArrayList<>();
    private HttpServer server;

    void route(String method, String pattern, Route route) {
        routes.add(new Entry(method, Pattern.compile(pattern), route));
    }

    /** Whether the request may go on; the stand-ins of platform services require a bearer token. */
    boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ");
    }

    synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            if (!authorized(exchange)) {
                reply = new Reply(401, Map.of("error", "no bearer token"));
            } else {
                reply = answer(exchange);
            }
            byte[] bytes = reply.body() == null ? new byte[0] : JSON.writeValueAsBytes(reply.body());
            exchange.getResponseHeaders().set("Content-Type", contentType());
            exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    String contentType() {
        return "application/json";
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Entry entry : routes) {
            Matcher matcher = entry.pattern().matcher(path);
            if (entry.method().equals(exchange.getRequestMethod()) && matcher.matches()) {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JsonNode body = raw.length == 0 ? JSON.nullNode() : JSON.readTree(raw);
                synchronized (this) {
                    return entry.route().handle(new Call(matcher, query(exchange), body, exchange));
                }
            }
        }
        return new Reply(404, Map.of("error", "no route for " + exchange.getRequestMethod() + " " + path));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    /** A list in the HAL form the edge service uses: {"_embedded": {name: [...]}}. */
    static Map<String, Object> hal(String name, Object items) {
        return Map.of("_embedded", Map.of(name, items));
    }
}
