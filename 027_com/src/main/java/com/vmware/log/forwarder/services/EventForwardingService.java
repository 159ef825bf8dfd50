/*
 * Accepts a POST describing one batch of events and forwards it to a destination chosen by the
 * request: syslog over UDP or TCP, or an HTTP endpoint for any other type. Each request records
 * its id, name and endpoint in the shared LogForwarderConfigProperties.logForwardingIdVsConfig
 * map, builds and initializes a fresh processor from the request fields, then hands it the
 * payload. Success writes a fixed JSON result; an exception from forwarding raises a post-failed
 * system alert for the id and message count and is reported on the future.
 */
package com.vmware.log.forwarder.services;

import com.google.common.base.Enums;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventBatch;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.PostToEndPointProcessor;
import com.vmware.log.forwarder.processors.PostToTcpProcessor;
import com.vmware.log.forwarder.processors.PostToUdpProcessor;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.EndPointDestinationType;
import com.vmware.log.forwarder.utils.EventForwardingUtils;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.http.entity.ContentType;
import org.json.simple.JSONObject;

public class EventForwardingService implements BaseService {
    public static final String SELF_LINK = "/log-forwarder/forward-events";

    /**
     * Builds a TCP processor config from the request's id, syslog host and port, initializes the
     * processor before use, then parses the json string into Event objects and sends them as one
     * EventPayload batch.
     */
    static void postToTcp(ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        PostToTcpProcessor postToTcpProcessor = new PostToTcpProcessor();
        JSONObject postToTcpProcessorConfig = new JSONObject();
        postToTcpProcessorConfig.put("endpointIdentifier", forwardEventsRequestBody.id);
        postToTcpProcessorConfig.put("syslogHost", forwardEventsRequestBody.syslogHost);
        postToTcpProcessorConfig.put("syslogPort", forwardEventsRequestBody.syslogPort);

        postToTcpProcessor.initializeProcessor(postToTcpProcessorConfig);

        List<Event> eventList = EventForwardingUtils.stringToEventList(forwardEventsRequestBody.json);
        EventPayload eventPayload = new EventPayload(new EventBatch());
        eventPayload.batch.addAll(eventList);
        postToTcpProcessor.process(eventPayload);
    }

    /**
     * Same steps as postToTcp but with the UDP processor; the port is passed on as the string it
     * arrived as.
     */
    static void postToUdp(ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        PostToUdpProcessor postToUdpProcessor = new PostToUdpProcessor();
        JSONObject postToUdpProcessorConfig = new JSONObject();
        postToUdpProcessorConfig.put("endpointIdentifier", forwardEventsRequestBody.id);
        postToUdpProcessorConfig.put("syslogHost", forwardEventsRequestBody.syslogHost);
        postToUdpProcessorConfig.put("syslogPort", forwardEventsRequestBody.syslogPort);

        postToUdpProcessor.initializeProcessor(postToUdpProcessorConfig);

        List<Event> eventList = EventForwardingUtils.stringToEventList(forwardEventsRequestBody.json);
        EventPayload eventPayload = new EventPayload(new EventBatch());
        eventPayload.batch.addAll(eventList);
        postToUdpProcessor.process(eventPayload);
    }

    @Override
    public void handlePost(CompletableFuture future, RoutingContext routingContext) {
        processPost(future, routingContext);
    }

    private void processPost(CompletableFuture future, RoutingContext routingContext) {
        ForwardEventsRequestBody forwardEventsRequestBody = RequestUtils.getBody(routingContext,
                ForwardEventsRequestBody.class);

        // A missing or foreign lemansAgentId only marks the incorrect-destination meter; the
        // events are still forwarded below.
        if (forwardEventsRequestBody.lemansAgentId == null
                || !forwardEventsRequestBody.lemansAgentId.equals(LogForwarderUtils.getLemansAgentId())) {
            MetricsService.getInstance().getMeter("event-forwarding-incorrect-destination-packets").mark();
        }

        // The alert raised on failure is always tagged as an event-forwarding endpoint, whatever
        // transport was used.
        EndPointDestinationType endPointDestinationType = EndPointDestinationType.EVENT_FORWARDING_ENDPOINT;
        // update the static map with the details for this id
        LogForwarderConfigProperties.logForwardingIdVsConfig.put(forwardEventsRequestBody.id,
                new ImmutablePair<>(forwardEventsRequestBody.name, forwardEventsRequestBody.endpoint));
        // The map entry is written before forwarding and stays even if the send below fails; a
        // repeated id replaces the earlier name and endpoint.
        try {
            // A null or unmatched endPointType becomes unknown and so goes to HTTP; the match is
            // by exact, case-sensitive constant name, so "TCP" rather than "tcp" also falls to
            // HTTP.
            EventForwardingUtils.EndPointType endPointType = forwardEventsRequestBody.endPointType == null
                    ? EventForwardingUtils.EndPointType.unknown
                    : Enums.getIfPresent(EventForwardingUtils.EndPointType.class, forwardEventsRequestBody.endPointType).or(EventForwardingUtils.EndPointType.unknown);
            switch (endPointType) {
                case udp:
                    postToUdp(forwardEventsRequestBody);
                    break;
                case tcp:
                    postToTcp(forwardEventsRequestBody);
                    break;
                default:
                    postToHttp(forwardEventsRequestBody);
                    break;
            }
            // The response body is the same fixed string for every transport and is only set after
            // the chosen send returned without throwing.
            RequestUtils.setResponse(future, "{\"result\":\"SUCCESS\"}", ContentType.APPLICATION_JSON.toString(), new HashMap<>());
        } catch (Exception e) {
            // numberOfMessages is taken from the request as given, so the alert counts what the
            // caller declared, which may be null.
            SystemAlertUtils.updatePostToEndPointFailed(endPointDestinationType, forwardEventsRequestBody.id, forwardEventsRequestBody.numberOfMessages);
            RequestUtils.setException(future, e);
        }
    }

    /**
     * Unlike the syslog paths, the HTTP path posts the raw json string unparsed, together with the
     * caller's headers and declared message count, to the request's endpoint URL.
     */
    private void postToHttp(ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        PostToEndPointProcessor postToEndPointProcessor = new PostToEndPointProcessor();
        JSONObject postToEndPointProcessorConfig = new JSONObject();
        postToEndPointProcessorConfig.put("endpointIdentifier", forwardEventsRequestBody.id);
        postToEndPointProcessorConfig.put("endPointType",
                EndPointDestinationType.EVENT_FORWARDING_ENDPOINT.toString());
        postToEndPointProcessorConfig.put("url", forwardEventsRequestBody.endpoint);

        postToEndPointProcessor.initializeProcessor(postToEndPointProcessorConfig);
        postToEndPointProcessor.postPayloadToHttpEndPoint(forwardEventsRequestBody.json, forwardEventsRequestBody.numberOfMessages, forwardEventsRequestBody.headers);
    }

    @NoArgsConstructor
    @Getter
    @Setter
    public static class ForwardEventsRequestBody {
        String json;
        String endpoint;
        Map<String, String> headers;
        String id;
        String name;
        String lemansAgentId;
        Integer numberOfMessages;
        String syslogHost;
        String syslogPort;
        String endPointType;

        /**
         * Leaves out name and lemansAgentId, and prints the whole json payload.
         */
        @Override
        public String toString() {
            return "ForwardEventsRequestBody{" +
                    "json='" + json + '\'' +
                    ", endpoint='" + endpoint + '\'' +
                    ", headers=" + headers +
                    ", id='" + id + '\'' +
                    ", numberOfMessages=" + numberOfMessages +
                    ", syslogHost='" + syslogHost + '\'' +
                    ", syslogPort='" + syslogPort + '\'' +
                    ", endPointType='" + endPointType + '\'' +
                    '}';
        }
    }
}
