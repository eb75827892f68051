/*
 * Calls the remote edge network REST service for endpoints, endpoint groups, geo regions, networks
 * and registration emails. Each public method expands a UriTemplate against edgeServiceUrl, builds
 * a JSON body as a RestServiceClient.Command where needed, and creates a Capture. It then gets a
 * Supplier from the get, post, put or delete helpers, which attach an inter-service token for
 * AUDIENCE and pass the capture on every call. Most methods run the supplier through retry, which
 * tries at most twice. After two null results they throw IllegalStateException with the status
 * read from the capture. The two single-item deletes check the captured status instead of the
 * body.
 */
package io.taltenor.clientsync.service.edge;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.clientsync.utils.HateoasSet;
import io.taltenor.clientsync.utils.NameUtil;
import io.taltenor.common.util.RestServiceClient;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;
import org.springframework.web.util.UriTemplate;

public class StandardEdgeClient implements EdgeClient {

    private final RestServiceClient restServiceClient;
    private final String edgeServiceUrl;
    private final InterServiceTokenProvider interServiceTokenProvider;
    /**
     * Audience passed to the token provider for every request this class sends.
     */
    private static final String AUDIENCE = "io.taltenor.network";

    /**
     * Variables are filled by position in expand: host, then the ids in the order they appear. For
     * example, expand(url, networkId, syncId) puts the sync id in the query string.
     */
    private final UriTemplate endpointGroupsBySyncId = new UriTemplate("{host}/networks/{networkId}/endpointGroups?syncId={syncId}");
    private final UriTemplate endpointsBySyncId = new UriTemplate("{host}/networks/{networkId}/endpoints?syncId={syncId}");
    private final UriTemplate createEndpointUri = new UriTemplate("{host}/networks/{networkId}/endpoints");
    private final UriTemplate createEndpointGroupUri = new UriTemplate("{host}/networks/{networkId}/endpointGroups");
    private final UriTemplate endpointGroupByIdUri = new UriTemplate("{host}/networks/{networkId}/endpointGroups/{endpointGroupId}");
    private final UriTemplate endpointsByEndpointGroupIdUri = new UriTemplate("{host}/networks/{networkId}/endpointGroups/{endpointGroupId}/endpoints");
    private final UriTemplate sendEndpointRegistrationEmailUri = new UriTemplate("{host}/networks/{networkId}/endpoints/{endpointId}/share");
    private final UriTemplate endpointByIdUri = new UriTemplate("{host}/networks/{networkId}/endpoints/{endpointId}");
    private final UriTemplate networkByIdUri = new UriTemplate("{host}/networks/{networkId}");
    private final UriTemplate geoRegionsUri = new UriTemplate("{host}/geoRegions");

    /**
     * Subject and sender used only in the registration email body.
     */
    private final String subject;
    private final String from;
    /**
     * Message for IllegalStateException; its one placeholder takes the captured HTTP status code.
     */
    private final String UNEXPECTED_RESPONSE = "Unexpected response: %s";

    public StandardEdgeClient(RestServiceClient restServiceClient,
                              String edgeServiceUrl,
                              InterServiceTokenProvider interServiceTokenProvider,
                              String subject,
                              String from) {
        this.restServiceClient = restServiceClient;
        this.edgeServiceUrl = edgeServiceUrl;
        this.interServiceTokenProvider = interServiceTokenProvider;
        this.subject = subject;
        this.from = from;
    }

    @Override
    public EdgeEndpoint updateEndpoint(UUID networkId, UUID endpointId, String name) {
        // The name goes through NameUtil.normalize here, while updateEndpointGroup sends its name
        // as given.
        RestServiceClient.Command updateEndpointCommand = RestServiceClient.Command.of()
                .set("name", NameUtil.normalize(name));
        RestServiceClient.Capture capture = new RestServiceClient.Capture();

        Supplier<EdgeEndpoint> apiRequest = put(EdgeEndpoint.class, endpointByIdUri.expand(edgeServiceUrl, networkId, endpointId), capture, updateEndpointCommand);
        // The capture is shared by both attempts, so the exception message reports whatever status
        // it holds after the second.
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public EndpointGroup updateEndpointGroup(UUID networkId, UUID endpointGroupId, String name) {
        RestServiceClient.Command updateEndpointGroupCommand = RestServiceClient.Command.of()
                .set("name", name);
        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Supplier<EndpointGroup> apiRequest = put(EndpointGroup.class, endpointGroupByIdUri.expand(edgeServiceUrl, networkId, endpointGroupId), capture, updateEndpointGroupCommand);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public EdgeEndpoint getEndpointById(UUID networkId, UUID endpointId) {
        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        Supplier<EdgeEndpoint> apiRequest = get(EdgeEndpoint.class, endpointByIdUri.expand(edgeServiceUrl, networkId, endpointId), capture);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public Set<EndpointGroup> getEndpointGroupsBySyncId(UUID networkId, UUID syncId) {
        RestServiceClient.Capture capture = returnNewCapture();
        // The anonymous ParameterizedTypeReference keeps the generic HateoasSet<EndpointGroup>
        // type at runtime so the response can be read into it; get() on the result then yields the
        // plain Set.
        Supplier<HateoasSet<EndpointGroup>> apiRequest = get(new ParameterizedTypeReference<HateoasSet<EndpointGroup>>() {
                                                                                  }, endpointGroupsBySyncId.expand(edgeServiceUrl, networkId, syncId), capture);
        return this.retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()))).get();
    }

    @Override
    public Set<EdgeEndpoint> getEndpointsBySyncId(UUID networkId, UUID syncId) {
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<HateoasSet<EdgeEndpoint>> apiRequest = get(new ParameterizedTypeReference<HateoasSet<EdgeEndpoint>>() {
                                                                                }, endpointsBySyncId.expand(edgeServiceUrl, networkId, syncId), capture);
        return this.retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()))).get();
    }

    @Override
    public EdgeEndpoint createEndpoint(UUID networkId, UUID syncId, String syncResourceId, String name, UUID geoRegionId, UUID endpointGroupId) {
        // endpointGroupId is optional and sent as null when absent, but syncId and geoRegionId are
        // dereferenced and must not be null. The endpoint is always tagged with source IMPORT and
        // the Client endpoint type.
        RestServiceClient.Command createEndpointCommand = RestServiceClient.Command.of()
                .set("name", NameUtil.normalize(name))
                .set("endpointType", EndpointType.Client.getCode())
                .set("syncId", syncId.toString())
                .set("syncResourceId", syncResourceId)
                .set("endpointGroupId", endpointGroupId != null ? endpointGroupId.toString() : null)
                .set("geoRegionId", geoRegionId.toString())
                .set("source", "IMPORT");
        RestServiceClient.Capture capture = returnNewCapture();
        // networkId.toString() means a null network id fails with NullPointerException before any
        // request is sent.
        Supplier<EdgeEndpoint> apiRequest = post(EdgeEndpoint.class, createEndpointUri.expand(edgeServiceUrl, networkId.toString()), capture, createEndpointCommand);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public EndpointGroup createEndpointGroup(UUID networkId, UUID syncId, String syncResourceId, String name) {
        // Assert.notNull throws IllegalArgumentException, so bad input fails before a request is
        // built. networkId is not checked here, but it is dereferenced below.
        Assert.notNull(syncId, "syncId cannot be null.");
        Assert.notNull(syncResourceId, "syncResourceId cannot be null.");
        Assert.notNull(name, "name cannot be null.");

        RestServiceClient.Command createEndpointGroupCommand = RestServiceClient.Command.of()
                .set("name", name)
                .set("syncId", syncId.toString())
                .set("syncResourceId", syncResourceId)
                .set("source", "IMPORT");
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<EndpointGroup> apiRequest = post(EndpointGroup.class, createEndpointGroupUri.expand(edgeServiceUrl, networkId.toString()), capture, createEndpointGroupCommand);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public void deleteEndpointGroup(UUID networkId, UUID endpointGroupId) {
        RestServiceClient.Capture capture = returnNewCapture();
        // Deletes get no null-body retry. The call runs once and again once more only if the first
        // status was 4xx; a second 4xx throws with that status.
        Supplier<Object> apiRequest = delete(Object.class, endpointGroupByIdUri.expand(edgeServiceUrl, networkId, endpointGroupId), capture, null);
        // The returned body is ignored; only the status left in the capture is checked.
        apiRequest.get();
        if(capture.getResponse().getStatusCode().is4xxClientError()) {
            apiRequest.get();
        }
        if(capture.getResponse().getStatusCode().is4xxClientError()) {
            throw new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()));
        }
    }

    @Override
    public void deleteEndpoint(UUID networkId, UUID endpointId) {
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<Object> apiRequest = delete(Object.class, endpointByIdUri.expand(edgeServiceUrl, networkId, endpointId), capture, null);
        // Same scheme as deleteEndpointGroup: one call, one more only after a 4xx, and an
        // exception only if the second is also 4xx. Any other status ends the method without an
        // exception raised here.
        apiRequest.get();
        if(capture.getResponse().getStatusCode().is4xxClientError()) {
            apiRequest.get();
        }
        if(capture.getResponse().getStatusCode().is4xxClientError()) {
            throw new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()));
        }
    }

    @Override
    public EndpointGroup addEndpointToEndpointGroup(UUID networkId, UUID endpointGroupId, List<UUID> endpointIds) {
        // endpointIds is not checked and is sent as the ids array of a POST to the group's
        // endpoints collection.
        Assert.notNull(networkId, "networkId cannot be null");
        Assert.notNull(endpointGroupId, "endpointGroupId cannot be null");

        RestServiceClient.Command addEndpointToEndpointGroupCommand = RestServiceClient.Command.of()
                .set("ids", endpointIds);
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<EndpointGroup> apiRequest =
                post(EndpointGroup.class,
                        endpointsByEndpointGroupIdUri.expand(edgeServiceUrl, networkId.toString(), endpointGroupId.toString()),
                        capture,
                        addEndpointToEndpointGroupCommand);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));

    }

    @Override
    public void deleteEndpointFromEndpointGroup(UUID networkId, UUID endpointGroupId, List<UUID> endpointIds) {
        RestServiceClient.Command deleteEndpointsFromEndpointGroupCommand = RestServiceClient.Command.of()
                .set("ids", endpointIds);
        RestServiceClient.Capture capture = returnNewCapture();
        // The ids go in the DELETE request body, not in the URI.
        Supplier<Object> apiRequest =
                delete(Object.class,
                        endpointsByEndpointGroupIdUri.expand(edgeServiceUrl, networkId.toString(), endpointGroupId.toString()),
                        capture,
                        deleteEndpointsFromEndpointGroupCommand);
        // Unlike the two single-item deletes, this one goes through retry. It succeeds only when a
        // call returns a non-null body, and two null bodies throw.
        retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public HttpStatus sendEndpointRegistrationEmail(UUID networkId, UUID endpointId, String email) {
        // EMAIL and USER both take the address, and ENV is sent empty; the template behind these
        // keys lives on the remote side.
        Map<String, String> replacementParams = new HashMap<>();
        replacementParams.put("EMAIL", email);
        replacementParams.put("USER", email);
        replacementParams.put("ENV", "");
        RestServiceClient.Command createEmailCommand = RestServiceClient.Command.of()
                .set("toList", email)
                .set("subject", subject)
                .set("from", from)
                .set("replacementParams", replacementParams);
        RestServiceClient.Capture capture = returnNewCapture();

        // The response body is read as an HttpStatus, and that value, not the transport status, is
        // returned.
        Supplier<HttpStatus> apiRequest =
                post(HttpStatus.class,
                        sendEndpointRegistrationEmailUri.expand(edgeServiceUrl, networkId.toString(), endpointId.toString()),
                        capture,
                        createEmailCommand);
        return retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
    }

    @Override
    public Set<EdgeEndpoint> getEndpointsInEndpointGroup(UUID networkId, UUID endpointGroupId) {
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<HateoasSet<EdgeEndpoint>> apiRequest =
                get(new ParameterizedTypeReference<HateoasSet<EdgeEndpoint>>() {
                    }, endpointsByEndpointGroupIdUri.expand(edgeServiceUrl, networkId, endpointGroupId), capture);

        return this.retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()))).get();
    }

    @Override
    public Set<GeoRegion> getGeoRegions() {
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<HateoasSet<GeoRegion>> apiRequest =
                get(new ParameterizedTypeReference<HateoasSet<GeoRegion>>() {
                }, geoRegionsUri.expand(edgeServiceUrl), capture);

        return this.retry(apiRequest)
                .orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode()))).get();
    }

    @Override
    public Optional<EdgeNetwork> getNetworkById(UUID networkId) {
        RestServiceClient.Capture capture = returnNewCapture();
        Supplier<EdgeNetwork> apiRequest = get(EdgeNetwork.class, networkByIdUri.expand(edgeServiceUrl, networkId), capture);
        // The only method that does not throw when both attempts return null; the caller gets an
        // empty Optional instead.
        return retry(apiRequest);
    }

    // Calls the request once more if the first attempt returned nothing.
    private <T> Optional<T> retry(Supplier<T> apiRequest) {
        // At most two calls: for example, a null body followed by a network gives
        // Optional.of(network), and two nulls give Optional.empty(). A non-null first result skips
        // the second call.
        T result = apiRequest.get();
        if (result != null) return Optional.of(result);
        result = apiRequest.get();
        if (result != null) return Optional.of(result);
        return Optional.empty();
    }

    /**
     * Protected so subclasses can supply their own capture. updateEndpoint, updateEndpointGroup
     * and getEndpointById create theirs directly, so an override does not reach them.
     */
    protected RestServiceClient.Capture returnNewCapture() {
        return new RestServiceClient.Capture();
    }

    private <T> Supplier<T> get(ParameterizedTypeReference<T> clazz, URI uri, RestServiceClient.Capture capture) {
        // withRetry runs once, when the supplier is built, and the same header consumer is reused
        // by every call of that supplier. andHush inside the lambda runs again on each call.
        Consumer<HttpHeaders> authenticationToken = interServiceTokenProvider.withRetry(AUDIENCE);
        return () -> restServiceClient.get(uri,
                authenticationToken,
                clazz,
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> get(Class<T> clazz, URI uri, RestServiceClient.Capture capture) {
        // Wraps the raw class in a ParameterizedTypeReference whose getType returns it, so both
        // get overloads share one request path.
        return get(new ParameterizedTypeReference<T>() {
            @Override
            public Type getType() {
                return clazz;
            }
        }, uri, capture);
    }

    private <T> Supplier<T> post(Class<T> clazz, URI uri, RestServiceClient.Capture capture, RestServiceClient.Command command) {
        Consumer<HttpHeaders> authenticationToken = interServiceTokenProvider.withRetry(AUDIENCE);
        // The command and URI are captured by the lambda, so a retry sends the same body to the
        // same address.
        return () -> restServiceClient.post(command,
                uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                },
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> delete(Class<T> clazz, URI uri, RestServiceClient.Capture capture, RestServiceClient.Command command) {
        Consumer<HttpHeaders> authenticationToken = interServiceTokenProvider.withRetry(AUDIENCE);
        // command may be null, as the single-item deletes pass it.
        return () -> restServiceClient.delete(command,
                uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                },
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
    }
    private <T> Supplier<T> put(Class<T> clazz, URI uri, RestServiceClient.Capture capture, RestServiceClient.Command command) {
        Consumer<HttpHeaders> authenticationToken = interServiceTokenProvider.withRetry(AUDIENCE);
        // Same shape as post but with HTTP PUT; only the update methods use it.
        return () -> restServiceClient.put(command,
                uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                },
                capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
    }
}
