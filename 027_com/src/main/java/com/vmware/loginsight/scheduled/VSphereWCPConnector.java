/*
 * Collects Kubernetes namespace events from a vCenter REST API, turns the ones not seen before
 * into indexed log messages, and records a per-namespace "last event time" so later runs skip
 * them. fetchEvents makes sure a session id is cached for the credential and pulls the stored
 * state from the database. It then calls collectEvents, which lists the namespaces and fetches
 * each namespace's events in parallel on a reusable thread pool. processEvents filters those
 * events against the per-namespace timestamps in a `<host>_wcp` file, indexes them in
 * character-bounded batches and rewrites the file. The state goes back to the database only when
 * something new was indexed. sessionsCache is shared by all calls, and a 401 response drops the
 * cached session so that a later call logs in again.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.api.InternalServerError;
import com.vmware.loginsight.api.InvalidRequest;
import com.vmware.loginsight.api.StrataService.StrataField;
import com.vmware.loginsight.api.StrataService.StrataMessage;
import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.expr.VersionVal;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager.HTTPResponse;
import com.vmware.loginsight.commons.security.UrlConnectionManager.RequestType;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.scheduled.VSphereStateFileManager.VCenterServiceIds;
import com.vmware.loginsight.vsphere.events.EventsIndexer;
import com.vmware.loginsight.vsphere.events.VimEventMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

public class VSphereWCPConnector {
    /**
     * Each URL template takes the vCenter hostname through String.format; the per-namespace events
     * template also takes the namespace name as its second argument.
     */
    private static final String apiCreateSession = "https://%s/rest/com/vmware/cis/session";
    private static final String apiNamespacesList = "https://%s/api/vcenter/namespaces/instances";
    private static final String apiEventsForNamespace = "https://%s/rest/vcenter/namespaces/events/%s";
    private static final String apiVersion = "https://%s/rest/appliance/system/version";

    /**
     * This limit is used twice in processEvents: each message text is truncated to it, and a batch
     * is flushed once adding the next message would push the batch's total text length past it.
     */
    public static final int MAX_BATCH_SIZE_IN_CHARS = 1350;
    private static final Logger logger = CustomLogger.getLogger(VSphereWCPConnector.class);

    /**
     * The executor is reused across collectEvents calls and rebuilt only when the computed pool
     * size changes. The size starts at 0 and a computed size is at least 1, so the first call with
     * namespaces always creates the pool.
     */
    private ExecutorService fetchingExecutorService;
    private int fetchingExecutorServicePoolSize;

    private EventsIndexer eventsIndexer;

    /**
     * Holds the session id per credential, as the map compares keys. createSession fills it, and
     * entries are removed after a 401 so that the next use creates a fresh session.
     */
    private Map<VsphereCredential, String> sessionsCache = new HashMap<VsphereCredential,String>();

    /**
     * Built by Jackson treeToValue from each element of a namespace's "value" array, with field
     * names matching the JSON keys. An element that fails to map is logged and dropped rather than
     * failing the namespace.
     */
    public static class Event {
        public String reason;
        public String component;
        public String last_time_stamp;
        public String kind;
        public String count;
        public String name;
        public String message;
        public String type;

        /**
         * last_time_stamp holds seconds and is scaled to milliseconds, e.g. "1700000000" becomes
         * 1700000000000. A null or non-numeric value throws NumberFormatException, which escapes
         * processEvents.
         */
        public long getTimeStamp() {
            return Long.parseLong(last_time_stamp) * 1000;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(getClass().getName() + "[");
            s.append("reason: " + this.reason + ",");
            s.append("component: " + this.component + ",");
            s.append("last_Time_stamp: " + this.last_time_stamp + ",");
            s.append("kind: " + this.kind + ",");
            s.append("count: " + this.count + ",");
            s.append("name: " + this.name + ",");
            s.append("message: " + this.message + ",");
            s.append("type: " + this.type + "]");
            return s.toString();
        }
    }

    public VSphereWCPConnector() {
        eventsIndexer = new EventsIndexer();
    }

    /**
     * Accepts any version that VersionVal orders at or above 7.0.0, e.g. "7.0.1" gives true and
     * "6.7.0" gives false.
     */
    public static boolean checkValidVersion(String version)
    {
        return (new VersionVal(version)).compareTo(new VersionVal("7.0.0")) >=0 ;
    }

    /**
     * Reuses or creates a session and asks vCenter for its version. A 401 triggers exactly one
     * re-login and retry. A 403 becomes WCPForbiddenUserException, and any other non-200 status
     * becomes a plain Exception.
     */
    public boolean validateVCenterVersion(VsphereCredential vc) throws Exception {
        if (!sessionsCache.containsKey(vc)) {
            createSession(vc);
        }
        String session = sessionsCache.get(vc);

        String urlApiVersion = String.format(apiVersion, vc.getHostname());
        HTTPResponse response = UrlConnectionManager.doHttpRequest(urlApiVersion,
                RequestType.GET, "", buildSessionHeader(session), false);
        if(HttpURLConnection.HTTP_UNAUTHORIZED == response.responseCode) {
            sessionsCache.remove(vc);
            createSession(vc);
            session = sessionsCache.get(vc);
            response = UrlConnectionManager.doHttpRequest(urlApiVersion,
                    RequestType.GET, "", buildSessionHeader(session), false);
        }
        if (HttpURLConnection.HTTP_FORBIDDEN == response.responseCode) {
            throw new WCPForbiddenUserException(String.format("Forbidden call to get version from vCenter %s, message: %s",
                    vc.getHostname(), response.responseString));
        }
        if (HttpURLConnection.HTTP_OK != response.responseCode) {
            throw new Exception(String.format("vCenter API %s is not available, response code: %d, message: %s",
                    vc.getHostname(), response.responseCode, response.responseString));
        }
        // The body is expected to look like {"value":{"version":...}}; if either key is absent,
        // get returns null and the next dereference throws.
        JsonNode jsonNode = new ObjectMapper().readTree(response.responseString);
        jsonNode = jsonNode.get("value");
        String version = jsonNode.get("version").asText();
        return checkValidVersion(version);
    }

    /**
     * A failure to create the session is only logged, and the method returns without collecting.
     * Exceptions from collectEvents propagate, and in that case the state is not synced back to
     * the database.
     */
    public void fetchEvents(VsphereCredential vc, long timeOut, Map<String, String> tags) throws Exception {
        logger.info("Fetching vSphere Kubernetes events from vCenter " + vc.getHostname());
        try {
            if (!sessionsCache.containsKey(vc)) {
                createSession(vc);
            }
        }
        catch (Exception e) {
            logger.warn("Exception was caught while creating session to fetch vSphere Kubernetes events for vCenter '" +
                    vc.getHostname() + "': " + e.toString());
            return;
        }
        // Syncing from the database before collecting keeps the timestamp file read by
        // processEvents in line with the stored state.
        VSphereStateFileManager.syncVsphereEventStateFromDB(vc.getHostname(),
                VCenterServiceIds.VIM_EVENT_MONITOR_WCP);
        // The result is true only when processEvents indexed at least one new event, so the
        // database is written only after real progress.
        boolean update = collectEvents(vc, timeOut, tags);
        if (update) {
            VSphereStateFileManager.syncVsphereEventStateToDB(vc.getHostname(),
                    VCenterServiceIds.VIM_EVENT_MONITOR_WCP);
        }
    }

    /**
     * Logs in with HTTP Basic auth built from "username:password", Base64-encoded using the
     * platform default charset. On 200, the session id is read from the response's "value" field
     * and cached.
     */
    private void createSession(VsphereCredential vc) throws Exception {
        String authEncoded = new Base64().encodeAsString(
                (vc.getUsername() + ":" + vc.unencryptedPassword()).getBytes());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + authEncoded);
        String url = String.format(apiCreateSession, vc.getHostname());
        HTTPResponse response = UrlConnectionManager.doHttpRequest(url,
                RequestType.POST, "", headers, false);
        if (HttpURLConnection.HTTP_OK != response.responseCode) {
            // A 401 here means the credentials themselves were rejected, so the log points the
            // user to the vSphere integration admin page before the method throws.
            if (HttpURLConnection.HTTP_UNAUTHORIZED == response.responseCode) {
                logger.error(String.format("vSphere Kubernetes event collection for %1$s vSphere has failed due to invalid credentials. "
                                + "Test connection for %1$s vSphere integration to validate the credentials: %2$s", vc.getHostname(),
                                new URL("https", vc.getHostname(), "/admin/vsphere")));
                throw new Exception("vSphere Kubernetes event collection has failed due to invalid credentials.");
            }
            logger.error(String.format("Unable to create vSphere Kubernetes session. Code %d, %s",
                    response.responseCode, response.responseString));
            throw new Exception("Unable to create vSphere Kubernetes session");
        }
        logger.debug("Session for vCenter " + vc.getHostname() + " was created.");
        JsonNode jsonNode = new ObjectMapper().readTree(response.responseString);
        String session = jsonNode.get("value").asText();
        sessionsCache.put(vc, session);
    }

    /**
     * Every call after login authenticates only through this session header, never with the
     * password.
     */
    private Map<String, String> buildSessionHeader(String session) {
        Map<String, String> headers = new HashMap<>();
        headers.put("vmware-api-session-id", session);
        return headers;
    }

    /**
     * Reads the session once; all namespace tasks then use that same id. Returns false without
     * touching the pool when the list is empty.
     */
    private boolean collectEvents(VsphereCredential vc, long timeOut, Map<String, String> tags) throws Exception {
        String session = sessionsCache.get(vc);
        String url = String.format(apiNamespacesList, vc.getHostname());
        HTTPResponse response = UrlConnectionManager.doHttpRequest(url,
                RequestType.GET, "", buildSessionHeader(session),false);
        // A non-200 response throws with the response body as its message. A 401 also evicts the
        // cached session, so the next fetchEvents call logs in again instead of reusing a stale
        // id.
        if (HttpURLConnection.HTTP_OK != response.responseCode) {
            if (HttpURLConnection.HTTP_UNAUTHORIZED == response.responseCode) {
                sessionsCache.remove(vc);
            }
            throw new Exception(response.responseString);
        }

        List<String> namespaces = new ArrayList<>();
        // The namespace list must be a top-level JSON array whose objects carry a "namespace"
        // field; the cast fails for any other shape.
        JsonNode jsonNode = new ObjectMapper().readTree(response.responseString);
        ArrayNode arrayNode = (ArrayNode)jsonNode;
        Iterator<JsonNode> node = arrayNode.elements();
        while (node.hasNext()) {
            JsonNode n = node.next();
            namespaces.add(n.get("namespace").asText());
        }
        if (namespaces.size() == 0) {
            return false;
        }

        // The pool size is the smaller of four threads per available processor and the namespace
        // count. For example, 4 processors give 16, and 3 namespaces then cut it to 3.
        int poolSize = Runtime.getRuntime().availableProcessors()*4;
        poolSize = namespaces.size() < poolSize ? namespaces.size() : poolSize;
        if (fetchingExecutorServicePoolSize != poolSize) {
            fetchingExecutorServicePoolSize = poolSize;
            // shutdown lets tasks already running on the old pool finish, but the pool accepts no
            // new work before the replacement is created.
            if (fetchingExecutorService != null) {
                fetchingExecutorService.shutdown();
            }
            fetchingExecutorService = Executors.newFixedThreadPool(fetchingExecutorServicePoolSize);
        }

        List<Callable<Void>> callableTasks = new ArrayList<>();
        // A synchronized map is used because the tasks write to it from several pool threads at
        // once. Only namespaces that yielded at least one parsed event get an entry.
        Map<String, List<Event>> events = Collections.synchronizedMap(new HashMap<String, List<Event>>());
        for(String namespace: namespaces) {
            // Each task throws on a non-200 response, or on a missing or non-array "value" field,
            // and the failure then surfaces as an ExecutionException from future.get below.
            callableTasks.add(() -> {
                logger.debug("Collecting WCP events for namespace: " + namespace);
                List<Event> list = new LinkedList<>();
                String urlResp = String.format(apiEventsForNamespace, vc.getHostname(), namespace);
                HTTPResponse responseResp = UrlConnectionManager.doHttpRequest(urlResp,
                        RequestType.GET, "", buildSessionHeader(session),false);
                if (HttpURLConnection.HTTP_OK != responseResp.responseCode) {
                    throw new Exception(responseResp.responseString);
                }
                JsonNode jsonNodeResp = new ObjectMapper().readTree(responseResp.responseString);
                ArrayNode arrayNodeResp = (ArrayNode) jsonNodeResp.get("value");
                Iterator<JsonNode> nodeResp = arrayNodeResp.elements();
                while (nodeResp.hasNext()) {
                    try {
                        list.add(new ObjectMapper().treeToValue(nodeResp.next(), Event.class));
                    }
                    catch (JsonProcessingException e) {
                        logger.error("Unable to parse json.");
                    }
                }
                logger.debug("For namespace " + namespace + " collected " + list.size() + " events.");
                if (!list.isEmpty()) {
                    events.put(namespace, list);
                }
                logger.debug("In GET request received " + list.size() + " events for " + namespace + " namespace.");

                return null;
            });
        }
        // invokeAll blocks until every task finishes or the timeout (in milliseconds) expires, and
        // unfinished tasks are cancelled. Each failed or timed-out namespace is only logged, so
        // events from the tasks that completed are still processed.
        List<Future<Void>> futures = fetchingExecutorService.invokeAll(callableTasks, timeOut, TimeUnit.MILLISECONDS);
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (CancellationException e) {
                logger.warn("WCP events request for vCenter " + vc.getHostname() + " timed out.");
            } catch (ExecutionException e) {
                logger.warn("WCP events request for vCenter " + vc.getHostname() + " failed: " + e.getCause());
            }
        }

        return processEvents(events, vc.getHostname(), tags);
    }

    /**
     * Each namespace has a watermark in milliseconds; events at or below it are skipped, and the
     * new watermark is the largest timestamp indexed. For example, with a stored 1000 and events
     * 900, 1500 and 1200, the event at 900 is skipped, the other two are indexed, and 1500 is
     * saved. The list does not need to be sorted.
     */
    private boolean processEvents(Map<String, List<Event>> events, String hostname, Map<String, String> tags) throws FileNotFoundException, InvalidRequest, InternalServerError {
        if (events.size() == 0) {
            return false;
        }
        HashMap<String, Long> storedTimestamps = readLastEventTime(ScheduledPluginService.VSPHERE_METADATA, hostname);
        logger.debug("Stored metadata: " + storedTimestamps.toString());
        // Starting from a copy of the stored map keeps the watermarks of namespaces that returned
        // nothing this run.
        HashMap<String, Long> updatedTimestamps = new HashMap<>(storedTimestamps);
        boolean metadataUpdated = false;
        long timestamp;
        int totalMessagesCount = 0;
        List<StrataMessage> messages = new ArrayList<>();
        int batchSize = 0;
        for (Map.Entry<String, List<Event>> entry : events.entrySet()) {
            List<Event> eventList = entry.getValue();
            String namespace = entry.getKey();
            logger.trace("For namespace " + namespace + " collected " + eventList.size() + " events");
            // A namespace with no stored entry starts at 0, so every event it returns with a
            // positive timestamp counts as new.
            Long timestampOfNamespace = 0L; //last event time
            if (storedTimestamps.containsKey(namespace)) {
                timestampOfNamespace = storedTimestamps.get(namespace);
            }
            Long updatedTimestampOfNamespace = timestampOfNamespace;
            for (Event event: eventList) {
                timestamp = event.getTimeStamp();
                // The comparison is against the stored value, not the running maximum, so events
                // within one run are not filtered against each other.
                if (timestamp <= timestampOfNamespace) {
                    continue;
                }
                if (updatedTimestampOfNamespace < timestamp) {
                    updatedTimestampOfNamespace = timestamp;
                }

                metadataUpdated = true;
                StringBuilder messageText = new StringBuilder();
                messageText.append(DateTimeUtils.toSimpleFormattedDate(timestamp));
                messageText.append(" ");
                messageText.append(hostname);
                messageText.append(" ");
                messageText.append("vspherek8s: ");
                messageText.append(event.message);
                int messageLen = messageText.length();
                // Truncation keeps the first 1350 characters; for example, a 2000-character line
                // is cut to 1350 and counted as 1350 in the batch.
                if (messageLen > MAX_BATCH_SIZE_IN_CHARS) {
                    messageText = messageText.delete(MAX_BATCH_SIZE_IN_CHARS, messageLen);
                    messageLen = MAX_BATCH_SIZE_IN_CHARS;
                }
                List<StrataField> fields = new ArrayList<>();
                VimEventMonitor.addMetadataField(fields,"__li_source_path", hostname);
                VimEventMonitor.addMetadataField(fields, "vc_event_reason", event.reason);
                VimEventMonitor.addMetadataField(fields, "vc_event_component", event.component);
                VimEventMonitor.addMetadataField(fields, "vc_event_severity", event.type);
                VimEventMonitor.addMetadataField(fields, "vc_event_kind", event.kind);
                VimEventMonitor.addMetadataField(fields, "vc_event_count", event.count);
                VimEventMonitor.addMetadataField(fields, "vc_event_name", event.name);
                VimEventMonitor.addMetadataField(fields, "vc_event_type", WCPEventType.WCP_SUPERVISOR_CLUSTER.toString());
                VimEventMonitor.addMetadataField(fields, "vc_namespace", namespace);
                // Caller-supplied tags are added after the fixed fields, on every message.
                if (tags != null) {
                    for (Map.Entry<String, String> tagEntry : tags.entrySet()) {
                        VimEventMonitor.addMetadataField(fields, tagEntry.getKey(), tagEntry.getValue());
                    }
                }
                StrataMessage message = new StrataMessage();
                message.setFields(fields);
                message.setMessageText(messageText.toString());
                message.setMessageTimestamp(timestamp);
                // The flush happens before the message is added. For example, a batch holding 1000
                // characters and a 400-character message gives 1400, which is over 1350, so the
                // 1000-character batch is indexed and the new one starts at 400. Because no
                // message exceeds the limit, an empty batch is never flushed.
                if (batchSize + messageLen > MAX_BATCH_SIZE_IN_CHARS) {
                    eventsIndexer.indexMessages(messages, hostname);
                    totalMessagesCount += messages.size();
                    messages.clear();
                    batchSize = 0;
                }
                batchSize += messageLen;
                messages.add(message);
            }
            // The entry is written even when nothing new arrived; in that case it keeps its old
            // value.
            updatedTimestamps.put(namespace, updatedTimestampOfNamespace);
            logger.trace("Updated time " + updatedTimestampOfNamespace + " for " + namespace + " + namespace.");
        }
        // Indexes the remainder that never reached the flush threshold.
        if (messages.size() > 0) {
            eventsIndexer.indexMessages(messages, hostname);
            totalMessagesCount += messages.size();
        }
        logger.info("Ingested total WCP " + totalMessagesCount + " events for host " + hostname);

        // The file is rewritten only when at least one event was indexed, and the same flag tells
        // fetchEvents to sync the state to the database.
        if (metadataUpdated == true) {
            writeLastEventTime(ScheduledPluginService.VSPHERE_METADATA, hostname, updatedTimestamps);
        }

        return metadataUpdated;
    }

    /**
     * Writes one "namespace:milliseconds" line per entry to `<metadataDir>/<hostname>_wcp`, the
     * same path readLastEventTime reads.
     */
    public void writeLastEventTime(String metadataDir, String hostname, HashMap<String, Long> lastTime) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : lastTime.entrySet())
        {
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append('\n');
        }

        String metadataFile = metadataDir+File.separator+hostname+"_wcp";
        FileUtils.writeContentToFile(metadataFile, sb.toString());
    }

    /**
     * A missing file yields an empty map, so every event is then treated as new.
     */
    public HashMap<String,Long> readLastEventTime(String metadataDir, String hostname) throws FileNotFoundException {

        File lastTime = new File(metadataDir+File.separator+hostname+"_wcp");
        HashMap<String,Long> time = new HashMap<String,Long>();

        if (!lastTime.exists()) {
            logger.info("[" + hostname + "] Service state file is unavailable.");
            return time;
        }

        try (Scanner scanner = new Scanner(lastTime)) {
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                String[] args = line.split(":");
                // Lines that do not split into exactly two parts on ':' are ignored.
                if (args.length == 2) {
                    time.put(args[0], Long.parseLong(args[1]));
                }
            }
        } catch (Exception e) {
            logger.error("[" + hostname + "] Failed to read last event time from " + lastTime.getAbsolutePath(), e);
            time = new HashMap<>();
        }
        return time;
    }
}
