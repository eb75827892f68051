/*
 * Stands in for publishing with EventService by filling in the trace and identity fields and
 * logging the record. Nothing is sent.
 */
package io.taltenor.clientsync.event;

import io.taltenor.common.util.logging.ContextualMdcValues;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

@Slf4j
public class EventServiceMock implements EventService {


    @Override
    public String publishEvent(EventRecord eventRecord) {
        eventRecord.setTraceId("");

        // The identityId is copied from the MDC only when the record has none and the MDC holds
        // one. In every other case it becomes an empty string.
        if(eventRecord.getIdentityId()==null && MDC.get(ContextualMdcValues.identityId.getMdcKey())!=null) {
            eventRecord.setIdentityId(MDC.get(ContextualMdcValues.identityId.getMdcKey()));
        }else {
            eventRecord.setIdentityId("");
        }
        log.info("Published event : {}", eventRecord);
        // Returns the componentId as the identifier.
        return eventRecord.getComponentId();

    }
}
