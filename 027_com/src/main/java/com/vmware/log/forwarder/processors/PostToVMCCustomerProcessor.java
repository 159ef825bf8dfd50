/*
 * Posts customer log batches through the posting logic inherited from PostToLogIqProcessor, after
 * cutting every event down to a fixed set of allowed fields. initializeProcessor combines stream,
 * billing and chain settings from the JSON config with the URL, access key and org hash from
 * global forwarder configuration, and then prepares the HTTP client registered under that access
 * key. When an earlier filtering step has stored a payload in the meta event, process posts that
 * payload instead of the incoming one.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.httpclient.HttpClientUtils;
import com.vmware.log.forwarder.lemansclient.LemansClientUtils;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.MetricUtils;
import com.vmware.xenon.common.UriUtils;
import com.vmware.xenon.common.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONAware;

@SuppressWarnings("unchecked")
public class PostToVMCCustomerProcessor extends PostToLogIqProcessor implements Processor {
    static class VMCConfig {
        public String streamName;
        /**
         * Keeps the value true unless the JSON config sets billable.
         */
        public boolean billable = true;
        public String chainName;
        public String accessKey;
    }

    private VMCConfig vmcConfig;

    /**
     * Any event key outside this set is removed before posting, for example severity or priority.
     */
    private static final Set<String> whitelistedFields = new HashSet<>(Arrays.asList("text", "timestamp",
            "log_timestamp", "sddc_id", "source", "hostname", "appname", "log_type"));

    @Override
    public void initializeProcessor(JSONAware jsonObject) throws Throwable {
        // These asserts are checked only when the JVM runs with assertions enabled.
        assert LogForwarderConfigProperties.logForwarderArgs.logIqUrl != null;
        assert (LogForwarderConfigProperties.logForwarderArgs.logIqAccessKey != null) ||
                (LogForwarderConfigProperties.logForwarderArgs.cspTokenUri != null &&
                        LogForwarderConfigProperties.logForwarderArgs.cspTokenContext != null);
        vmcConfig = Utils.fromJson(jsonObject, VMCConfig.class);
        // If the config gives no streamName, the inherited streamName is kept.
        if (vmcConfig.streamName != null) {
            streamName = vmcConfig.streamName;
        }
        billable = vmcConfig.billable;
        chainName = vmcConfig.chainName;
        accessKey = LogForwarderUtils.getLemansClientAccessKey();
        reIngestEnabled = false;

        // The access key is checked before any client is initialized, so a missing key stops setup
        // before connections are made.
        if (accessKey == null) {
            throw new RuntimeException("Customer access key is required");
        }
        url = LogForwarderConfigProperties.logForwarderArgs.logIqUrl;
        // When orgId is null, tenantIdentifier stays unset, and process then skips its per-tenant
        // count metric.
        if (LogForwarderConfigProperties.orgId != null) {
            tenantIdentifier = Utils.computeHash(LogForwarderConfigProperties.orgId);
        }
        LemansClientUtils.getInstance().initializeVertxLemansClient(url, accessKey);
        streamUri = UriUtils.extendUri(UriUtils.buildUri(url), "le-mans/v1/streams/ingestion-pipeline-stream");
        // The client must be created under the access key before getHttpClient looks it up by that
        // key. The timeout is converted to milliseconds, so 30 s becomes 30000.
        HttpClientUtils.createAsyncHttpClient(accessKey, (int) TimeUnit.SECONDS.toMillis(httpTimeOutSecs), Boolean.TRUE);
        httpAsyncClient = HttpClientUtils.getHttpClient(accessKey);
    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        if (tenantIdentifier != null && streamName != null) {
            MetricUtils.updateCount(PostToVMCCustomerProcessor.class.getSimpleName(), tenantIdentifier + "." + streamName);
        }

        EventPayload filteredPayload = null;
        // The filtering step stores its result under this key, and that stored payload takes
        // priority over the incoming batch.
        if (eventPayload.getMetaEvent() != null && eventPayload.getMetaEvent().get(FilterEventsProcessor.LINT_FILTERED_META_EVENT_KEY) != null) {
            filteredPayload = (EventPayload) eventPayload.getMetaEvent().get(FilterEventsProcessor.LINT_FILTERED_META_EVENT_KEY);
        }
        if (filteredPayload != null) {
            // removeIf on keySet changes each stored event in place. An event with text, hostname
            // and severity keeps only text and hostname.
            filteredPayload.batch.forEach(event -> event.keySet().removeIf(k -> !whitelistedFields.contains(k)));
            super.process(filteredPayload);
            // In this branch only the stored payload is filtered and posted. The original batch is
            // returned untouched except that its meta event is cleared.
            eventPayload.setMetaEvent(null);
            return eventPayload;
        }

        eventPayload.batch.forEach(event -> event.keySet().removeIf(k -> !whitelistedFields.contains(k)));
        return super.process(eventPayload);
    }

    @Override
    public String toString() {
        // The access key is always printed as asterisks, so logging this object does not expose
        // it.
        return "PostToVMCCustomerStreamProcessor{" +
                "url='" + url + '\'' +
                ", accessKey='" + "****" + '\'' +
                ", tenantIdentifier='" + tenantIdentifier + '\'' +
                ", streamName='" + streamName + '\'' +
                ", chainName='" + chainName + '\'' +
                ", billable='" + billable + '\'' +
                '}';
    }
}
