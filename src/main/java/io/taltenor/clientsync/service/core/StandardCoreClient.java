/*
 * Calls the core service's v2 REST API for endpoints and networks on behalf of the sync service,
 * authenticating each call with an inter-service token for one fixed audience. Each public method
 * expands a URI template against the base URL, wraps the HTTP call in a Supplier built by one of
 * the private verb helpers, and hands that Supplier to retry, which runs it at most twice. Each
 * call gets a fresh Capture, which the error paths read to put the response status code into the
 * exception message. Request bodies are RestServiceClient Commands built as name/value pairs.
 */
package io.taltenor.clientsync.service.core;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.clientsync.utils.NameUtil;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UriTemplate;

import static java.lang.String.format;

@Slf4j
public class StandardCoreClient implements CoreClient {

    /**
     * Audience for every token this client requests; each verb helper asks the token provider for
     * a header consumer bound to it.
     */
    private static final String AUDIENCE = "io.taltenor.network";
    private final String coreServiceBaseUrl;
    private final RestServiceClient restServiceClient;
    // The Token Provider to create inter-service authentication tokens.
    private final InterServiceTokenProvider interServiceTokenProvider;
    /**
     * Becomes the "subject" value of the share-registration entry in both the create and the
     * reissue bodies, next to the recipient list.
     */
    private final String subject;

    /**
     * Templates expand positionally: the first argument fills {host} with coreServiceBaseUrl and
     * the second fills the id, so syncId S gives <base>/core/v2/endpoints/sync/S.
     */
    private final UriTemplate endpointsBySyncId = new UriTemplate(
            "{host}/core/v2/endpoints/sync/{syncId}");
    private final UriTemplate networkByIdUri = new UriTemplate(
            "{host}/core/v2/networks/{networkId}");
    /**
     * Shared by deleteEndpoint and updateEndpoint, which both address a single endpoint by its id.
     */
    private final UriTemplate endpoint =
            new UriTemplate("{host}/core/v2/endpoints/{id}");

    private final UriTemplate endpoints =
            new UriTemplate("{host}/core/v2/endpoints");
    private final UriTemplate endpointReissue = new UriTemplate(
            "{host}/core/v2/endpoints/reissue-sync");

    /**
     * Used when both attempts return null; %s receives the status code of the response held in the
     * capture.
     */
    private final String UNEXPECTED_RESPONSE = "Unexpected response: %s";

    public StandardCoreClient(final RestServiceClient restServiceClient,
                              final String coreServiceBaseUrl,
                              final InterServiceTokenProvider interServicetokenProvider,
                              final String subject) {
        this.restServiceClient = restServiceClient;
        this.coreServiceBaseUrl = coreServiceBaseUrl;
        this.interServiceTokenProvider = interServicetokenProvider;
        this.subject = subject;
    }

    @Override
    public Set<CoreEndpoint> getEndpointsBySyncId(final UUID syncId) {
        final var capture = returnNewCapture();
        final Supplier<Set<CoreEndpoint>> apiRequest =
                get(new ParameterizedTypeReference<Set<CoreEndpoint>>() {
                }, this.endpointsBySyncId.expand(this.coreServiceBaseUrl,
                        syncId), capture);
        // An empty result after both attempts counts as an error here, not as an empty set, and
        // the capture supplies the status for the message.
        return retry(apiRequest).orElseThrow(() -> new IllegalStateException(
                format(UNEXPECTED_RESPONSE,
                        capture.getResponse().getStatusCode())));
    }

    @Override
    public Optional<CoreNetwork> getNetworkById(final UUID networkId) {

        final var capture = returnNewCapture();
        final Supplier<CoreNetwork> apiRequest = get(CoreNetwork.class,
                this.networkByIdUri.expand(this.coreServiceBaseUrl, networkId),
                capture);
        // Unlike the set lookup, a null body on both attempts becomes Optional.empty rather than
        // an exception.
        return retry(apiRequest);
    }

    @Override
    public void deleteEndpoint(final UUID endpointId) {
        final var capture = returnNewCapture();
        // A null command sends no body. If the first call returns null the delete is sent again,
        // and because the result is discarded, two nulls still end normally.
        final Supplier<Object> apiRequest =
                delete(Object.class, this.endpoint.expand(
                        this.coreServiceBaseUrl, endpointId), capture, null);
        retry(apiRequest);
    }

    @Override
    public CoreEndpoint createEndpoint(final UUID networkId,
                                       final String name,
                                       final String shareRegistrationEmail,
                                       final List<String> attributes,
                                       final UUID syncId,
                                       final String syncResourceId) {
        // Only the name is normalized; attributes, syncId and syncResourceId are sent exactly as
        // given.
        final var createEndpointCommand =
                RestServiceClient.Command.of()
                        .set("networkId", networkId)
                        .set("name", NameUtil.normalize(name))
                        .set("enrollmentMethod",
                                new EnrollmentMethod(true, null, null))
                        .set("attributes", attributes)
                        .set("syncId", syncId)
                        .set("syncResourceId", syncResourceId);

        // isNotBlank rejects null, empty and whitespace-only input such as "  ", so those
        // endpoints are created without a share-registration entry.
        if (StringUtils.isNotBlank(shareRegistrationEmail)) {
            // Map.of and List.of throw NullPointerException on null values, so subject must be
            // non-null; the blank check above already rules out a null email.
            createEndpointCommand.set("shareRegistration", Map.of(
                    "subject", this.subject,
                    "toList", List.of(shareRegistrationEmail)
            ));
        }
        final var capture = returnNewCapture();
        Supplier<CoreEndpoint> apiRequest =
                post(CoreEndpoint.class,
                        this.endpoints.expand(this.coreServiceBaseUrl),
                        capture, createEndpointCommand);

        // A created endpoint must come back within two attempts; otherwise the captured status is
        // reported.
        return retry(apiRequest).orElseThrow(() -> new IllegalStateException(
                format(UNEXPECTED_RESPONSE,
                        capture.getResponse().getStatusCode())));
    }

    @Override
    public CoreEndpoint updateEndpoint(UUID endpointId, String name, List<String> attributes) {
        final var capture = returnNewCapture();

        // Only name and attributes go into the PATCH body, so no other field is sent to the core
        // service.
        final var updateEndpointCommand = RestServiceClient.Command.of()
                .set("name", NameUtil.normalize(name)).set("attributes", attributes);

        Supplier<CoreEndpoint> apiRequest =
                patch(CoreEndpoint.class,
                        this.endpoint.expand(this.coreServiceBaseUrl, endpointId), capture, updateEndpointCommand);

        return retry(apiRequest).orElseThrow(() -> new IllegalStateException(
                format(UNEXPECTED_RESPONSE,
                        capture.getResponse().getStatusCode())));
    }

    @Override
    public void reissueEndpoints(
            final List<RestServiceClient.Command> endpointReissueList) {
        final var capture = returnNewCapture();
        // The whole list goes out in one POST to reissue-sync; buildEndpointReissue produces one
        // such command per endpoint.
        final Supplier<Object> apiRequest =
                post(Object.class, this.endpointReissue
                        .expand(this.coreServiceBaseUrl), capture,
                        endpointReissueList);
        retry(apiRequest);
    }

    /**
     * Calls the supplier at most twice and returns the first non-null result. Exceptions are not
     * caught here, so a throw on the first attempt ends the call at once. Example: null then an
     * endpoint gives Optional.of(endpoint) after two calls, while null twice gives Optional.empty.
     */
    private <T> Optional<T> retry(final Supplier<T> apiRequest) {
        T result = apiRequest.get();
        if (result != null) {
            return Optional.of(result);
        }
        result = apiRequest.get();
        if (result != null) {
            return Optional.of(result);
        }
        return Optional.empty();
    }

    /**
     * Protected so a subclass can supply its own Capture; each public method asks for a new one,
     * so captures are never shared between calls.
     */
    protected Capture returnNewCapture() {
        return new RestServiceClient.Capture();
    }

    private <T> Supplier<T> get(final ParameterizedTypeReference<T> clazz,
                                final URI uri, final Capture capture) {
        // The token header consumer is obtained once, when the supplier is built, and both retry
        // attempts reuse it.
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        // On each attempt the 401 and 403 statuses go to the capture through andHush, and
        // RestServiceClient decides how such responses surface.
        return () -> this.restServiceClient.get(uri, authenticationToken, clazz,
                capture.andHush(HttpStatus.UNAUTHORIZED,
                        HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> get(final Class<T> clazz, final URI uri,
                                final Capture capture) {
        // ParameterizedTypeReference takes its type from the subclass's generic argument, which
        // here is the unresolved T; overriding getType returns the concrete class so the body can
        // be deserialized into it.
        return get(new ParameterizedTypeReference<T>() {
            @Override
            public Type getType() {
                return clazz;
            }
        }, uri, capture);
    }

    /**
     * Overload for a single-command body; the List overload below differs only in the body it
     * passes to restServiceClient.post.
     */
    private <T> Supplier<T> post(final Class<T> clazz, final URI uri,
                                 final Capture capture,
                                 final Command command) {
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        return () -> this.restServiceClient.post(command,
                uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    // Same getType override as the Class-based get, so the concrete response class
                    // survives erasure.
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                },
                capture.andHush(HttpStatus.UNAUTHORIZED,
                        HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> post(final Class<T> clazz, final URI uri,
                                 final Capture capture,
                                 final List<Command> commands) {
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        return () -> this.restServiceClient.post(commands,
                uri, authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                }, capture.andHush(HttpStatus.UNAUTHORIZED,
                        HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> delete(final Class<T> clazz, final URI uri,
                                   final Capture capture, final Command command) {
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        // The command becomes the DELETE body; deleteEndpoint passes null.
        return () -> this.restServiceClient.delete(command,
                uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                },
                capture.andHush(HttpStatus.UNAUTHORIZED,
                        HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> put(final Class<T> clazz, final URI uri,
                                final Capture capture,
                                final Command command) {
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        return () -> this.restServiceClient.put(command, uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                }, capture
                        .andHush(HttpStatus.UNAUTHORIZED,
                                HttpStatus.FORBIDDEN));
    }

    private <T> Supplier<T> patch(final Class<T> clazz, final URI uri,
                                  final Capture capture,
                                  final Command command) {
        final Consumer<HttpHeaders> authenticationToken =
                this.interServiceTokenProvider.withRetry(AUDIENCE);
        return () -> this.restServiceClient.patch(command, uri,
                authenticationToken,
                new ParameterizedTypeReference<T>() {
                    @Override
                    public Type getType() {
                        return clazz;
                    }
                }, capture
                        .andHush(HttpStatus.UNAUTHORIZED,
                                HttpStatus.FORBIDDEN));
    }

    /**
     * Builds one reissue entry per endpoint for callers to collect into the list for
     * reissueEndpoints. There is no blank check like the one in createEndpoint, and List.of throws
     * NullPointerException when email is null.
     */
    @Override
    public Command buildEndpointReissue(final UUID endpointId, final String email) {
        Command reissueCommand = RestServiceClient.Command.of();
        reissueCommand.set("endpointId", endpointId);
        reissueCommand.set("shareRegistration", Map.of(
                "subject", this.subject,
                "toList", List.of(email)
        ));
        return reissueCommand;
    }
}
