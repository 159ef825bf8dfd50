/*
 * Handles POST requests that test a log-forwarding destination. The body is parsed into a
 * ForwardEventsRequestBody, given a fresh test id, and dispatched by its endPointType to a UDP
 * send, a TCP send, or an HTTP post through a newly built PostToEndPointProcessor. Each path
 * yields a TestConnectionResponse that is logged and written to the future as JSON. Any exception
 * thrown during dispatch is logged and handed to RequestUtils.setException instead.
 */
package com.vmware.log.forwarder.services;

import com.google.common.base.Enums;
import com.vmware.ingestion.eventforwarding.TestConnectionResponse;
import com.vmware.log.forwarder.processors.PostToEndPointProcessor;
import com.vmware.log.forwarder.services.EventForwardingService.ForwardEventsRequestBody;
import com.vmware.log.forwarder.utils.EventForwardingUtils.EndPointType;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.xenon.common.Utils;

import io.vertx.ext.web.RoutingContext;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.http.entity.ContentType;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogForwardingTestConnectionService implements BaseService {

    public static final String SELF_LINK = "/log-forwarder/test-log-forwarding-connection";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public void handlePost(CompletableFuture completableFuture, RoutingContext routingContext) {
        processPost(completableFuture, routingContext);
    }

    /**
     * Parsing the body and assigning the id happen before the try block. A failure at either step
     * propagates out of this method rather than reaching setException.
     */
    private void processPost(CompletableFuture completableFuture, RoutingContext routingContext) {
        ForwardEventsRequestBody forwardEventsRequestBody = RequestUtils.getBody(routingContext,
                EventForwardingService.ForwardEventsRequestBody.class);
        // Any client-supplied id is overwritten with a random UUID-based one, so each test run has
        // its own identifier. The HTTP path passes this id on as endpointIdentifier.
        forwardEventsRequestBody.id = "test-connection-id-" + UUID.randomUUID().toString();
        logger.warn("received request for log-forwarding test-connection request=" + Utils.toJson(forwardEventsRequestBody));

        try {
            // A null or unmatched type name maps to unknown. Matching uses the exact enum constant
            // name, so "udp" selects the UDP branch, but "UDP" does not and falls through to the
            // HTTP branch.
            EndPointType endpointType = forwardEventsRequestBody.endPointType == null
                    ? EndPointType.unknown
                    : Enums.getIfPresent(EndPointType.class, forwardEventsRequestBody.endPointType).or(EndPointType.unknown);
            TestConnectionResponse response;
            switch (endpointType) {
                case udp:
                    response = testUdpConnection(forwardEventsRequestBody);
                    break;
                case tcp:
                    response = testTcpConnection(forwardEventsRequestBody);
                    break;
                // Every type other than udp and tcp, including unknown, is tested as an HTTP
                // endpoint.
                default:
                    response = getResponseForHttp(forwardEventsRequestBody);
                    break;
            }

            logger.warn("response for log-forwarding test-connection request=" + Utils.toJson(response));
            RequestUtils.setResponse(completableFuture, response, ContentType.APPLICATION_JSON.toString(), new HashMap<>());
        } catch (Exception e) {
            logger.error("exception in log-forwarding test-connection workflow ", e);
            RequestUtils.setException(completableFuture, e);
        }
    }

    /**
     * Returns 200 as soon as postToTcp returns without throwing. No reply from the endpoint is
     * read here, so the response text asks the caller to confirm that the message arrived.
     */
    private TestConnectionResponse testTcpConnection(final ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        EventForwardingService.postToTcp(forwardEventsRequestBody);
        final TestConnectionResponse testConnectionResponse = new TestConnectionResponse();
        testConnectionResponse.statusCode = 200;
        testConnectionResponse.response = "Message posted to tcp endpoint. Kindly verify";
        return testConnectionResponse;
    }

    /**
     * Follows the same contract as the TCP test, but sends through postToUdp.
     */
    private TestConnectionResponse testUdpConnection(final ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        EventForwardingService.postToUdp(forwardEventsRequestBody);
        final TestConnectionResponse testConnectionResponse = new TestConnectionResponse();
        testConnectionResponse.statusCode = 200;
        testConnectionResponse.response = "Message posted to udp endpoint. Kindly verify";
        return testConnectionResponse;
    }

    /**
     * A fresh processor is configured on every call with the generated test id and the request's
     * endpoint URL. It is then asked to post body.json with the request headers, and its response,
     * status code included, is returned unchanged.
     */
    private TestConnectionResponse getResponseForHttp(final ForwardEventsRequestBody forwardEventsRequestBody) throws Exception {
        final PostToEndPointProcessor postToEndPointProcessor = new PostToEndPointProcessor();
        final JSONObject postToEndPointProcessorConfig = new JSONObject();
        postToEndPointProcessorConfig.put("endpointIdentifier", forwardEventsRequestBody.id);
        postToEndPointProcessorConfig.put("url", forwardEventsRequestBody.endpoint);
        postToEndPointProcessor.initializeProcessor(postToEndPointProcessorConfig);
        logger.warn(String.format("Test connection service is invoked with body = %s", forwardEventsRequestBody.json));
        return postToEndPointProcessor.testConnectionToHttpEndpoint(forwardEventsRequestBody.json, forwardEventsRequestBody.headers);
    }
}
