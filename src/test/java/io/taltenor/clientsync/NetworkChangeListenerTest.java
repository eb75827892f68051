/*
 * Sends network change messages to the broker exchange the service listens on and checks how it
 * reacts: a deleted network loses its syncs, and a network that becomes suspended has autosync
 * turned off with one event published for its network group. Handling is asynchronous, so effects
 * are awaited through the HTTP API.
 */
package io.taltenor.clientsync;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.clientsync.event.EventRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/** Network change messages published on the platform exchange. */
class NetworkChangeListenerTest extends StandInTestBase {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void deletedNetworkLosesItsSyncsAndSuspendedOneItsAutosync() throws Exception {
        UUID deletedNetwork = coreNetwork();
        createSync(deletedNetwork, adBody("sync-secret"));
        UUID suspendedNetwork = coreNetwork();
        UUID syncId = createSync(suspendedNetwork, adBody("sync-secret"));
        // Mutable copy with autoSync on, reused later to turn autosync back on.
        Map<String, Object> configuration = new HashMap<>(configuration(List.of("g"), true, false));
        configuration.put("autoSync", true);
        configure(suspendedNetwork, syncId, configuration);
        String configurationPath = "/networks/" + suspendedNetwork + "/clientsyncs/" + syncId + "/configurations";
        UUID networkGroupId = UUID.randomUUID();

        publish("DELETED", Map.of("resourceType", "network", "resourceId", deletedNetwork, "changeType", "DELETED"));
        // A move from PROVISIONED to SUSPENDED is a new suspension.
        publish("UPDATED", update(suspendedNetwork, "PROVISIONED", networkGroupId));
        await(() -> call(HttpMethod.GET, "/networks/" + deletedNetwork + "/clientsyncs", null).getBody().size() == 0);
        await(() -> !call(HttpMethod.GET, configurationPath, null).getBody().get("autoSync").asBoolean());
        verify(eventService).publishEvent(argThat((EventRecord event) -> networkGroupId.equals(event.getNetworkGroupId())
                && "Autosync disabled due to network suspension".equals(event.getEventDescription())));

        // autoSync is turned back on, then a SUSPENDED to SUSPENDED update is sent, which must
        // leave it on and publish no second event.
        call(HttpMethod.PUT, configurationPath, configuration);
        publish("UPDATED", update(suspendedNetwork, "SUSPENDED", networkGroupId));
        UUID laterNetwork = coreNetwork();
        createSync(laterNetwork, adBody("sync-secret"));
        // Waiting for this later deletion gives the listener time to take the update published
        // before it, before autoSync is read.
        publish("DELETED", Map.of("resourceType", "network", "resourceId", laterNetwork, "changeType", "DELETED"));
        await(() -> call(HttpMethod.GET, "/networks/" + laterNetwork + "/clientsyncs", null).getBody().size() == 0);
        JsonNode stillOn = call(HttpMethod.GET, configurationPath, null).getBody();
        assertTrue(stillOn.get("autoSync").asBoolean(), "a network already suspended changes nothing");
        // times(1) counts every event for this network group over the whole test, so only the
        // first suspension may have published one.
        verify(eventService, times(1)).publishEvent(argThat((EventRecord event) -> networkGroupId.equals(event.getNetworkGroupId())));
        call(HttpMethod.DELETE, "/networks/" + suspendedNetwork + "/clientsyncs/" + syncId, null);
    }

    /**
     * Builds an UPDATED message whose toVersion is always SUSPENDED; fromStatus decides whether it
     * is a change of status.
     */
    private static Map<String, Object> update(UUID networkId, String fromStatus, UUID networkGroupId) {
        return Map.of("resourceType", "network", "resourceId", networkId, "changeType", "UPDATED",
                "fromVersion", Map.of("id", networkId, "status", fromStatus, "networkGroupId", networkGroupId, "name", "n"),
                "toVersion", Map.of("id", networkId, "status", "SUSPENDED", "networkGroupId", networkGroupId, "name", "n"));
    }

    /**
     * Sends the JSON bytes to the Platform-Private exchange with a routing key of
     * resource-change.network. plus the change type, e.g. resource-change.network.DELETED.
     */
    private void publish(String changeType, Map<String, Object> message) throws Exception {
        rabbitTemplate.send("Platform-Private", "resource-change.network." + changeType,
                MessageBuilder.withBody(JSON.writeValueAsBytes(message)).setContentType("application/json").build());
    }
}
