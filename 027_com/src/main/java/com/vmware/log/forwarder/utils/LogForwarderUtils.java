/*
 * Parses the command-line arguments into the static LogForwarderConfigProperties, which the
 * identity helpers here read later. getForwarderId and getLemansClientAccessKey therefore return
 * null until processLogForwarderArgs has run. The payload helpers fill a payload's batch from its
 * body and, when the argument flag asks for it, stamp each event with the forwarder id.
 */
package com.vmware.log.forwarder.utils;

import com.vmware.ingestion.cfapi.EventIterable;
import com.vmware.ingestion.cfapi.StructureFactory;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderArgs;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.lemansclient.LemansClientState;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Arguments, identity and payload helpers of the forwarder.
 */
public class LogForwarderUtils {

    public static final String REFERER_HEADER = "referer";

    public static final String FORWARDER_ID_FIELD = "forwarder_id";

    /**
     * Priority given to a syslog message that has none: facility user, severity notice.
     */
    private static final String DEFAULT_SYSLOG_PRIORITY = "<13>";

    /**
     * DOTALL lets .* span a multi-line message. "<134>text" already has a priority and is kept,
     * while "<1234>text" does not match and gets one added.
     */
    private static final Pattern SYSLOG_PRIORITY = Pattern.compile("^<\\d{1,3}>.*", Pattern.DOTALL);

    /**
     * Reads --name=value arguments into LogForwarderConfigProperties.logForwarderArgs, then sets the
     * values derived from them. An unknown name is an error.
     */
    public static void processLogForwarderArgs(String[] args) throws Exception {
        LogForwarderArgs parsed = new LogForwarderArgs();
        for (String arg : args) {
            // Rejects, for example, "-x=1" and "--flag" with no '='.
            if (!arg.startsWith("--") || arg.indexOf('=') < 0) {
                throw new IllegalArgumentException("Argument not of the form --name=value: " + arg);
            }
            // The name ends at the first '='; later ones stay in the value, so "--url=a=b" sets
            // url to "a=b".
            String name = arg.substring(2, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            // getField sees only public fields and throws NoSuchFieldException for a name
            // LogForwarderArgs lacks.
            Field field = LogForwarderArgs.class.getField(name);
            field.set(parsed, convert(field.getType(), value));
        }
        // The whole argument object is replaced, so nothing set by an earlier call survives.
        LogForwarderConfigProperties.logForwarderArgs = parsed;
        // A missing flag (null) counts as false.
        LogForwarderConfigProperties.addFwderIdInEvent = Boolean.TRUE.equals(parsed.addFwderIdInEvent);
        LogForwarderConfigProperties.orgId = parsed.orgId;
        // A profile of "log-insight" selects the on-prem type; any other value, or none, selects
        // LOG_FORWARDER.
        LogForwarderConfigProperties.forwarderType = LogForwarderConstants.PROFILE_LOG_INSIGHT.equals(parsed.profile)
                ? LogForwarderConstants.ForwarderType.VRLI_ON_PREM_FORWARDER
                : LogForwarderConstants.ForwarderType.LOG_FORWARDER;
    }

    /**
     * Booleans become true only for "true" in any case, and a non-numeric integer throws
     * NumberFormatException. Any other field type receives the raw string, which field.set rejects
     * with IllegalArgumentException if the field is not a String.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        }
        if (type == java.nio.file.Path.class) {
            return java.nio.file.Paths.get(value);
        }
        return value;
    }

    /**
     * The forwarder is known by its proxy id, else by its host name.
     */
    public static String getForwarderId() {
        LogForwarderArgs args = LogForwarderConfigProperties.logForwarderArgs;
        if (args == null) {
            return null;
        }
        // The proxy id wins when both are set.
        return args.proxyId != null ? args.proxyId : args.hostName;
    }

    public static String getLemansClientAccessKey() {
        LogForwarderArgs args = LogForwarderConfigProperties.logForwarderArgs;
        if (args == null) {
            return null;
        }
        // The Lemans key wins over the Log IQ key when both are set.
        return args.lemansAccessKey != null ? args.lemansAccessKey : args.logIqAccessKey;
    }

    public static String getLemansAgentId() {
        LemansClient client = LemansClientState.accessKeyVsLemansClient.get(getLemansClientAccessKey());
        // Null when no client is registered under that key.
        return client == null ? null : client.getAgentId();
    }

    public static String longTimeToString(long timeMillis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; 0 gives
        // "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    public static String concatSyslogMessageWithPriority(String message) {
        // Null is returned unchanged rather than prefixed.
        if (message == null || SYSLOG_PRIORITY.matcher(message).matches()) {
            return message;
        }
        return DEFAULT_SYSLOG_PRIORITY + message;
    }

    /**
     * Parses the payload's body with the parser of its structure and adds the events to its batch.
     */
    public static void parseJSON(EventPayload eventPayload, StructureFactory.Structure structure) throws Exception {
        // A null or empty body leaves the batch as it was and raises no error.
        if (eventPayload.body == null || eventPayload.body.isEmpty()) {
            return;
        }
        EventIterable events = new StructureFactory().getParser(structure).parse(new StringReader(eventPayload.body));
        for (Event event : events) {
            eventPayload.batch.add(event);
        }
        // The parser's meta event is taken only when the payload does not already carry one.
        if (events.getMetaEvent() != null && eventPayload.getMetaEvent() == null) {
            eventPayload.setMetaEvent(events.getMetaEvent());
        }
    }

    public static void addForwarderIdIfNeeded(EventPayload eventPayload) {
        if (LogForwarderConfigProperties.addFwderIdInEvent) {
            String id = getForwarderId();
            // The id is null when no arguments were processed, and it is then written as null into
            // each event.
            eventPayload.batch.forEach(event -> event.put(FORWARDER_ID_FIELD, id));
        }
    }
}
