package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;

/**
 * SyslogMessage is a base class capable of generating RFC 5424-compliant
 * syslog messages. The purpose of this class is to provide a generic
 * approach to syslog messages' representation and construction.
 *
 * Log Insight supports construction of RFC 5424 messages with the following properties:
 *
 * 1) Header values are restricted to the \p{ASCII} character class; any other
 * character is replaced with '_'.
 *
 * 2) Allowed HEADER fields:
 *
 *    PRIVERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID
 *
 *    HOSTNAME is limited to 255, APP-NAME to 48, PROCID to 128 and
 *    MSGID to 32 characters.
 *
 * 3) All other fields are provided as [sdID field1="value1" field2="value2"] following
 * the structured-data element rules of the RFC.
 *
 * 4) MSG can be provided in any form as long as it contains allowed UTF-8 characters.
 * If no MSG is set, nothing is appended after the structured data.
 */
public abstract class SyslogMessage {
    /**
     * Selects whether SyslogMessageSyslog also turns the event's non-reserved fields into
     * structured data; with OFF only the header fields and the parsed structured data are kept.
     */
    public enum ConstructionMode {
        FORWARD_COMPLEMENTARY_FIELDS_OFF,
        FORWARD_COMPLEMENTARY_FIELDS_ON,
    }

    protected static final String DEFAULT_PRI_VALUE         = "14";
    protected static final String DEFAULT_VERSION           = "1";
    protected static final String DEFAULT_PRI_VERSION       = "<" + DEFAULT_PRI_VALUE + ">" + DEFAULT_VERSION;
    protected static final String PROC_ID                   = "procid";
    protected static final String DEFAULT_SDID              = "Originator@6876";
    protected static final String TIMESTAMP_PATTERN         = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    protected static final Pattern HEADER_PATTERN           = Pattern.compile("[^\\p{ASCII}]");
    /**
     * Besides non-ASCII, also matches whitespace, '=', ']' and '"', which cannot appear in an
     * SD-NAME; for example "my field" becomes "my_field".
     */
    protected static final Pattern FIELD_NAME_PATTERN       = Pattern.compile("[^\\p{ASCII}]|[\\s=\\]\"]");
    protected static final String TEXT_FIELD_NAME           = "text";
    protected static final int SYSLOG_HOSTNAME_MAXLEN = 255;
    protected static final int SYSLOG_APPNAME_MAXLEN  = 48;
    protected static final int SYSLOG_PROCID_MAXLEN   = 128;
    protected static final int SYSLOG_MSGID_MAXLEN    = 32;

    protected static final int SYSLOG_SD_NAME_MAXLEN = 32;


    protected final LogMessage event;
    protected String priValue;
    protected String version;
    protected String timestamp;
    protected String hostname;
    protected String appName;
    protected String procID;
    protected String msgID;
    protected Map<String, Map<String, String>> structuredData;
    protected String message;

    /**
     * Creates a SyslogMessage instance
     * @param event the instance of {@code LogMessage} which represents a Log Insight event
     */
    public SyslogMessage(LogMessage event) {
        // A null event is replaced by an empty LogMessage, so this.event is never null for the
        // lookups below.
        this.event = (event != null) ? event : new LogMessage();

        // Priority and version may stay empty here; formPriVersion then falls back to "14" and "1"
        // separately.
        this.priValue = ForwarderUtils.getLogMessageFieldValue(this.event.getNonIndexedFields(),
                                                               "client_syslog_priority");
        this.version = ForwarderUtils.getLogMessageFieldValue(this.event.getNonIndexedFields(),
                                                              "client_syslog_version");
        this.structuredData = new HashMap<>();
    }

    /**
     * The header values are stored as given, with no truncation or character replacement;
     * construct() appends the timestamp verbatim.
     */
    public SyslogMessage(String timestamp, String hostname, String appName,
                         String procID, String msgID, String message) {
        this(null);

        this.timestamp = timestamp;
        this.hostname = hostname;
        this.appName = appName;
        this.procID = procID;
        this.msgID = msgID;
        this.message = message;
    }

    /**
     * Adds Key-Value pairs of complementary fields to the specified Structured Data Element.
     * If {@code sdID} parameter is not provided, the fields are added to the first existing
     * structured data element, or to a new element 'Originator@6876' if there is none.
     *
     * @param fields the collection of <b>key-value</b> pairs that represents the complementary fields.
     * @param sdID the identifier of a structured data element under which complementary fields should be stored.
     *             It follows the following rules applied to this field:
     *             <ul>
     *             <li> Must be no longer than 32 US-ASCII characters;
     *             <li> Must not contain the characters =, space, ], or " (ASCII character code limit 33-126);
     *             <li> This identifier shall be unique. The value, serving as IANA Private Enterprise Number,
     *                  assigned under the "SMI Network Management Private Enterprise Codes" registry,
     *                  has to be appended with the "@" character.
     *             </ul>
     */
    public void addFields(Map<String, String> fields, String sdID) {
        // Null or empty input leaves both the structured data and the message unchanged.
        if (fields == null || fields.isEmpty()) {
            return;
        }

        Map<String, String> sdeFields = null;
        // With a named sdID, fields merge only into an existing element of that id; otherwise a
        // new element is created. Without an sdID, "first" follows HashMap iteration order, not
        // insertion order.
        if (!StringUtils.empty(sdID)) {
            sdeFields = this.structuredData.get(sdID);
            // leave sdeFields as null if no structured data element
            // with such identifier was found
        } else if (!this.structuredData.isEmpty()){
            // no need to create a new structured element named DEFAULT_SDID
            // to retrieve the default instance of the structured element,
            // hence, fetch the first element present
            Map.Entry<String, Map<String, String>> firstSde = this.structuredData.entrySet().iterator().next();
            sdeFields = firstSde.getValue();
        }

        if (sdeFields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().equalsIgnoreCase(TEXT_FIELD_NAME)) {
                    // the text field replaces the message body instead of
                    // being stored as structured data
                    this.message = field.getValue();
                    continue;
                }

                // Keys match case-sensitively, and a repeated key overwrites the earlier value.
                sdeFields.put(field.getKey(), field.getValue());
            }
        } else {
            // create a new structured element under the specified identifier
            this.structuredData.put(StringUtils.empty(sdID) ? DEFAULT_SDID : sdID, new HashMap<String, String>());
            addFields(fields, sdID);
        }
    }

    /**
     * Constructs an RFC 5424-compliant syslog message.
     *
     * @return an RFC 5424-compliant syslog message
     */
    public String construct() {
        // Layout: "PRI-VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID SD MSG". With only
        // timestamp T and field a=b set, the result is: <14>1 T - - - - [Originator@6876 a="b"]
        StringBuilder resultConstructor = new StringBuilder();
        StringBuilder sdConstructor = new StringBuilder();

        for (Map.Entry<String, Map<String, String>> sde : this.structuredData.entrySet()) {
            // Elements with an empty id are dropped entirely, fields included.
            if (StringUtils.empty(sde.getKey())) {
                // ignore a structured-data element without an identifier
                continue;
            }

            StringBuilder sdElementConstructor = new StringBuilder();
            sdElementConstructor.append(sde.getKey()).append(' ');

            for (Map.Entry<String, String> sdeField : sde.getValue().entrySet()) {
                String fieldName = sdeField.getKey();

                if (StringUtils.empty(fieldName)) {
                    continue;
                }

                String fieldValue = sdeField.getValue();
                // Names and values are written as stored; escaping of \, " and ] is expected to
                // have been done already by formatFieldValue.
                sdElementConstructor.append(String.format("%s=\"%s\" ", fieldName, fieldValue));
            }

            // The trim removes the space after the last parameter; an element with no usable
            // fields becomes "[id]".
            sdConstructor.append("[").append(sdElementConstructor.toString().trim()).append(']');
        }

        String priVersion = formPriVersion(this.priValue, this.version);

        resultConstructor.append(((!StringUtils.empty(priVersion)) ? priVersion : DEFAULT_PRI_VERSION)).append(' ');
        resultConstructor.append(this.timestamp).append(' ');
        resultConstructor.append(((!StringUtils.empty(this.hostname)) ? this.hostname : '-')).append(' ');
        resultConstructor.append(((!StringUtils.empty(this.appName)) ? this.appName : '-')).append(' ');
        resultConstructor.append(((!StringUtils.empty(this.procID)) ? this.procID: '-')).append(' ');
        resultConstructor.append(((!StringUtils.empty(this.msgID)) ? this.msgID : '-')).append(' ');

        if (sdConstructor.length() > 0) {
            resultConstructor.append((sdConstructor.toString().trim())).append(' ');
        } else {
            // "-" is the RFC 5424 NILVALUE, used for every absent header field and for empty
            // structured data.
            resultConstructor.append('-').append(' ');
        }

        if (!StringUtils.empty(this.message)) {
            resultConstructor.append(message);
        }

        // The trim removes the trailing space left when there is no message, and also strips
        // surrounding whitespace from the message itself.
        return resultConstructor.toString().trim();
    }

    /**
     * RAW targets never rebuild headers. Syslog events that cannot be parsed as structured fall
     * back to the raw form. CF API events use the bare form only when there are no tags, no
     * complementary fields and message-only forwarding is enabled.
     */
    public static SyslogMessage createInstance(LogMessage event, EventTargetDef destinationConfig) {
        SyslogMessage result = null;

        if (destinationConfig.getProtocol().equals(EventTargetDef.ProtocolType.RAW)) {

            if (hasSyslogOrigin(event)) {
                result = new SyslogMessageSyslogRaw(event);
            } else { // cf api
                // true makes construct() return the original text with no PRI-VERSION prefix.
                result = new SyslogMessageCFAPIRaw(event, true);
            }

            return result;
        }

        if (hasSyslogOrigin(event)) {
            try {
                SyslogMessage.ConstructionMode constructionMode
                        = destinationConfig.getForwardComplementaryFields()
                        ? SyslogMessage.ConstructionMode.FORWARD_COMPLEMENTARY_FIELDS_ON
                        : SyslogMessage.ConstructionMode.FORWARD_COMPLEMENTARY_FIELDS_OFF;
                result = new SyslogMessageSyslog(event, constructionMode);
            } catch (IllegalArgumentException e) {
                // message cannot be forwarded in a structured format - construct that message in the original format
                result = new SyslogMessageSyslogRaw(event);
            }
        } else { // cf api
            if (MapUtils.isEmpty(destinationConfig.getTags())
                    && !destinationConfig.getForwardComplementaryFields()
                    && destinationConfig.isForwardOnlyMessage()) {
                result = new SyslogMessageCFAPIRaw(event);
            } else {
                result = new SyslogMessageCFAPI(event);
            }
        }

        return result;
    }

    /**
     * Origin depends only on the presence of __li_agent_id; any event without it counts as syslog.
     */
    protected static boolean hasSyslogOrigin(LogMessage event) {
        return !hasCFAPIOrigin(event);
    }

    protected static boolean hasCFAPIOrigin(LogMessage event) {
        String agentID = ForwarderUtils.getLogMessageFieldValue(event.getNonIndexedFields(),
                "__li_agent_id");
        return !StringUtils.empty(agentID);
    }

    /**
     * Truncation happens before replacement, and each replacement is one character for one, so the
     * result never exceeds maxLength. Empty input gives null, which construct() renders as "-".
     */
    protected static String formatHeader(String headerFieldName, int maxLength) {
        if (StringUtils.empty(headerFieldName)) {
            return null;
        }

        if (headerFieldName.length() > maxLength) {
            headerFieldName = headerFieldName.substring(0, maxLength);
        }

        return HEADER_PATTERN.matcher(headerFieldName).replaceAll("_");
    }

    // supports only 32-character field names
    protected static String formatFieldName(String fieldName) {
        // Empty names give null, and callers then skip the field. Names that agree in their first
        // 32 characters, or that differ only in replaced characters, map to the same key, and the
        // last one wins.
        if (StringUtils.empty(fieldName)) {
            return null;
        }

        if (fieldName.length() > SYSLOG_SD_NAME_MAXLEN) {
            fieldName = fieldName.substring(0, SYSLOG_SD_NAME_MAXLEN);
        }

        return FIELD_NAME_PATTERN.matcher(fieldName).replaceAll("_");
    }

    protected static String formatFieldValue(String fieldValue) {
        // Backslashes are escaped first; otherwise the backslashes added for " and ] would
        // themselves be doubled. For example, a"b] becomes a\"b\].
        return fieldValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("]", "\\]");
    }

    protected static boolean isReservedFieldName(String fieldName) {
        // Reserved names never become structured data. The comparisons ignore case, but the "_"
        // prefix check is exact.
        return TEXT_FIELD_NAME.equalsIgnoreCase(fieldName)
                || "event_type".equalsIgnoreCase(fieldName)
                || "timestamp".equalsIgnoreCase(fieldName)
                || fieldName.startsWith("_");
    }

    /**
     * Each part defaults independently, so priority "13" with no version gives "<13>1".
     */
    protected String formPriVersion(String priValue, String version) {
        if (StringUtils.empty(priValue)) {
            priValue = DEFAULT_PRI_VALUE;
        }

        if (StringUtils.empty(version)) {
            version = DEFAULT_VERSION;
        }

        StringBuilder result = new StringBuilder("<");
        result.append(priValue);
        result.append(">");
        result.append(version);
        return result.toString();
    }
}
