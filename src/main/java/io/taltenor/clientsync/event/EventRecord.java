/*
 * Holds one event that EventServiceMock and EventServiceSns publish. It carries the metric
 * category, the network group and network ids, component details, type, severity and description.
 * Lombok generates an eleven-argument constructor and all getters and setters.
 */
package io.taltenor.clientsync.event;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EventRecord {
    private MetricType metricType;
    private UUID networkGroupId;
    private UUID networkId;

    private ComponentType componentType;
    private String componentId;
    private String componentName;

    private EventType eventType;
    private EventSeverity eventSeverity;
    private String eventDescription;
    private String traceId;
    private String identityId;

    /**
     * Leaves traceId and identityId null, so the publishers fill them in from the current span and
     * the MDC.
     */
    public EventRecord(MetricType metricType, UUID networkGroupId, UUID networkId, ComponentType componentType, String componentId, String componentName, EventType eventType, EventSeverity eventSeverity, String eventDescription) {
        this.metricType = metricType;
        this.networkGroupId = networkGroupId;
        this.networkId = networkId;

        this.componentType = componentType;
        this.componentId = componentId;
        this.componentName = componentName;

        this.eventType = eventType;
        this.eventSeverity = eventSeverity;
        this.eventDescription = eventDescription;
    }

}
