package io.taltenor.clientsync.event;

/**
 * Implementations fill in traceId and identityId when publishing.
 */
public interface EventService {
    /**
     * Publishes the given event record.
     *
     * @param eventRecord the event to publish
     *
     * @return an identifier for the published message, or null if it could not be sent.
     *  See https://docs.aws.amazon.com/sns/latest/api/API_Publish.html for details on the SNS response.
     */
    String publishEvent(EventRecord eventRecord);
}
