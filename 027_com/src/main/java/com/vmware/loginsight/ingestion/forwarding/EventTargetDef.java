/*
 * Holds the settings of one event forwarding destination: where to send (host, port, protocol,
 * transport), how (TLS, disk cache, workers, connection refresh) and what (tags and a filter
 * expression). The full constructor validates its arguments, maps protocol strings to the nested
 * enums and derives a stable id from the name; the shorter constructors fill in defaults and
 * delegate to it. setName recomputes the id so it keeps following the name, while setId can
 * override it until the next rename. toUIJson reads through the getters and uses addFilterJsonInfo
 * to add the filter as constraint JSON plus an HTML description. equals and hashCode cover every
 * field, including the two private flags.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class EventTargetDef {
    protected final static Logger logger = CustomLogger.getLogger(EventTargetDef.class);

    
    /**
     * Each constant pairs a lowercase value, matched by getTypeByName, with a display name that
     * toUIJson sends to the UI.
     */
    public static enum ProtocolType {
        SYSLOG("syslog", "Syslog"),
        CFAPI("cfapi", "Ingestion API"),
        RAW("raw", "Raw"),
        RAWPlus("rawplus", "Raw Plus"),
        UNKNOWN("unknown", "Unknown");

        private final String value;
        private final String displayName;

        private ProtocolType(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches the lowercase value, not the constant name, ignoring case: "SYSLOG" gives SYSLOG
         * and "RawPlus" gives RAWPlus. A null, empty or unmatched string gives UNKNOWN instead of
         * throwing, because equalsIgnoreCase returns false for null.
         */
        public static ProtocolType getTypeByName(String name) {
            for (ProtocolType type : ProtocolType.values()) {
                if (type.value.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Name-based UUID of the name's bytes, so the same name always yields the same id; set by the
     * full constructor and by setName.
     */
    public String id;
    public String name;
    public String host;
    public int port;
    public ProtocolType protocol;
    public boolean sslEnabled;
    /**
     * The full constructor rejects zero or negative values for diskCacheSize and workerCount;
     * setters and the no-arg constructor do not check them.
     */
    public int diskCacheSize;
    public int workerCount;
    /**
     * Defaults to DEFAULT_CONNECTION_REFRESH_INTERVAL (60) when one of the shorter constructors is
     * used; never validated.
     */
    public int connectionRefreshInterval;
    public TreeMap<String, String> tags;
    public ExprNode filter;
    /**
     * Stays null when no transport string is given or when the protocol is CFAPI; toUIJson reports
     * null as TCP.
     */
    public TransportProtocol transportProtocol;
    public boolean forwardComplementaryFields;
    /**
     * No constructor takes these two flags, so they keep these defaults unless a setter or the
     * copy constructor changes them.
     */
    private boolean verifySslCertificate = true;
    private boolean forwardOnlyMessage = false;

    private static final int DEFAULT_CONNECTION_REFRESH_INTERVAL = 60;

    public EventTargetDef(
            String name,
            String host,
            int port,
            String protocol,
            boolean sslEnabled,
            int diskCacheSize,
            int workerCount,
            TreeMap<String, String> tags,
            ExprNode filterExpr)
    {
        // Null transport and false complementary fields, so this form always leaves
        // transportProtocol null.
        this(name, host, port, protocol, sslEnabled, diskCacheSize, workerCount, tags, filterExpr, null, Boolean.FALSE.booleanValue());
    }
    
    public EventTargetDef(
            String name,
            String host,
            int port,
            String protocol,
            boolean sslEnabled,
            int diskCacheSize,
            int workerCount,
            TreeMap<String, String> tags,
            ExprNode filterExpr,
            String transportProtocol,
            boolean forwardComplementaryFields)
    {
        this(name, host, port, protocol, sslEnabled, diskCacheSize, workerCount, DEFAULT_CONNECTION_REFRESH_INTERVAL,
                tags, filterExpr, transportProtocol, forwardComplementaryFields);
    }

    public EventTargetDef(
            String name,
            String host,
            int port,
            String protocol,
            boolean sslEnabled,
            int diskCacheSize,
            int workerCount,
            int connectionRefreshInterval,
            TreeMap<String, String> tags,
            ExprNode filterExpr,
            String transportProtocol,
            boolean forwardComplementaryFields)
    {
        // Port and connectionRefreshInterval are not checked, so a zero or negative port is
        // accepted here.
        if (name == null || host == null || protocol == null || diskCacheSize <= 0 || workerCount <= 0 ||
                tags == null|| filterExpr == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }

        // getBytes uses the platform default charset and nameUUIDFromBytes hashes those bytes, so
        // the id depends only on the name; setName repeats this exact derivation.
        this.id = (UUID.nameUUIDFromBytes(name.getBytes())).toString();
        this.name = name;
        this.host = host;
        this.port = port;
        this.protocol = ProtocolType.getTypeByName(protocol);
        // Null was rejected above, so UNKNOWN here means empty or unmatched: an empty protocol is
        // accepted and stored as UNKNOWN, while a string such as "http" throws.
        if (this.protocol.equals(ProtocolType.UNKNOWN) && StringUtils.notEmpty(protocol))
            throw new IllegalArgumentException("Invalid protocol argument");
        this.sslEnabled = sslEnabled;
        this.diskCacheSize = diskCacheSize;
        this.workerCount = workerCount;
        this.connectionRefreshInterval = connectionRefreshInterval;
        this.tags = tags;
        this.filter = filterExpr;
        // Null or empty leaves the field null. For CFAPI the string is still checked and then
        // dropped: ("cfapi", "udp") ends with null, but ("cfapi", "bogus") throws before the drop.
        if (StringUtils.notEmpty(transportProtocol)) {
            this.transportProtocol = TransportProtocol.getTypeByName(transportProtocol);
            if (this.transportProtocol.equals(TransportProtocol.UNKNOWN))
                throw new IllegalArgumentException("Invalid transport protocol argument");
            if (this.protocol.equals(ProtocolType.CFAPI)) {
                this.transportProtocol = null;
            }
        }
        this.forwardComplementaryFields = forwardComplementaryFields;
    }

    /**
     * Copy constructor
     * @param copyDef EventTargetDef object you want to copy
     */
    public EventTargetDef(EventTargetDef copyDef) {
        // Tags and filter are assigned by reference, so the copy shares the same TreeMap and
        // ExprNode objects and changes to one map show in both.
        this.id = copyDef.id;
        this.name = copyDef.name;
        this.host = copyDef.host;
        this.port = copyDef.port;
        this.protocol = copyDef.protocol;
        this.sslEnabled = copyDef.sslEnabled;
        this.diskCacheSize = copyDef.diskCacheSize;
        this.workerCount = copyDef.workerCount;
        this.connectionRefreshInterval = copyDef.connectionRefreshInterval;
        this.tags = copyDef.tags;
        this.filter = copyDef.filter;
        this.transportProtocol = copyDef.transportProtocol;
        this.forwardComplementaryFields = copyDef.forwardComplementaryFields;
        this.verifySslCertificate = copyDef.verifySslCertificate;
        this.forwardOnlyMessage = copyDef.forwardOnlyMessage;
    }

    /**
     * Performs no validation; every field keeps its Java default (null, 0, false) apart from the
     * initialised SSL verification and message-only flags.
     */
    public EventTargetDef() {
    }


    /**
     * Returns a Json representation of this target for use in the UI (forwarding page) only.
     * This format is different from the json serialized by Jackson.  This format is meant for
     * use by the UI.  Also, it has UI related info such as filter descriptions that should not
     * be part of the persisted representation returned by the default Jackson serialization.
     */
    public ObjectNode toUIJson() {
        ObjectNode targetObj = JsonUtils.newObject();

        targetObj.put("id", getId());
        targetObj.put("name", getName());
        targetObj.put("host", getHost());
        targetObj.put("port", getPort());
        // Enum toString yields the constant name, e.g. "RAWPlus", not the lowercase value
        // "rawplus".
        targetObj.put("protocol", getProtocol().toString());
        targetObj.put("protocolDisplayName", getProtocol().getDisplayName());
        targetObj.put("sslEnabled", getSSLEnabled());
        targetObj.put("tags", getTagsAsString());

        targetObj.put("diskCacheSize", getDiskCacheSize());

        targetObj.put("workerCount", getWorkerCount());

        // A CFAPI target, whose transport is always null, is therefore shown as TCP.
        TransportProtocol transportProtocol = getTransportProtocol() == null ? TransportProtocol.TCP : getTransportProtocol();
        targetObj.put("transportProtocol", transportProtocol.toString());
        targetObj.put("transportProtocolDisplayName", transportProtocol.getDisplayName());

        targetObj.put("forwardComplementaryFields", getForwardComplementaryFields());

        // connectionRefreshInterval and the two private flags are not part of this UI JSON.
        addFilterJsonInfo(targetObj);
        return targetObj;
    }

    /**
     * Three cases: a match-everything filter gives two empty strings; a convertible filter gives
     * its constraint JSON text and an HTML description built from its "constraints" array; a
     * filter the helper cannot convert (null result) gives empty constraints and the expression's
     * toString as the description.
     */
    private void addFilterJsonInfo(ObjectNode targetObj) {
        ExprNode filter = getFilter();
        if (filter instanceof MatchEverythingExpr) {
            targetObj.put("filterConstraints", "");
            targetObj.put("filterDescription", "");
        } else {
            ObjectNode obj  = ExprConstraintHelper.exprToConstraintsJson(filter);
            if (obj != null) {
                targetObj.put("filterConstraints", obj.toString());
                targetObj.put("filterDescription", getConstraintArrayDescriptionHtml(JsonUtils.getArray(obj, "constraints")));
            } else {
                targetObj.put("filterConstraints", "");
                targetObj.put("filterDescription", filter.toString());
            }
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // EventTargetDef.
        if (o == null || getClass() != o.getClass()) return false;
        EventTargetDef that = (EventTargetDef) o;
        return port == that.port &&
                sslEnabled == that.sslEnabled &&
                diskCacheSize == that.diskCacheSize &&
                workerCount == that.workerCount &&
                connectionRefreshInterval == that.connectionRefreshInterval &&
                forwardComplementaryFields == that.forwardComplementaryFields &&
                verifySslCertificate == that.verifySslCertificate &&
                forwardOnlyMessage == that.forwardOnlyMessage &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(host, that.host) &&
                protocol == that.protocol &&
                Objects.equals(tags, that.tags) &&
                Objects.equals(filter, that.filter) &&
                transportProtocol == that.transportProtocol;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, keeping equal objects' hash codes equal.
        return Objects.hash(id, name, host, port, protocol, sslEnabled, diskCacheSize, workerCount, connectionRefreshInterval, tags, filter,
                transportProtocol, forwardComplementaryFields, verifySslCertificate, forwardOnlyMessage);
    }

    public ProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }

    /**
     * Same layout as ProtocolType: a lowercase value matched by getTypeByName and a display name
     * for the UI.
     */
    public static enum TransportProtocol {
        TCP("tcp", "TCP"),
        UDP("udp", "UDP"),
        TCP_OCTET("tcp_octet", "TCP-OCTET"),
        UNKNOWN("unknown", "Unknown");

        private final String value;
        private final String displayName;

        private TransportProtocol(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Case-insensitive match on the value, e.g. "TCP_OCTET" gives TCP_OCTET; null or unmatched
         * input gives UNKNOWN.
         */
        public static TransportProtocol getTypeByName(String name) {
            for (TransportProtocol type : TransportProtocol.values()) {
                if (type.value.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public TransportProtocol getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public String getId() {
        return id;
    }

    /**
     * Overrides the name-derived id; a later setName replaces it again.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps id tied to name, as in the constructor; a null name makes name.getBytes throw
     * NullPointerException.
     */
    public void setName(String name) {
        this.name = name;
        this.id = (UUID.nameUUIDFromBytes(name.getBytes())).toString();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getSSLEnabled() {
        return sslEnabled;
    }

    public void setSSLEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public int getDiskCacheSize() {
        return diskCacheSize;
    }

    /**
     * Setters skip the constructor's checks, so zero or negative sizes and counts can be stored
     * here.
     */
    public void setDiskCacheSize(int diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public int getConnectionRefreshInterval() {
        return connectionRefreshInterval;
    }

    public TreeMap<String, String> getTags() {
        return tags;
    }

    public String getTagsAsString() {
        return TagUtils.tagsMapToTagsString(tags);
    }

    /**
     * Any exception raised while parsing the tag string propagates to the caller and leaves the
     * old tags in place.
     */
    public void setTagsFromString(String tagsString) throws Exception {
        this.tags = TagUtils.tagsStringToTagsMap(tagsString);
    }

    public ExprNode getFilter() {
        return filter;
    }

    public void setFilter(ExprNode filter) {
        this.filter = filter;
    }

    /**
     * A null conversion result is replaced by a match-everything filter, so the filter is never
     * null after this call.
     */
    public void setFilterFromConstraintJson(String constraintJson) {
        ExprNode filter = ExprConstraintHelper.constraintsJsonToExpr(constraintJson);
        if (filter == null) {
            filter = new MatchEverythingExpr();
        }
        this.filter = filter;
    }

    public boolean getForwardComplementaryFields() {
        return forwardComplementaryFields;
    }

    public void setForwardComplementaryFields(boolean forwardComplementaryFields) {
        this.forwardComplementaryFields = forwardComplementaryFields;
    }

    public boolean isVerifySslCertificate() {
        return verifySslCertificate;
    }

    public boolean isForwardOnlyMessage() {
        return forwardOnlyMessage;
    }

    public void setVerifySslCertificate(boolean verifySslCertificate) {
        this.verifySslCertificate = verifySslCertificate;
    }

    public void setForwardOnlyMessage(boolean forwardOnlyMessage) {
        this.forwardOnlyMessage = forwardOnlyMessage;
    }

    /**
     * Parses the JSON constraint array into Constraint objects and renders them as read-only HTML
     * for the filterDescription field.
     */
    protected static String getConstraintArrayDescriptionHtml(ArrayNode constraintsArr) {
        List<Constraint> constraints = Constraint.constraintListFromJson(constraintsArr);
        return Constraint.getConstraintListReadOnlyHtml(constraints);
    }
}
