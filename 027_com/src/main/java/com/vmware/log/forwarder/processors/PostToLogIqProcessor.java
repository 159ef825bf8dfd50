/*
 * Serializes each batch to JSON and POSTs it to streamUri, with the access key, forwarder id and
 * the non-null label fields as headers. The post goes through the async HTTP client, and process
 * returns the same payload without waiting, so the next processor runs before the response
 * arrives. The callback records latency, message count, body length and status in the forwarding
 * metrics. A non-2xx status, a transport failure or a cancellation also marks the
 * ingestion-failure alert meter, because VMC_POP_APE is not the event-forwarding endpoint type.
 * process reads streamUri, accessKey and httpAsyncClient, so a subclass sets them before the first
 * call.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.eventforwarding.EventForwardingMetricUtils;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.EndPointDestinationType;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.xenon.common.Utils;

import java.lang.invoke.MethodHandles;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.util.EntityUtils;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts each batch as JSON to the cloud's ingestion stream, authenticated with the access key and
 * labelled with the tenant, stream and chain the subclass configured. A failed post is reported
 * through metrics and system alerts and is not thrown.
 */
public abstract class PostToLogIqProcessor implements Processor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String AUTH_HEADER = "x-xenon-auth-token";

    protected String url;
    protected String accessKey;
    protected String tenantIdentifier;
    protected String streamName;
    protected boolean billable = true;
    protected String chainName;
    protected boolean reIngestEnabled;
    protected String s3BucketForAuditLogForwarding;
    protected URI streamUri;
    protected CloseableHttpAsyncClient httpAsyncClient;
    protected long httpTimeOutSecs = 30;

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        // Counted here and captured by the callback, which runs later on the client's thread.
        int messages = eventPayload.batch.size();
        String json = JSONUtil.toJSON(eventPayload.batch, 1);
        HttpPost httpPost = new HttpPost(streamUri);
        httpPost.setHeader(AUTH_HEADER, accessKey);
        httpPost.setHeader("agent", LogForwarderUtils.getForwarderId());
        // A null field adds no header at all, rather than an empty one.
        setHeaderIfPresent(httpPost, "lm-tenant-id", tenantIdentifier);
        setHeaderIfPresent(httpPost, "stream", streamName);
        setHeaderIfPresent(httpPost, "chain", chainName);
        setHeaderIfPresent(httpPost, "s3-bucket", s3BucketForAuditLogForwarding);
        // These two flags are always sent, as the text "true" or "false".
        httpPost.setHeader("billable", String.valueOf(billable));
        httpPost.setHeader("re-ingest", String.valueOf(reIngestEnabled));
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        // The start time is in microseconds; the callback subtracts it from the time it runs, so
        // the recorded latency covers the whole round trip.
        long startTimeMicros = Utils.getNowMicrosUtc();
        // The concrete subclass's simple name, so the metrics and alert counts of each subclass
        // are kept apart.
        String endpointIdentifier = getClass().getSimpleName();
        httpAsyncClient.execute(httpPost, new FutureCallback<HttpResponse>() {
            @Override
            public void completed(HttpResponse response) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Consuming the entity closes its content stream; the connection can then be
                // reused even though the body is never read.
                EntityUtils.consumeQuietly(response.getEntity());
                // Only 2xx counts as success: 204 succeeds, while 301 or 404 count as failures.
                boolean successful = statusCode >= 200 && statusCode < 300;
                EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                        EventForwardingMetricUtils.MetricType.PostToEndPoint, successful,
                        Utils.getNowMicrosUtc() - startTimeMicros, messages, json.length(), statusCode);
                if (!successful) {
                    logger.warn("Post to {} failed with status {}", streamUri, statusCode);
                    SystemAlertUtils.updatePostToEndPointFailed(EndPointDestinationType.VMC_POP_APE, endpointIdentifier, messages);
                }
            }

            @Override
            public void failed(Exception e) {
                logger.error("Post to {} failed", streamUri, e);
                // A failure or cancellation has no HTTP status, so failedPost records it as 500.
                failedPost(endpointIdentifier, messages, json.length(), startTimeMicros);
            }

            @Override
            public void cancelled() {
                logger.error("Post to {} cancelled", streamUri);
                failedPost(endpointIdentifier, messages, json.length(), startTimeMicros);
            }
        });
        // This meter is marked when the post is handed to the client, before its outcome is known,
        // so it counts attempts, failed ones included.
        MetricsService.getInstance().getMeter(endpointIdentifier + ".messages-sent").mark(messages);
        return eventPayload;
    }

    private static void setHeaderIfPresent(HttpPost httpPost, String name, String value) {
        if (value != null) {
            httpPost.setHeader(name, value);
        }
    }

    /**
     * Shared by failed and cancelled: records a failed post with a fixed 500 status and counts the
     * messages against the ingestion-failure alert.
     */
    private static void failedPost(String endpointIdentifier, int messages, long bytes, long startTimeMicros) {
        EventForwardingMetricUtils.updateMetrics(endpointIdentifier, EventForwardingMetricUtils.MetricType.PostToEndPoint,
                false, Utils.getNowMicrosUtc() - startTimeMicros, messages, bytes, 500);
        SystemAlertUtils.updatePostToEndPointFailed(EndPointDestinationType.VMC_POP_APE, endpointIdentifier, messages);
    }
}
