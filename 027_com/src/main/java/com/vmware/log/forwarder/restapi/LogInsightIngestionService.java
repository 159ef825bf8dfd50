/*
 * Accepts log payloads by POST and wraps each body in an event payload. The payload is tagged with
 * a structure name chosen from the user agent and with the referer's host. Flags in the
 * forwarder's startup arguments pick what happens next: parse and run the component's processors
 * inline, drop the payload to simulate queueing, or add it to an in-memory buffer that the
 * instance starts draining at construction. The client gets ok unless the buffer refuses the
 * payload, in which case it gets 503. Timing, request counts and, for agent senders, blob and
 * message counts per referer are metered.
 */
package com.vmware.log.forwarder.restapi;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.cfapi.StructureFactory;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.processors.Processor;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.apache.http.entity.ContentType;

public class LogInsightIngestionService implements BaseService {
    public static final String SELF_LINK = "/api/v1/messages/ingest";

    /**
     * This prefix yields names such as LogInsightIngestionService.rest-api.requests.
     */
    private static final String METER_PREFIX = LogInsightIngestionService.class.getSimpleName() + ".rest-api";
    private RestApiPayloadInMemoryBuffer restApiPayloadInMemoryBuffer = null;

    /**
     * Marked with each body's length.
     */
    private final Meter payloadInBytesMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(getClass().getSimpleName(), "payloadsize-in-bytes"));

    private ComponentConfig componentConfig;

    public LogInsightIngestionService(String componentName) {

        // componentName is looked up in componentConfigMap. The resulting config sets up the
        // buffer and supplies the processor list used in queue-less mode.
        componentConfig = LogForwarderConfigProperties.componentConfigMap.get(componentName);
        
        restApiPayloadInMemoryBuffer = new RestApiPayloadInMemoryBuffer(componentConfig);
        // Draining is started once, here at construction, before any POST is handled.
        restApiPayloadInMemoryBuffer.dequeueMessagesAndSend();
    }

    /**
     * Handles response to POST calls on the service.
     */
    @Override
    public void handlePost(CompletableFuture future, RoutingContext routingContext) {
        processPost(future, routingContext);
    }

    
    private void processPost(CompletableFuture future, RoutingContext routingContext) {
        String body = routingContext.getBodyAsString();
        // The body's character count, or 0 when there is no body. It is both metered and passed
        // into the payload as its length.
        long contentLength = body == null ? 0 : body.length();
        long startTime = System.nanoTime();
        MetricsService.getInstance().getMeter("rest-api-blob-received").mark();
        payloadInBytesMeter.mark(contentLength);

        // create event payload object
        EventPayload eventPayload =
                EventPayload.createEventPayload(body, "TENANT", "ORG", EventPayload.PayloadType.LOGS, contentLength,
                        new HashMap<>(), false);

        boolean isLiAgent = false; 

        String userAgent = RequestUtils.getRequestHeader(routingContext, "user-agent");
        
        StructureFactory.Structure structureObj = StructureFactory.Structure.LI_SERVER_CFAPI;

        // A user agent containing li-agent selects the agent structure and turns on the
        // per-referer meters below. Any other or missing user agent uses the server structure.
        if (userAgent != null && userAgent.contains("li-agent")) {
            isLiAgent = true;
            structureObj = StructureFactory.Structure.LI_AGENT_CFAPI;
        }
        
        // add structure name
        eventPayload.requestHeaders.put("structure", structureObj.name());

        // add referer info if available
        String referer = RequestUtils.getReferer(routingContext);
        // The referer is reduced to its host before being stored on the payload.
        addReferer(eventPayload, referer);

        boolean isAddSuccessful = true;
    	// There are three exclusive modes, checked in order: queue-less execution runs parsing and
    	// processors inline, fake queueing drops the payload, and otherwise the payload is
    	// buffered. Only the buffered mode can set isAddSuccessful to false. A failure during
    	// inline processing is only metered, and the client still gets ok.
    	if (LogForwarderConfigProperties.logForwarderArgs != null 
        		&& Boolean.TRUE.equals(LogForwarderConfigProperties.logForwarderArgs.queueLessExecution)) {
    		//Simulating in-process execution of parser and cf-api without actually queueing data

    		// check if exception occurs while executing the processors 
    		try {
    			// Parsing the body to apply CF	
    			LogForwarderUtils.parseJSON(eventPayload, structureObj);
    			
		    	// add forwarder-id if present
		    	LogForwarderUtils.addForwarderIdIfNeeded(eventPayload);
    			
    			// execute the processors after parsing
    			for (Processor processor : componentConfig.processors) {
		    		// With fakeProcess set, every processor is skipped, but parsing and
		    		// forwarder-id tagging have already run.
		    		if (LogForwarderConfigProperties.logForwarderArgs != null 
		    				&& Boolean.TRUE.equals(LogForwarderConfigProperties.logForwarderArgs.fakeProcess)) {
			    		//fake it		
		    			continue;
		    		}
		    		
		    		// Each processor receives the previous one's output, so the order of
		    		// componentConfig.processors matters.
		    		eventPayload = processor.process(eventPayload);
		    	}
    			
    			// in case of any exception in processing
    		} catch (Throwable t) {
    			// meter the failure
                MetricsService.getInstance().getMeter("rest-api-buffer-processing-failures-"
                        + componentConfig.component).mark();
    		}

    	} else if (LogForwarderConfigProperties.logForwarderArgs != null 
        		&& Boolean.TRUE.equals(LogForwarderConfigProperties.logForwarderArgs.fakeQueue)) {
    		// fake queueing: do nothing
    	} else {
    		// false means the buffer refused the payload, and the reply becomes 503.
    		isAddSuccessful = restApiPayloadInMemoryBuffer.addEventPayloadToQueue(eventPayload);
    	}

        // The meter names embed the raw referer, not the host stored by addReferer, so a missing
        // referer yields names like li-agent-null-blobs-received. The message meter is marked with
        // the payload's batch size at this point, after any processing.
        if (isLiAgent) {
            MetricsService.getInstance()
                    .primaryRegistry.meter("li-agent-" + referer + "-blobs-received")
                    .mark();
            MetricsService.getInstance()
                    .primaryRegistry.meter("li-agent-" + referer + "-messages-received")
                    .mark(eventPayload.batch.size());
        }
        
        // metrics
        long timeTaken = (System.nanoTime() - startTime) / 1000; //in microseconds
        // Covers payload creation, tagging and the chosen mode. For example, 1,500,000 ns becomes
        // 1500 microseconds.
        MetricsService.getInstance().getHistogram(METER_PREFIX + ".timetaken-in-micros").update(timeTaken);
        MetricsService.getInstance().getMeter(METER_PREFIX + ".requests").mark();

        // send response
        if (isAddSuccessful) {
            // Also returned when inline processing failed or fake queueing dropped the payload.
            RequestUtils.setResponse(future, "{\"status\":\"ok\"}", ContentType.APPLICATION_JSON.toString(),
                    new HashMap<>());
        } else {
            // Returned only when the buffer refuses the payload. HTTP 503 marks the refusal as
            // temporary.
            RuntimeException e = new RuntimeException("Server is Busy");
            RequestUtils.setException(future, e, HttpURLConnection.HTTP_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * Stores the referer's host under REFERER_HEADER, falling back to the whole referer when no
     * host can be extracted. A null referer adds nothing.
     */
    private void addReferer(EventPayload eventPayload, String referer) {
        try {
            if (referer != null) {
                // For a full URL this keeps only the host name, dropping the scheme, port and
                // path.
                String host = new URI(referer).getHost();

                if (host == null) {
                    // if it's only ip: 10.10.10.10:80
                    host = referer;
                }

                eventPayload.requestHeaders.put(LogForwarderUtils.REFERER_HEADER, host);
            }

        } catch (Exception ex) {
            // A referer that is not a valid URI is stored unchanged, so the header still reaches
            // the payload.
            eventPayload.requestHeaders.put(LogForwarderUtils.REFERER_HEADER, referer);
        }
    }

}
