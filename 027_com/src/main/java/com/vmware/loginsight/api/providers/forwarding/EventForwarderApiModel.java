/*
 * Represents an event forwarding target as the API sees it, and converts it to and from the
 * ingestion-side EventTargetDef. One constructor copies an existing EventTargetDef, turning its
 * enum values into strings and its filter expression into text. The other takes raw field values.
 * Both fill in defaults for missing tags, disk cache size and worker count. convertToConfig goes
 * the other way: it parses the filter text, writes the remaining defaults into this object's own
 * fields, and builds a new EventTargetDef. Plain getters and setters expose every field.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeMap;

public abstract class EventForwarderApiModel implements Serializable {

    private static final long serialVersionUID = 1396206787545061387L;
    protected String name;
    protected String host;
    protected Integer port;
    protected String protocol;
    protected Boolean sslEnabled;
    protected Integer workerCount;
    protected Integer connectionRefreshInterval;
    protected Integer diskCacheSize;
    /**
     * A TreeMap keeps tag entries ordered by key.
     */
    protected TreeMap<String, String> tags;
    protected String filter;
    protected String transportProtocol;
    protected Boolean forwardComplementaryFields;

    public EventForwarderApiModel() {
    }

    /**
     * Non-positive disk cache size or worker count fall back to 1000000000 and 4, so a stored
     * worker count of 0 arrives here as 4. The protocol is read without a null check, so the
     * forwarder must have one.
     */
    public EventForwarderApiModel(EventTargetDef forwarder) {
        name = forwarder.getName();
        host = forwarder.getHost();
        port = forwarder.getPort();
        protocol = forwarder.getProtocol().getValue();
        sslEnabled = forwarder.getSSLEnabled();
        if (forwarder.getTags() != null) {
            tags = forwarder.getTags();
        }
        else {
            tags = new TreeMap<>();
        }

        if (forwarder.getDiskCacheSize() <= 0) {
            diskCacheSize = Integer.valueOf(1000000000);
        }
        else {
            diskCacheSize = forwarder.getDiskCacheSize();
        }

        if (forwarder.getWorkerCount() <= 0) {
            workerCount = Integer.valueOf(4);
        }
        else {
            workerCount = forwarder.getWorkerCount();
        }
        // Copied as is with no default here; convertToConfig later supplies 60 if this is null.
        connectionRefreshInterval = forwarder.getConnectionRefreshInterval();

        // A missing filter becomes the empty string, which convertToConfig treats as "no filter".
        filter = forwarder.getFilter() != null ? forwarder.getFilter().toString() : "";
        
        // Left null when absent; convertToConfig later defaults it to the TCP display name.
        if (forwarder.getTransportProtocol() != null) {
            transportProtocol = forwarder.getTransportProtocol().getValue();
        }
        forwardComplementaryFields = forwarder.getForwardComplementaryFields();
    }

    /**
     * Unlike the EventTargetDef constructor, defaults apply only on null, so an explicit worker
     * count of 0 or a negative disk cache size is kept as given.
     */
    public EventForwarderApiModel(String name, String host, Integer port, String protocol,
                                  Boolean sslEnabled, Integer workerCount,
                                  Integer connectionRefreshInterval, Integer diskCacheSize,
                                  TreeMap<String, String> tags, String filter, String transportProtocol,
                                  Boolean forwardComplementaryFields) {
        super();
        this.name = name;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.sslEnabled = sslEnabled;
        if (tags != null) {
            this.tags = tags;
        }
        else {
            this.tags = new TreeMap<>();
        }
        if (diskCacheSize == null) {
            this.diskCacheSize = Integer.valueOf(1000000000);
        }
        else {
            this.diskCacheSize = diskCacheSize;
        }

        if (workerCount == null) {
            this.workerCount = Integer.valueOf(4);
        }
        else {
            this.workerCount = workerCount;
        }
        this.connectionRefreshInterval = connectionRefreshInterval;

        // Any filter that StringUtils.notEmpty rejects is stored as the empty string, matching the
        // other constructor.
        this.filter = StringUtils.notEmpty(filter) ? filter : "";
        this.transportProtocol = transportProtocol;
        this.forwardComplementaryFields = forwardComplementaryFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Boolean getSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public Integer getWorkerCount() {
        return workerCount;
    }

    public void setWorkerCount(Integer workerCount) {
        this.workerCount = workerCount;
    }

    public Integer getConnectionRefreshInterval() {
        return connectionRefreshInterval;
    }

    public void setConnectionRefreshInterval(Integer connectionRefreshInterval) {
        this.connectionRefreshInterval = connectionRefreshInterval;
    }

    public Integer getDiskCacheSize() {
        return diskCacheSize;
    }

    public void setDiskCacheSize(Integer diskCacheSize) {
        this.diskCacheSize = diskCacheSize;
    }

    public TreeMap<String, String> getTags() {
        return tags;
    }

    public void setTags(TreeMap<String, String> tags) {
        this.tags = tags;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(String transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public Boolean getForwardComplementaryFields() {
        return forwardComplementaryFields;
    }

    public void setForwardComplementaryFields(Boolean forwardComplementaryFields) {
        this.forwardComplementaryFields = forwardComplementaryFields;
    }

    /**
     * Has side effects on this object: null worker count, disk cache size, transport protocol and
     * refresh interval are overwritten with defaults, so getters return those defaults after the
     * call. An unparsable filter throws a BAD_REQUEST ApiProvidersException instead of building a
     * target.
     */
    public EventTargetDef convertToConfig() throws ApiProvidersException {
        TreeMap<String, String> targetTags = null;
        // Null tags become a fresh empty map; otherwise this object's own map is passed to the new
        // target.
        if (getTags() == null) {
            targetTags = new TreeMap<>();
        }
        else {
            try {
                targetTags = tags;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        Parser filterParser = new Parser(new DefaultParserContext());
        ExprNode filter = null;
        // Non-empty filter text is parsed with a new parser and default context on every call.
        if (StringUtils.notEmpty(getFilter())) {
            try {
                filter = filterParser.parse(getFilter());
            }
            catch (ParseError e) {
                // The error details map the field name "filter" to a pattern-mismatch code, so the
                // client can tell which input failed.
                HashMap<String, Enum<?>> errorDetails = new HashMap<>();
                errorDetails.put("filter", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.FIELD_ERROR,
                        errorDetails, "Filter could not be parsed.");
            }
        }
        else {
            // An empty filter yields EmptyFilterExpr rather than null, so the target always
            // receives an expression.
            filter = new EmptyFilterExpr();
        }

        // For example, a model built with the no-arg constructor and only name, host and port set
        // leaves here with worker count 4, disk cache size 1000000000, TCP transport and refresh
        // interval 60.
        if (workerCount == null) {
            workerCount = 4;
        }
        if (diskCacheSize == null) {
            diskCacheSize = 1000000000;
        }
        if (transportProtocol == null) {
            transportProtocol = EventTargetDef.TransportProtocol.TCP.getDisplayName();
        }
        if (connectionRefreshInterval == null) {
            connectionRefreshInterval = 60;
        }

        // Disk cache size is passed before worker count here, the reverse of this class's own
        // constructor order; keep the positions matched to EventTargetDef's parameters when
        // editing.
        EventTargetDef config = new EventTargetDef(name, host, port,
                protocol, sslEnabled, diskCacheSize, workerCount,
                connectionRefreshInterval, targetTags,
                filter, transportProtocol, forwardComplementaryFields);
        return config;
    }
}
