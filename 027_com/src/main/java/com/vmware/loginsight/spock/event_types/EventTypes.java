/*
 * Answers event-type requests: sampling messages for an event type with field positions, expanding
 * event types into related guids, and listing the event types for a pattern. Sampling either takes
 * the messages given in the request or queries the local log search service over a time window,
 * newest first. It then matches each message against the event type's learned regex, turning the
 * capture groups into fields labelled by the event type's field types. A message that fails to
 * match, for an event type with no user-named fields, gets its pattern marked for relearning. Each
 * public method reports a failure through the error field of its response instead of throwing.
 */
package com.vmware.loginsight.spock.event_types;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockDataFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class EventTypes extends SpockDataFactory {

    /**
     * Sample messages for event type.
     */
    public EventTypeSampleResponse sample(EventTypeSampleRequest request) {
        EventTypeSampleResponse response = new EventTypeSampleResponse();

        try {
            LeoGuid guid = EventTypeUtil.toLeoGuid(request.getEventType());
            SpockData.EventType eventType = getSpockData().getEventType(guid);
            int sampleSize = request.getSampleSize();
            // sampleSize only sets the initial capacity; supplied messages are not cut to it. A
            // negative value makes ArrayList throw, which ends in the error response.
            List<Sample> samples = new ArrayList<>(sampleSize);

            // Messages supplied in the request take precedence, and no search runs then, even when
            // sampleSize is positive.
            if (request.isSetSampleMessages()) {
                for (String message: request.getSampleMessages()) {
                    if (message != null) {
                        samples.add(buildSample(message, eventType));
                    }
                }
            }
            else if (sampleSize > 0) {
                // The search itself is given one minute. The client stub's timeout is derived from
                // that minute by ThriftUtils, with two minutes passed as the fallback.
                Iterator<MessageIdTimestamp> messages = getSearchClient(
                    ThriftUtils.deriveClientTimeoutMillis(SAMPLE_SEARCH_TIMEOUT, FALLBACK_CLIENT_TIMEOUT_MILLIS))
                    .search(buildSearchRequest(request), SAMPLE_SEARCH_TIMEOUT).getMessageResults().getMsgIdsIterator();

                // A null iterator means no hits, and the samples list stays empty.
                if (messages != null) {
                    while (messages.hasNext()) {
                        samples.add(buildSample(messages.next(), eventType));
                    }
                }
            }

            // The pattern is set only once one has been learned; samples are returned either way,
            // with empty field lists when there is no pattern.
            String pattern = eventType.getPattern();
            if (pattern != null) {
                response.setPattern(pattern);
            }

            return response.setSamples(samples);
        }
        catch (Exception e) {
            // On failure the response carries only the error text, with no pattern and no samples.
            String msg = "Exception while sampling event type " + request.getEventType() + ": " + e;
            logger.warn(msg, e);
            return response.setError(msg);
        }
    }

    /**
     * Example: end time 10,000,000, no start time, size 5 gives "SELECT msg FROM timestamp  <=
     * 10000000 & timestamp  >= 6400000 & event_type IN INVOKE EventTypes.expandGuid("<type>") AS
     * msg ORDER BY msg.timestamp DESC LIMIT 1,5".
     */
    private MasterSearchRequest buildSearchRequest(EventTypeSampleRequest request) throws Exception {
        StringBuilder query = new StringBuilder("SELECT msg FROM");

        long before = 
            request.isSetEndTimeMillis() ? request.getEndTimeMillis() : System.currentTimeMillis();
        // With no start time, the window is the one hour before the end time; with no end time,
        // the end is now.
        long after = 
            request.isSetStartTimeMillis() ? request.getStartTimeMillis() : before - DEFAULT_WINDOW;
        int limit = request.getSampleSize();

        query.append(" timestamp  <= " + before);
        query.append(" & timestamp  >= " + after);
        query.append(" & event_type IN INVOKE EventTypes.expandGuid(\"" + request.getEventType() + "\")");
        query.append(" AS msg");
        query.append(" ORDER BY msg.timestamp DESC");
        query.append(" LIMIT 1," + limit);

        // The result range 1..limit matches the LIMIT clause, so at most sampleSize messages come
        // back.
        return new MasterSearchRequest()
            .setRequestToken(LogSearchMasterTokenGenerator.next())
            .setQuery(query.toString())
            .setResultsFrom(1)
            .setResultsTo(limit)
            .setClientInfo(CLIENT_INFO);
    }

    private static final long DEFAULT_WINDOW = TimeUnit.HOURS.toMillis(1);

    protected LogSearchMaster.Iface getSearchClient() throws TException {
        return LogSearchMasterClientPools.getInstance().getLocalClientStub();
    }

    /**
     * The timeout overload serves sampling; both are protected, so a subclass can supply another
     * client.
     */
    protected LogSearchMaster.Iface getSearchClient(int timeout) throws TException {
        return LogSearchMasterClientPools.getInstance().getLocalClientStub(timeout);
    }

    private Sample buildSample(MessageIdTimestamp message, SpockData.EventType eventType) {
        return buildSample(message.getMsgContent().getOriginalText(), eventType);
    }

    /**
     * Always returns a Sample holding the message. Its fields stay empty unless the pattern fully
     * matches and its group count equals the number of field types.
     */
    private Sample buildSample(String message, SpockData.EventType eventType) {
        LeoGuid guid = eventType.getGuid();
        List<FieldInstance> fields = new ArrayList<>();
        String pattern = eventType.getPattern();

        if (pattern == null || message == null) {
            logger.info("No pattern learned yet for event type " + EventTypeUtil.forLog(guid));
        }
        else {
            // The pattern is compiled on each call. A PatternSyntaxException is unchecked and
            // escapes to sample's catch, which turns the whole response into an error.
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(message);
            // Example: the pattern "user (\w+) logged in from (\S+)" with two types, and the
            // message "user bob logged in from host1", give the fields 5..8 and 24..29.
            if (m.matches() && (m.groupCount() == eventType.getTypes().size())) {
                Iterator<FieldType> types = eventType.getTypes().iterator();
                // Groups start at 1, so group 0, the whole match, is skipped. Each field's guid is
                // its group index, and its label comes from the type at the same position.
                for (int i = 1; i <= m.groupCount(); i++) {
                    fields.add(
                        new FieldInstance()
                            .setStart(m.start(i))
                            .setEndIndex(m.end(i))
                            .setDefinition(
                                new FieldDefinition()
                                    .setGuid(i)
                                    .setLabel(types.next().getName())
                                    .setProvenance(FieldProvenance.AUTOGENERATED)));
                }
            }
            else {
                // Log lines corresponding to event types which are assigned to user-defined fields
                // may fail to match the pattern; long as the field assignment remains, that is OK
                try {
                    // A mismatch is tolerated when the event type has user-named fields; the
                    // sample is still returned with no fields.
                    if (getSpockData().hasNamedFields(guid)) {
                        logger.info(
                            "Ignoring inconsistency of event type " + EventTypeUtil.forLog(guid) +
                            " due to user-assigned field names");
                    }
                    else {
                        logger.info(
                            "Can't build sample for event type " + EventTypeUtil.forLog(guid) + ": " +
                            "pattern '" + pattern + "'; message '" + message + "'");
                        // Mark the pattern as bad so it will be relearned
                        getSpockData().markPatternForRelearning(eventType.getPattern());
                    }
                }
                catch (Exception e) {
                    // A failure while checking or marking is only logged, without a stack trace,
                    // and the sample is still built.
                    logger.warn("Exception while marking event type " + 
                        EventTypeUtil.forLog(guid) + " for relearning: " + e);
                }
            }
        }

        return new Sample()
            .setMessage(message)
            .setFields(fields);
    }

    /**
     * The one-minute search timeout and the two-minute fallback for the client timeout are both in
     * milliseconds.
     */
    private static final long SAMPLE_SEARCH_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    private static final int FALLBACK_CLIENT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(2);

    /**
     * Expand event types.
     */
    public ExpandEventTypeResponse expand(ExpandEventTypeRequest request) {
        ExpandEventTypeResponse response = new ExpandEventTypeResponse();

        try {
            // Being a set, it keeps only one copy of any guid that appears in the expansions of
            // several requested event types.
            Set<String> eventTypes = new TinySet<>();
            // An unparsable or failing source makes the whole request fail; no partial list is
            // returned, because setEventTypes runs only after the loop.
            for (String sourceEvent: request.getEventTypes()) {
                for (LeoGuid guid: expand(sourceEvent)) {
                    eventTypes.add(EventTypeUtil.toFieldValue(guid));
                }
            }
            response.setEventTypes(eventTypes);
        }
        catch (Exception e) {
            String msg = "Exception while expanding event type: " + e;
            // Logged without a stack trace; the response carries only the message.
            logger.error(msg);
            response.setError(msg);
        }

        return response;
    }

    public ExpandEventTypeResponse expandPattern(ExpandPatternRequest request) {
        ExpandEventTypeResponse response = new ExpandEventTypeResponse();

        String pattern = request.getPattern();
        Set<String> eventTypes = new TinySet<>();

        try {
            for (LeoGuid guid: expandPattern(pattern)) {
                eventTypes.add(EventTypeUtil.toFieldValue(guid));
            }
            // The event types are set only when every guid has converted; otherwise only the error
            // is set.
            response.setEventTypes(eventTypes);
        }
        catch (Exception e) {
            String msg = "Exception while expanding pattern: " + e;
            logger.error(msg);
            response.setError(msg);
        }

        return response;
    }

    private Set<LeoGuid> expand(String guid) throws Exception {
        return getSpockData().expandEventType(EventTypeUtil.toLeoGuid(guid));
    }

    private Set<LeoGuid> expandPattern(String pattern) throws Exception {
        return getSpockData().getEventTypes(pattern);
    }

    /**
     * Marks searches made for sampling as coming from the UI message list.
     */
    private static final ClientInfo CLIENT_INFO = new ClientInfo(ClientOrigin.UI_MESSAGE_LIST);

    private static final Logger logger = CustomLogger.getLogger(EventTypes.class);
}
