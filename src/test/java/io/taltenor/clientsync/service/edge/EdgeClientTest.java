/*
 * Covers three pieces of the edge layer: StandardEdgeClient against a local web server that
 * refuses every request, EdgeService when the registration email is refused, and MockEdgeClient
 * when endpoints are removed from a group. The second test mocks EdgeClient entirely and reads
 * EdgeService's log through a logback ListAppender, not only its return value.
 */
package io.taltenor.clientsync.service.edge;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.clientsync.datasource.NetworkType;
import io.taltenor.clientsync.datasource.Synchronization;
import io.taltenor.common.util.RestServiceClient;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** Failures of the edge service that EdgeService must see, and the in-memory edge client. */
class EdgeClientTest {
    /**
     * Shared by the tests; only its network id and id are used.
     */
    private final Synchronization sync = new Synchronization(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(),
            new Timestamp(System.currentTimeMillis()), NetworkType.EDGE);

    @Test
    void deletesStillRefusedAfterTheRetryThrow() throws Exception {
        try (MockWebServer edge = new MockWebServer()) {
            // One 403 is queued per expected request: two deletes, each sent twice.
            for (int i = 0; i < 4; i++) {
                edge.enqueue(new MockResponse().setResponseCode(403));
            }
            InterServiceTokenProvider tokens = mock(InterServiceTokenProvider.class);
            // The token provider's withRetry returns a consumer that adds no headers, so no token
            // is built.
            when(tokens.withRetry(any())).thenReturn(headers -> { });
            StandardEdgeClient client = new StandardEdgeClient(new RestServiceClient(new RestTemplateBuilder()),
                    "http://" + edge.getHostName() + ":" + edge.getPort(), tokens, "subject", "from");

            // Each delete is expected to throw IllegalStateException after its second 403.
            assertThrows(IllegalStateException.class, () -> client.deleteEndpoint(sync.getNetworkId(), UUID.randomUUID()));
            assertThrows(IllegalStateException.class, () -> client.deleteEndpointGroup(sync.getNetworkId(), UUID.randomUUID()));
            assertEquals(4, edge.getRequestCount(), "each delete is tried twice");
        }
    }

    @Test
    void aRefusedRegistrationEmailIsLoggedAsAFailure() {
        EdgeClient client = mock(EdgeClient.class);
        EdgeEndpoint created = new EdgeEndpoint(UUID.randomUUID(), "Ann Lee", 300, sync.getNetworkId(), sync.getId(),
                "cn=ann", null, true);
        // One geo region is offered and any createEndpoint call returns created, so the email
        // result is the only thing the test varies.
        when(client.getGeoRegions()).thenReturn(Set.of(new GeoRegion(UUID.randomUUID(), "AWS US East 1")));
        when(client.createEndpoint(any(), any(), any(), any(), any(), any())).thenReturn(created);
        when(client.sendEndpointRegistrationEmail(any(), any(), any())).thenReturn(HttpStatus.BAD_REQUEST);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        // Cast to the logback Logger because the slf4j interface has no addAppender; the appender
        // then captures events from EdgeService's logger.
        Logger edgeServiceLog = (Logger) LoggerFactory.getLogger(EdgeService.class);
        edgeServiceLog.addAppender(logged);

        // The refused email does not stop createEndpoint from returning the created endpoint.
        assertEquals(Optional.of(created), new EdgeService(client).createEndpoint(sync, "cn=ann", "Ann Lee", null, null, "ann@example.com"));
        // Detached before asserting, so the shared logger stops feeding this appender.
        edgeServiceLog.detachAppender(logged);
        assertTrue(logged.list.stream().anyMatch(event -> event.getLevel() == Level.ERROR
                && event.getFormattedMessage().contains("Failed to send registration email")));
    }

    @Test
    void removingEndpointsFromAGroupKeepsTheGroup() {
        MockEdgeClient client = new MockEdgeClient();
        EndpointGroup group = client.createEndpointGroup(sync.getNetworkId(), sync.getId(), "Sales", "IMPORT");

        // Removes an id that was never added to the group; the group must still be listed for the
        // sync.
        client.deleteEndpointFromEndpointGroup(sync.getNetworkId(), group.getId(), List.of(UUID.randomUUID()));

        assertEquals(Set.of(group), client.getEndpointGroupsBySyncId(sync.getNetworkId(), sync.getId()));
    }
}
