/*
 * Serialises a payload's batch to JSON and POSTs it asynchronously through an Apache async HTTP
 * client registered under a shared name. process returns as soon as the request is fired, and the
 * outcome is handled in callbacks. initializeProcessor reads url, endpointIdentifier, an optional
 * endPointType and an optional timeout, and creates the shared client only if none exists under
 * that name yet. A per-instance AtomicInteger tracks requests still waiting for a callback. Once
 * it exceeds the global limit in LogForwarderConfigProperties, batches are dropped and metered.
 * Every non-2xx reply, exception, failure or cancellation updates the forwarding metrics and
 * reports the batch's messages to system alerts. testConnectionToHttpEndpoint is a blocking
 * variant that waits up to LATCH_TIMEOUT seconds for the reply.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventBatch;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.eventforwarding.EventForwardingMetricUtils;
import com.vmware.ingestion.eventforwarding.TestConnectionResponse;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.httpclient.HttpClientUtils;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.EndPointDestinationType;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.xenon.common.Utils;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostToEndPointProcessor implements Processor {

    /**
     * In seconds; only testConnectionToHttpEndpoint waits on it.
     */
    private static final long LATCH_TIMEOUT = 10;
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String HTTP_CLIENT_NAME = "POST_TO_END_POINT";

    private String url;
    /**
     * Incremented before each async post and decremented by exactly one of the three callbacks. It
     * is per instance, while the limit it is checked against is global.
     */
    private AtomicInteger inFlightCount = new AtomicInteger(0);
    private String endpointIdentifier;
    private EndPointDestinationType endPointType;
    /**
     * Static and read only when the shared client is created. A timeout set by a later instance
     * updates the field but does not change a client that already exists.
     */
    private static int httpCallTimeOutMilliSec = 2000;
    private MetricsService metricsService = MetricsService.getInstance();

    @Override
    public void initializeProcessor(JSONAware jsonAware) {
        JSONObject jsonObject = (JSONObject) jsonAware;
        // url and endpointIdentifier are required; a missing key throws a NullPointerException
        // from toString.
        url = jsonObject.get("url").toString();
        endpointIdentifier = jsonObject.get("endpointIdentifier").toString();

        //endPointType may be absent from the configuration, in which case it stays null
        Object endPointTypeObj = jsonObject.get("endPointType");
        if (endPointTypeObj != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant of the
            // enum.
            endPointType = EndPointDestinationType.valueOf(endPointTypeObj.toString());
        }
        if (jsonObject.containsKey("httpTimeoutMilliSecs")) {
            // A non-numeric value throws NumberFormatException here.
            httpCallTimeOutMilliSec = Integer.parseInt(jsonObject.get("httpTimeoutMilliSecs").toString());
        }
        // Every instance posts through this one named client, so it is created only by the first
        // instance that finds none.
        if (HttpClientUtils.getHttpClient(HTTP_CLIENT_NAME) == null) {
            HttpClientUtils.createAsyncHttpClient(HTTP_CLIENT_NAME, httpCallTimeOutMilliSec, Boolean.FALSE);
        }
    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        // Taken from the batch before serialising; the callbacks use it for metrics and alert
        // counts.
        int msgsInBlob = eventPayload.batch.size();
        EventBatch batch = eventPayload.batch;
        String json = JSONUtil.toJSON(batch, 1);
        // HTTP errors do not surface as exceptions here; they are reported later in the callbacks,
        // after process has returned.
        postPayloadToHttpEndPoint(json, msgsInBlob);
        return eventPayload;
    }

    public void postPayloadToHttpEndPoint(String json, int msgsInBlob) throws Exception {
        // Same post with no caller-supplied headers.
        postPayloadToHttpEndPoint(json, msgsInBlob, null);
    }

    /**
     * Unlike the main post, this call is synchronous: it bypasses the in-flight limit, skips
     * metrics and alerts, and rethrows whatever the callback recorded.
     */
    public TestConnectionResponse testConnectionToHttpEndpoint(String json, Map<String, String> headers) throws Exception {
        //only header names are logged, values may carry credentials
        logger.warn(String.format("test connection to http endpoint %s , headers=%s", json,
                Utils.toJson(headers == null ? null : headers.keySet())));
        CountDownLatch createTestConnectionLatch = new CountDownLatch(1);
        HttpPost httpPost = new HttpPost(url);
        // A one-element array lets the anonymous callback store an error, because captured locals
        // must be effectively final.
        Exception[] exception = new Exception[1];
        TestConnectionResponse testResponse = new TestConnectionResponse();
        if (headers != null && headers.size() > 0) {
            headers.forEach((headerKey, headerValue) -> {
                httpPost.setHeader(headerKey, headerValue);
            });
        }
        httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        // Every callback path counts the latch down, so the wait below ends as soon as any outcome
        // arrives.
        HttpClientUtils.getHttpClient(HTTP_CLIENT_NAME).execute(httpPost, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                try {
                    StatusLine statusLine = response.getStatusLine();
                    testResponse.statusCode = statusLine.getStatusCode();
                    testResponse.response = HttpClientUtils.readResponse(response);
                    EntityUtils.consumeQuietly(response.getEntity());
                    logger.warn("test connection call completed response=" + Utils.toJson(testResponse));
                } catch (Exception e) {
                    exception[0] = e;
                    logger.error("Exception in post to end point workflow", e);
                } finally {
                    createTestConnectionLatch.countDown();
                }
            }

            @Override
            public void failed(Exception e) {
                exception[0] = e;
                logger.error("Exception in post to end point workflow for test connection (failed)", e);
                createTestConnectionLatch.countDown();
            }

            @Override
            public void cancelled() {
                // A cancellation carries no exception, so the caller receives a RuntimeException
                // with no message.
                exception[0] = new RuntimeException();
                logger.error("Exception in post to end point workflow for test connection (cancelled)");
                createTestConnectionLatch.countDown();
            }
        });

        // The boolean result of await is ignored. If no callback arrives within 10 seconds, the
        // method returns testResponse with its fields unset and throws nothing.
        createTestConnectionLatch.await(LATCH_TIMEOUT, TimeUnit.SECONDS);
        if (exception[0] != null) {
            throw exception[0];
        }
        return testResponse;
    }

    public void postPayloadToHttpEndPoint(String json, int msgsInBlob, Map<String, String> headers) throws Exception {
        //Step 0: do in-flight checking first
        if ((LogForwarderConfigProperties.inflightOperationsCount.intValue() > 0) &&
                ((inFlightCount.get() > LogForwarderConfigProperties.inflightOperationsCount.intValue()))) {
            // A drop needs a positive global limit and a count above it, so a limit of 0 or less
            // disables the check. Example: with a limit of 5, a count of 5 still proceeds and
            // rises to 6, and the next call is dropped, so up to limit+1 posts can be waiting at
            // once.
            MetricsService.getInstance().getMeter("in-flight-operation-queue-full-blobs-dropped-" + endpointIdentifier).mark();
            MetricsService.getInstance().getMeter("in-flight-operation-queue-full-messages-dropped-" + endpointIdentifier).mark(msgsInBlob);
            // A dropped batch is also reported to system alerts as a failed post.
            computePostFailedForSystemAlerts(msgsInBlob);
            return;
        }

        //Step 1: Increment number in-flight operations
        inFlightCount.incrementAndGet();

        // Caller headers are applied after the four defaults, so setHeader lets them replace
        // timestamp, structure, format or agent.
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("timestamp", Instant.now().toString());
        httpPost.setHeader("structure", "default");
        httpPost.setHeader("format", "syslog");
        httpPost.setHeader("agent", LogForwarderUtils.getForwarderId());
        if (headers != null && headers.size() > 0) {
            headers.forEach((headerKey, headerValue) -> {
                httpPost.setHeader(headerKey, headerValue);
            });
        }
        // The tenant and org headers are set last, so they override caller headers with the same
        // names.
        if (LogForwarderConfigProperties.logForwarderArgs.tenantId != null) {
            httpPost.setHeader("lm-tenant-id", LogForwarderConfigProperties.logForwarderArgs.tenantId);
        }
        if (LogForwarderConfigProperties.logForwarderArgs.orgId != null) {
            httpPost.setHeader("vmc-org-id", LogForwarderConfigProperties.logForwarderArgs.orgId);
        }



        //Step 2: Now Fire an async HTTP call
        httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
        // Taken just before execute, so the recorded latency covers the whole round trip up to the
        // callback.
        long startTimeMicros = Utils.getNowMicrosUtc();
        HttpClientUtils.getHttpClient(HTTP_CLIENT_NAME).execute(httpPost, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                // Decremented before anything that could throw, so the counter goes down even if
                // response handling fails.
                inFlightCount.decrementAndGet();
                // Set once a non-2xx reply has been alerted, so that an exception thrown
                // afterwards, e.g. by updateMetrics, does not alert the same batch twice.
                boolean alerted = false;
                try {
                    StatusLine statusLine = response.getStatusLine();
                    int responseCode = statusLine.getStatusCode();
                    long endTimeMicros = Utils.getNowMicrosUtc();
                    boolean postSuccessful = false;
                    // Only 2xx counts as success. A 404 or 500 body is read and logged with the
                    // endpoint details.
                    if (responseCode < 200 || responseCode > 299) {
                        String responseStr = HttpClientUtils.readResponse(response);
                        logger.error(String.format("post to end point failed, with endpointIdentifier=%s, url=%s, response-code=%s, response=%s",
                                endpointIdentifier, url, responseCode, responseStr));
                        computePostFailedForSystemAlerts(msgsInBlob);
                        alerted = true;
                    } else {
                        postSuccessful = true;
                    }
                    // Drains the response body whether or not the status was a success.
                    EntityUtils.consumeQuietly(response.getEntity());
                    // The payload size is the UTF-8 byte length of the serialised JSON, computed
                    // again in each callback.
                    EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                            EventForwardingMetricUtils.MetricType.PostToEndPoint,
                            postSuccessful,
                            (endTimeMicros - startTimeMicros),
                            msgsInBlob,
                            json.getBytes(StandardCharsets.UTF_8).length,
                            responseCode);
                } catch (Exception e) {
                    logger.error(String.format("Exception in post to end point workflow, with endpointIdentifier=%s, url=%s",
                            endpointIdentifier, url), e);
                    long endTimeMicros = Utils.getNowMicrosUtc();
                    // Negative codes stand apart from real HTTP statuses in the metrics: -1 is an
                    // exception while handling a reply, -2 a failed request, -3 a cancelled one.
                    EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                            EventForwardingMetricUtils.MetricType.PostToEndPoint,
                            false,
                            (endTimeMicros - startTimeMicros),
                            msgsInBlob,
                            json.getBytes(StandardCharsets.UTF_8).length,
                            -1);
                    if (!alerted) {
                        computePostFailedForSystemAlerts(msgsInBlob);
                    }

                }
            }

            /** Invoked when the operation fails. */
            @Override
            public void failed(final Exception e) {
                // A failed request never receives a status, so it is always alerted.
                logger.error(String.format("Exception in post to end point workflow(failed), with endpointIdentifier=%s, url=%s",
                        endpointIdentifier, url), e);
                inFlightCount.decrementAndGet();
                long endTimeMicros = Utils.getNowMicrosUtc();
                EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                        EventForwardingMetricUtils.MetricType.PostToEndPoint,
                        false,
                        (endTimeMicros - startTimeMicros),
                        msgsInBlob,
                        json.getBytes(StandardCharsets.UTF_8).length,
                        -2);
                computePostFailedForSystemAlerts(msgsInBlob);
            }

            /** Invoked when the operation is cancelled. */
            @Override
            public void cancelled() {
                // A cancelled request is recorded and alerted the same way as a failure, with code
                // -3.
                logger.error(String.format("Exception in post to end point workflow(cancelled), with endpointIdentifier=%s, url=%s",
                        endpointIdentifier, url));
                inFlightCount.decrementAndGet();
                long endTimeMicros = Utils.getNowMicrosUtc();
                EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                        EventForwardingMetricUtils.MetricType.PostToEndPoint,
                        false,
                        (endTimeMicros - startTimeMicros),
                        msgsInBlob,
                        json.getBytes(StandardCharsets.UTF_8).length,
                        -3);
                computePostFailedForSystemAlerts(msgsInBlob);
            }
        });
    }

    private void computePostFailedForSystemAlerts(int msgsFailedToPost) {
        // endPointType is passed as is and stays null when the config did not set it.
        SystemAlertUtils.updatePostToEndPointFailed(endPointType, endpointIdentifier, msgsFailedToPost);
    }


    @Override
    public String toString() {
        return "PostToEndPointProcessor{" +
                "url='" + url + '\'' +
                ", endpointIdentifier='" + endpointIdentifier + '\'' +
                '}';
    }
}
