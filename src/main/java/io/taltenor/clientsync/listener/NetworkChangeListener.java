/*
 * Keeps client syncs in step with network changes reported over RabbitMQ. A Spring bean declares a
 * durable queue bound to the private topic exchange for network DELETED and UPDATED change
 * messages, and networkResourceChangeListener consumes that same queue. A deletion removes every
 * sync listed for the network. An update that moves the network into the suspended status turns
 * off autosync on each of its syncs that has it on and publishes an event for each. The work is
 * done through SynchronizationService, ConfigurationService and EventService, which the
 * constructor injects.
 */
package io.taltenor.clientsync.listener;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.clientsync.datasource.Configuration;
import io.taltenor.clientsync.event.ComponentType;
import io.taltenor.clientsync.event.EventRecord;
import io.taltenor.clientsync.event.EventService;
import io.taltenor.clientsync.event.EventSeverity;
import io.taltenor.clientsync.event.EventType;
import io.taltenor.clientsync.event.MetricType;
import io.taltenor.clientsync.httpentity.SyncHttpEntity;
import io.taltenor.clientsync.service.ConfigurationService;
import io.taltenor.clientsync.service.Network;
import io.taltenor.clientsync.service.SynchronizationService;
import io.taltenor.clientsync.utils.ResourceType;
import io.taltenor.messaging.resource.change.ResourceChangeMessage;
import io.taltenor.messaging.resource.change.ResourceChangeMessageKey;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class NetworkChangeListener {
    private static final String CHANGE_LISTENER_QUEUE_NAME = "Clientsync.network.resourceChangeListener";
    private static final String COMPONENT_NAME = "clientsync";

    private SynchronizationService synchronizationService;
    private ConfigurationService configurationService;
    /**
     * One Jackson mapper for all messages; it converts the from and to versions of update messages
     * into Network objects.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final EventService eventService;

    /**
     * Spring registers the returned queue and both bindings with the broker. The queue survives
     * broker restarts, is not exclusive to one connection and is not deleted when consumers leave;
     * the two routing keys route only deletions and updates of network resources here.
     */
    @Bean
    public Declarables networkChangeListenerDeclarations(
            @Qualifier("Platform-Private")
            final TopicExchange primaryPrivateExchange) {

        Queue resourceChangeListenerQueue = new Queue(CHANGE_LISTENER_QUEUE_NAME,
                true, /*durable*/
                false, /*exclusive*/
                false /*autoDelete*/
                );

        return new Declarables(

                resourceChangeListenerQueue,

                BindingBuilder
                        .bind(resourceChangeListenerQueue)
                        .to(primaryPrivateExchange)
                        .with(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.has()
                                .changeType(ResourceChangeMessage.ChangeType.DELETED)
                                .resourceType("network")
                        )),

                BindingBuilder
                        .bind(resourceChangeListenerQueue)
                        .to(primaryPrivateExchange)
                        .with(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.has()
                                .changeType(ResourceChangeMessage.ChangeType.UPDATED)
                                .resourceType("network")
                        ))
        );

    }

    @Autowired
    public NetworkChangeListener(SynchronizationService synchronizationService, ConfigurationService configurationService, EventService eventService) {
        this.synchronizationService = synchronizationService;
        this.configurationService = configurationService;
        this.eventService = eventService;
    }

    @RabbitListener(queues = CHANGE_LISTENER_QUEUE_NAME, messageConverter = "platformMessageConverter")
    protected void networkResourceChangeListener(ResourceChangeMessage message) {
        // Codes that ResourceType cannot map are logged and the message is dropped without further
        // work; the mapped value is used only for this check.
        ResourceType resourceType = ResourceType.fromCode(message.getResourceType()).orElse(null);
        if (resourceType == null) {
            log.error("Invalid resourceType of '{}' received.  Skipping processing of this message",
                    message.getResourceType());
            return;
        }

        UUID resourceId = message.getResourceId();
        switch (message.getChangeType()) {
            case DELETED:
                deleteSyncsForNetwork(resourceId);
                break;
            case UPDATED:
                // Both versions are read so that only a transition counts, comparing lower-cased
                // status: ACTIVE to Suspended disables autosync, while SUSPENDED to SUSPENDED, or
                // any other edit of an already suspended network, does nothing.
                Network oldNetwork = objectMapper.convertValue(message.getFromVersion(), Network.class);
                Network updatedNetwork = objectMapper.convertValue(message.getToVersion(), Network.class);
                if (!oldNetwork.getStatus().toLowerCase().equals("suspended") && updatedNetwork.getStatus().toLowerCase().equals("suspended")) {
                    disableAutoSyncForNetwork(resourceId, updatedNetwork.getNetworkGroupId());
                }
                break;
            // Change types other than DELETED and UPDATED are ignored.
            default:
                break;
        }
    }

    /**
     * A null id from the message is ignored. Otherwise every sync that the service lists for the
     * network is deleted one at a time; an exception from any delete leaves this method with the
     * rest of the list untouched.
     */
    private void deleteSyncsForNetwork(UUID networkId) {
        if (networkId == null) {
            return;
        }

        List<SyncHttpEntity> syncs = synchronizationService.listSyncsForNetwork(networkId, List.of());
        for (SyncHttpEntity sync : syncs) {
            synchronizationService.deleteSynchronization(sync.getSyncId());
            log.debug("Deleted sync {} for network {} due to network deletion.", sync.getSyncId(), networkId);
        }
    }

    /**
     * Syncs without a configuration, or with autosync already off, are skipped, so a repeated
     * suspension message publishes no new events. For the others the configuration is written back
     * with every stored value except one literal false, so only that setting changes; once
     * autosync is off, SynchronizationScheduler skips the configuration. Each change publishes an
     * info event carrying the network group, the network and the sync id.
     */
    private void disableAutoSyncForNetwork(final UUID networkId, final UUID networkGroupId) {
        List<SyncHttpEntity> syncs = synchronizationService.listSyncsForNetwork(networkId, List.of());
        for (SyncHttpEntity sync : syncs) {
            Optional<Configuration> configOptional = configurationService.getConfigurationBySyncId(sync.getSyncId());
            if (configOptional.isPresent() && configOptional.get().isAutoSync()) {
                Configuration config = configOptional.get();
                configurationService.updateConfiguration(config.getId(), config.getGroupIds(), config.getNameField(), config.getSyncTime(),
                        config.getSyncFrequency(), config.getSyncFrequencyMinutes(),config.getAdminEmail(), config.isEmailEndUsers(),
                        config.isDeleteEndpointAutomatically(), false, config.isSyncDevices(), config.isReissueExpiredEndpointsAutomatically());
                eventService.publishEvent(new EventRecord(
                        MetricType.MOP_EVENT,
                        networkGroupId,
                        networkId,
                        ComponentType.CLIENTSYNC,
                        sync.getSyncId().toString(),
                        COMPONENT_NAME,
                        EventType.LOG,
                        EventSeverity.INFO,
                        "Autosync disabled due to network suspension"));
                log.debug("Disabled autosync for sync {} on network {} due to network beign suspended", sync.getSyncId(), networkId);
            }
        }
    }
}
