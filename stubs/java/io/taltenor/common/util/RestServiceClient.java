// Stand-in for the platform's REST helper (io.taltenor.common.util), which no registry serves:
// the calls that the core and edge clients make, over a RestTemplate. A failed call records its
// status in the Capture and gives null, so callers can retry or read the status; statuses passed to
// andHush are logged quietly.
package io.taltenor.common.util;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class RestServiceClient {
    private static final Logger log = LoggerFactory.getLogger(RestServiceClient.class);

    private final RestTemplate restTemplate;

    public RestServiceClient(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public <T> T get(URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.GET, null, uri, headers, type, capture);
    }

    public <T> T post(Object body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.POST, body, uri, headers, type, capture);
    }

    public <T> T put(Object body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.PUT, body, uri, headers, type, capture);
    }

    public <T> T patch(Object body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.PATCH, body, uri, headers, type, capture);
    }

    public <T> T delete(Object body, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.DELETE, body, uri, headers, type, capture);
    }

    private <T> T exchange(HttpMethod method, Object body, URI uri, Consumer<HttpHeaders> headers,
                           ParameterizedTypeReference<T> type, Capture capture) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        httpHeaders.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (headers != null) {
            headers.accept(httpHeaders);
        }
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, method, new HttpEntity<>(body, httpHeaders), type);
            capture.response = response;
            return response.getBody();
        } catch (HttpStatusCodeException e) {
            capture.response = ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
            if (capture.hushed.contains(e.getStatusCode())) {
                log.debug("{} {} answered {}", method, uri, e.getStatusCode());
            } else {
                log.warn("{} {} answered {}: {}", method, uri, e.getStatusCode(), e.getResponseBodyAsString());
            }
            return null;
        }
    }

    /** Request body: a JSON object built key by key. */
    public static class Command extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        public static Command of() {
            return new Command();
        }

        public Command set(String key, Object value) {
            put(key, value);
            return this;
        }
    }

    /** Holds the last response of a call, success included. */
    public static class Capture {
        private final Set<HttpStatus> hushed = EnumSet.noneOf(HttpStatus.class);
        private ResponseEntity<?> response;

        public Capture andHush(HttpStatus... statuses) {
            hushed.addAll(Arrays.asList(statuses));
            return this;
        }

        public ResponseEntity<?> getResponse() {
            return response;
        }
    }
}
