package io.taltenor.clientsync.event;

import brave.Tracer;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.logging.ContextualMdcValues;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

@Slf4j
public class EventServiceSns implements EventService {

   private AmazonSNS snsClient;
   private String topicArn;
   private final ObjectMapper objectMapper = new ObjectMapper();
   private final Tracer tracer;

   /**
    * The constructor calls SNS, so building this service needs a reachable SNS client; createTopic
    * returns the existing topic's ARN when the topic already exists.
    */
   public EventServiceSns(AmazonSNS snsClient, String topicName, Tracer tracer){
      this.snsClient = snsClient;
      //Resolve the topic ARN, creating the topic if it doesn't exist yet.
      CreateTopicResult createRes = snsClient.createTopic(topicName);
      this.topicArn = createRes.getTopicArn();
      this.tracer=tracer;
   }



    @Override
    public String publishEvent(EventRecord eventRecord) {
        // only fill in the traceId if the caller didn't set one
        if (eventRecord.getTraceId() == null) {
            // capture the current traceId
            eventRecord.setTraceId(tracer.currentSpan()==null?"":tracer.currentSpan().context().traceIdString());
        }
        // Left null if the MDC has no identityId for this thread.
        if (eventRecord.getIdentityId() == null) {
            // Pull the identityId out of MDC
            eventRecord.setIdentityId(MDC.get(ContextualMdcValues.identityId.getMdcKey()));
        }

        // If serialization fails this stays null and the publish below still runs with a null
        // message; the resulting SNS error is caught and null is returned.
        String eventRecordJson=null;
        try{
            //Object to JSON String
            eventRecordJson=objectMapper.writeValueAsString(eventRecord);
        } catch (JsonProcessingException e) {
            log.warn("The event record {} could not be written to JSON for tx to the SNS topic.  As a result, this event will not be sent, but the requesting thread will continue processing.",eventRecord,e);
        }

        // Message body is the record's JSON, using the enums' JsonValue strings.
        PublishRequest publishRequest=new PublishRequest(topicArn,eventRecordJson);
        try{
           PublishResult publishResult=snsClient.publish(publishRequest);
           log.debug("Event record {} sent via SNS, which responded {}",eventRecord, publishResult);
           // The SNS message id is returned only on success; every failure path returns null.
           return publishResult.getMessageId();
        }catch(Exception e){ //Catch runtime exceptions for failure to publish so they don't terminate the thread this is running on.
           //Log the message but allow processing to continue. Loss of events is tolerated and won't stop the service.
            log.warn("The AWS publish request {} could not be tx to the SNS topic (exception within AWS publish call.)   As a result, this event will not be sent, but the requesting thread will continue processing.",publishRequest,e);
           return null;
        }
    }
}
