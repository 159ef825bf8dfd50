/*
 * Reads and writes the event-forwarding section of the XML configuration, turning each target
 * child element into an EventTargetDef and back again. loadElement rebuilds targetList on every
 * call and drops any target whose name, host, port, protocol or SSL pairing fails a check. It
 * substitutes defaults for an out-of-range disk cache size or worker count. The three section-wide
 * settings are copied onto every accepted target at load time. disableLoopbackTargets prunes the
 * loaded list, generateVisibleRoot writes it back out, and checkLimit with getValue check the
 * target count against the forwarder limit in LimitsConfig.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;
import com.vmware.loginsight.ingestion.forwarding.EventTargetValidator;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * The EventForwarding reader/writer class
 */
public class EventForwardingConfig extends SimpleWriteableSectionHandler implements Limitable {

    private final Logger logger = CustomLogger.getLogger(EventForwardingConfig.class);

    protected final static String CONFIG_SECTION = "event-forwarding";

    protected final static String TARGET_NODE = "target";

    protected final static String TARGET_HOST_NODE = "host";

    protected final static String TARGET_PORT_NODE = "port";

    protected final static String TARGET_PROTOCOL_NODE = "proto";

    protected final static String TARGET_SSL_NODE = "ssl";

    protected final static String DISK_CACHE_SIZE_NODE = "disk-cache-size";

    protected final static String WORKER_COUNT_NODE = "worker-count";

    protected final static String CONNECTION_REFRESH_INTERVAL = "connection-refresh-interval";

    protected final static String TAG_NODE = "tag";

    protected final static String FILTER_NODE = "filter";

    protected final static String TARGET_TRANSPORT_PROTOCOL_NODE = "transportProto";

    protected final static String TARGET_FORWARD_COMPLEMENTARY_FIELDS = "forward-complementary-fields";

    protected final static String VERIFY_SSL_CERTIFICATE = "verify-ssl-certificate";

    protected final static String HIDDEN_TRANSPORT_PROTOCOLS_NODE = "hidden-transport-protocols";

    protected final static String FORWARD_ONLY_MESSAGE = "forward-only-message";

    protected final static String NAME_ATTR = "name";

    protected final static String VALUE_ATTR = "value";

    protected final static String ENABLED_ATTR = "enabled";

    public final static int DEFAULT_DISK_CACHE_SIZE = 1000000000; // default to 1GB

    public final static int MIN_DISK_CACHE_SIZE = 100000000; // minimum of 100MB

    /**
     * Equal to Integer.MAX_VALUE, so no int read from the configuration can exceed it; loadElement
     * checks only MIN_DISK_CACHE_SIZE and cites this bound only in its warning text.
     */
    public final static int MAX_DISK_CACHE_SIZE = 2147483647; // maximum of about 2GB

    public final static int DEFAULT_WORKER_COUNT = 4; // default to 4 workers per target

    public final static int MAX_WORKER_COUNT = 512; // limit the number of workers to 512 per target

    public final static boolean DEFAULT_VERIFY_SSL_CERTIFICATE = true;

    public final static boolean DEFAULT_FORWARD_ONLY_MESSAGE = false;

    public final static String DEFAULT_HIDDEN_TRANSPORT_PROTOCOLS_NODE = "tcp_octet";

    /**
     * Used when a target has no connection-refresh-interval node or its value is out of range;
     * loadElement passes an in-range value to the target as is, and generateVisibleRoot always
     * writes it back.
     */
    public final static int DEFAULT_CONNECTION_REFRESH_INTERVAL = 60;

    public final static int MAX_CONNECTION_REFRESH_INTERVAL = 65535; // maximum value permitted for unsigned short

    /**
     * Replaced with a new list on each load and handed out as is by getTargetList, so callers see
     * removals made by disableLoopbackTargets and the count reported by getValue.
     */
    private ArrayList<EventTargetDef> targetList = new ArrayList<>();

    private boolean verifySslCertificate = DEFAULT_VERIFY_SSL_CERTIFICATE;

    private String hiddenTransportProtocols = DEFAULT_HIDDEN_TRANSPORT_PROTOCOLS_NODE;

    private boolean forwardOnlyMessage = DEFAULT_FORWARD_ONLY_MESSAGE;

    /**
     * Resolved once; checkLogForwarderCountLimit matches it against LimitDef names ignoring case
     * and also stamps it on any failing result.
     */
    private static final String LOG_FORWARDER_COUNT_LIMIT_NAME = Limit.MAX_LOG_FORWARDER_COUNT_LIMIT.getLimitName();

    /**
     * Each target goes through the checks below in order, and the first that fails logs a warning
     * and skips that target with continue. No single bad target is thrown as an error, so a
     * section whose targets are all invalid loads as an empty list. Softer cases keep the target:
     * an out-of-range disk cache size or worker count is replaced by its default, an unparsable
     * filter is dropped, and a transport protocol given with CFAPI is cleared.
     */
    @Override
    protected void loadElement(Element element) throws Exception {

        // The current field value is the fallback, so a missing node keeps whatever the field held
        // before: the default on a fresh object, or the value from an earlier load or setter call.
        verifySslCertificate = XmlConfigReader.readBooleanAttribute(element, VERIFY_SSL_CERTIFICATE, VALUE_ATTR, verifySslCertificate);
        forwardOnlyMessage = XmlConfigReader.readBooleanAttribute(element, FORWARD_ONLY_MESSAGE, VALUE_ATTR, forwardOnlyMessage);
        hiddenTransportProtocols = XmlConfigReader.readStringAttribute(element, HIDDEN_TRANSPORT_PROTOCOLS_NODE, VALUE_ATTR, hiddenTransportProtocols);

        // A new list rather than clear(), so every earlier target is discarded; one filter parser
        // serves all targets of this load.
        targetList = new ArrayList<>();
        final Parser filterParser = new Parser(new DefaultParserContext());
        List<Element> tgts = element.getChildren(TARGET_NODE);
        // Holds only names of accepted targets, because a name is added at the very end of the
        // loop; a rejected target does not block a later one with the same name, while a second
        // valid target reusing an accepted name is skipped.
        Set<String> tgtNames = new HashSet<String>();

        for (Element tgtNode : tgts) {
            // Check and validate the target names
            String tgtName = tgtNode.getAttributeValue(NAME_ATTR);

            // make sure target name is not null/empty
            if (StringUtils.empty(tgtName)) {
                logger.warn("Ignoring target configuration with empty target name.");
                continue;
            }

            // make sure target name is not a duplicate
            if (tgtNames.contains(tgtName)) {
                logger.warn("A duplicate target name was encountered: " + tgtName + ". Ignoring the latter.");
                continue;
            }

            // The empty default makes a missing host node and an empty value fail the same check.
            String targetHost = XmlConfigReader.readStringAttribute(tgtNode, TARGET_HOST_NODE, VALUE_ATTR, "");
            if (targetHost.isEmpty()) {
                logger.warn("Found target configuration with empty host. Ignoring target named " + tgtName);
                continue;
            }

            // The default 0 sends a missing port into the rejection below; only 1 to 65535 passes,
            // so 514 is kept while 70000 drops the target.
            int targetPort = XmlConfigReader.readIntAttribute(tgtNode, TARGET_PORT_NODE, VALUE_ATTR, 0);
            if (targetPort <= 0 || targetPort > 65535) {
                logger.warn("Found target configuration with empty or invalid port. Ignoring target named " + tgtName);
                continue;
            }

            String targetProtocol = XmlConfigReader.readStringAttribute(tgtNode, TARGET_PROTOCOL_NODE, VALUE_ATTR, "");
            if (targetProtocol.isEmpty()) {
                logger.warn(String.format("Found target configuration with empty %s. Ignoring target named %s", TARGET_PROTOCOL_NODE, tgtName));
                continue;
            }

            // A name the enum maps to UNKNOWN drops the target.
            if (EventTargetDef.ProtocolType.getTypeByName(targetProtocol).equals(EventTargetDef.ProtocolType.UNKNOWN)) {
                logger.warn(String.format("Found target configuration with unknown %s. Ignoring target named %s", TARGET_PROTOCOL_NODE, tgtName));
                continue;
            }

            // Read from the enabled attribute, not value; no ssl node means SSL off.
            boolean sslEnabled = XmlConfigReader.readBooleanAttribute(tgtNode, TARGET_SSL_NODE, ENABLED_ATTR, false);

            // SSL with RAW or RAWPlus drops the whole target rather than turning SSL off.
            if (sslEnabled && (EventTargetDef.ProtocolType.getTypeByName(targetProtocol).equals(EventTargetDef.ProtocolType.RAW) ||
                    EventTargetDef.ProtocolType.getTypeByName(targetProtocol).equals(EventTargetDef.ProtocolType.RAWPlus))) {
                logger.warn("Found target configuration with SSL enabled for an incompatible protocol: '" + targetProtocol +
                        "'. Ignoring target named '" + tgtName + "'.");
                continue;
            }

            int diskCacheSize = XmlConfigReader.readIntAttribute(tgtNode, DISK_CACHE_SIZE_NODE, VALUE_ATTR, DEFAULT_DISK_CACHE_SIZE);
            // Only the lower bound is tested; e.g. 50000000 becomes 1000000000 and the target is
            // kept.
            if (diskCacheSize < MIN_DISK_CACHE_SIZE) {
                logger.warn("Ignoring invalid disk-cache-size value for target named " + tgtName + ". The value is out of range [" + MIN_DISK_CACHE_SIZE + ", " + MAX_DISK_CACHE_SIZE + "]. Using the default value of " + DEFAULT_DISK_CACHE_SIZE + ".");
                diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
            }

            int workerCount = XmlConfigReader.readIntAttribute(tgtNode, WORKER_COUNT_NODE, VALUE_ATTR, DEFAULT_WORKER_COUNT);
            // Values outside 1 to 512, such as 0 or 600, become 4 and the target is kept.
            if (workerCount < 1 || workerCount > MAX_WORKER_COUNT) {
                logger.warn("Ignoring invalid worker-count value for target named " + tgtName + ". The value is out of range [1, " + MAX_WORKER_COUNT + "]. Using the default value of " + DEFAULT_WORKER_COUNT + ".");
                workerCount = DEFAULT_WORKER_COUNT;
            }

            int connectionRefreshInterval = XmlConfigReader.readIntAttribute(tgtNode, CONNECTION_REFRESH_INTERVAL, VALUE_ATTR, DEFAULT_CONNECTION_REFRESH_INTERVAL);
            if (connectionRefreshInterval < 1 || connectionRefreshInterval > MAX_CONNECTION_REFRESH_INTERVAL) {
                logger.warn("Ignoring invalid connection-refresh-interval value for target named " + tgtName + ". The value is out of range [1, " + MAX_CONNECTION_REFRESH_INTERVAL + "]. Using the default value of " + DEFAULT_CONNECTION_REFRESH_INTERVAL + ".");
                connectionRefreshInterval = DEFAULT_CONNECTION_REFRESH_INTERVAL;
            }

            //Check and validate asset tags
            TreeMap<String, String> tags = new TreeMap<>();
            // Tags go into the TreeMap created above, so they are written back sorted by name.
            List<Element> tagNodes = tgtNode.getChildren(TAG_NODE);
            for (Element tagNode : tagNodes) {
                String tagName = tagNode.getAttributeValue(NAME_ATTR);
                // Names are lowercased before the duplicate and reserved checks, so Env and env
                // count as the same tag and the first one wins.
                if (tagName != null)
                    tagName = tagName.toLowerCase();
                if (tagName != null && !tagName.isEmpty()) {

                    // make sure a tag with the same name has not been defined yet
                    if (tags.containsKey(tagName)) {
                        logger.warn("Ignoring duplicate tag for target named " + tgtName);
                        continue;
                    }

                    // make sure the tag name is not a reserved keyword
                    if (this.isReservedFieldName(tagName)) {
                        logger.warn("tag'" + tagName + "' for target named " + tgtName + " is not allowed. Ignoring.");
                        continue;
                    }

                    // Text is trimmed; the null guard stores a tag with no text as an empty value.
                    String tagValue = tagNode.getTextTrim();
                    if (tagValue == null)
                        tagValue = "";
                    tags.put(tagName, tagValue);
                } else
                    logger.warn("Ignoring invalid tag with empty name for target named " + tgtName);
            }//~ endfor

            // Check and parse the filter if it exists
            String filterStr = tgtNode.getChildTextTrim(FILTER_NODE);
            // getChildTextTrim gives null when there is no filter child; both that and blank text
            // become empty, meaning no filter.
            if (filterStr == null || filterStr.isEmpty())
                filterStr = "";

            // Stays in place when there is no filter text or when parsing throws ParseError, so a
            // bad filter costs only the filter, not the target.
            ExprNode filterExpr = new EmptyFilterExpr();
            try {
                if (!filterStr.isEmpty())
                    filterExpr = filterParser.parse(filterStr);
            } catch (ParseError e) {
                logger.warn("Invalid filter expression for target named " + tgtName + ". Ignoring the filter");
            }


            //Check and validate transportProto
            String transportProtocol = XmlConfigReader.readStringAttribute(tgtNode, TARGET_TRANSPORT_PROTOCOL_NODE, VALUE_ATTR, "");
            // The transport protocol is optional, and an empty value passes through to
            // EventTargetDef unchanged. When one is given, an unknown name drops the target. With
            // CFAPI the target is kept but the transport is cleared. SYSLOG over UDP with SSL
            // enabled drops the target.
            if (StringUtils.notEmpty(transportProtocol)) {
                if (EventTargetDef.TransportProtocol.getTypeByName(transportProtocol).equals(EventTargetDef.TransportProtocol.UNKNOWN)) {
                    logger.warn(String.format("Found target configuration with unknown %s. Ignoring target named %s.", TARGET_TRANSPORT_PROTOCOL_NODE, tgtName));
                    continue;
                }
                if (EventTargetDef.ProtocolType.getTypeByName(targetProtocol).equals(EventTargetDef.ProtocolType.CFAPI)) {
                    logger.warn(String.format("Found target configuration with %s = %s and %s = %s which is not supported. Ignoring %s.",
                            TARGET_PROTOCOL_NODE, EventTargetDef.ProtocolType.CFAPI, TARGET_TRANSPORT_PROTOCOL_NODE, transportProtocol, TARGET_TRANSPORT_PROTOCOL_NODE));
                    transportProtocol = "";
                } else if (EventTargetDef.ProtocolType.getTypeByName(targetProtocol).equals(EventTargetDef.ProtocolType.SYSLOG) &&
                        EventTargetDef.TransportProtocol.getTypeByName(transportProtocol).equals(EventTargetDef.TransportProtocol.UDP) && sslEnabled) {
                    logger.warn("Found target configuration with SSL enabled for an incompatible transport protocol: '" + transportProtocol +
                            "'. Ignoring target named '" + tgtName + "'.");
                    continue;
                }
            }

            // Check and validate if complementary fields have to be forwarded as part of ingested logs
            boolean forwardComplementaryFields = XmlConfigReader.readBooleanAttribute(tgtNode, TARGET_FORWARD_COMPLEMENTARY_FIELDS, ENABLED_ATTR, false);

            // All checks have passed, create an event target from the event target def
            EventTargetDef tgtDef = new EventTargetDef(tgtName, targetHost, targetPort, targetProtocol, sslEnabled, diskCacheSize, workerCount, connectionRefreshInterval, tags, filterExpr, transportProtocol, forwardComplementaryFields);
            // The section-wide values are copied here, at load time; later setter calls on this
            // config do not reach targets already built.
            tgtDef.setVerifySslCertificate(verifySslCertificate);
            tgtDef.setForwardOnlyMessage(forwardOnlyMessage);
            targetList.add(tgtDef);
            // Recorded only now, after every check has passed.
            tgtNames.add(tgtName);
        }
    }

    /**
     * Works on the list built by loadElement, so it has an effect only after a load; targets whose
     * host fails EventTargetValidator.validateNoLoopback against the cluster configuration are
     * logged and removed. They are collected first and removed after the loop, because removing
     * from the ArrayList during the for-each would make its iterator fail with
     * ConcurrentModificationException.
     */
    public void disableLoopbackTargets(DistributedConfig clusterConfig) {
        List<EventTargetDef> targetsToDisable = new ArrayList<>();

        for (EventTargetDef tgtDef : this.targetList) {
            try {
                EventTargetValidator.validateNoLoopback(tgtDef.getName(), tgtDef.getHost(), clusterConfig);
            } catch (ConfigurationException e) {
                logger.warn("Ignoring target named '" + tgtDef.name + "'. " + e.getMessage());
                targetsToDisable.add(tgtDef);
            }
        }

        for (EventTargetDef tgt : targetsToDisable)
            this.targetList.remove(tgt);
    }

    /**
     * The three section-wide settings go through XmlConfigSetter together with their defaults and
     * !outputDefaults; the target nodes follow, each with its children in a fixed order.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element root = new Element(CONFIG_SECTION);
        XmlConfigSetter.setAttributeValue(root, VERIFY_SSL_CERTIFICATE, VALUE_ATTR, String.valueOf(verifySslCertificate), !outputDefaults, String.valueOf(DEFAULT_VERIFY_SSL_CERTIFICATE));
        XmlConfigSetter.setAttributeValue(root, FORWARD_ONLY_MESSAGE, VALUE_ATTR, String.valueOf(forwardOnlyMessage), !outputDefaults, String.valueOf(DEFAULT_FORWARD_ONLY_MESSAGE));
        XmlConfigSetter.setAttributeValue(root, HIDDEN_TRANSPORT_PROTOCOLS_NODE, VALUE_ATTR, hiddenTransportProtocols, !outputDefaults, String.valueOf(DEFAULT_HIDDEN_TRANSPORT_PROTOCOLS_NODE));

        // The early return still carries the three section-wide settings.
        if (targetList == null || targetList.size() <= 0)
            return root;

        for (EventTargetDef tgtDef : targetList) {
            Element tgtNode = new Element(TARGET_NODE);
            tgtNode.setAttribute(NAME_ATTR, tgtDef.name);

            Element targetHostNode = new Element(TARGET_HOST_NODE);
            targetHostNode.setAttribute(VALUE_ATTR, tgtDef.host);
            tgtNode.addContent(targetHostNode);

            Element targetPortNode = new Element(TARGET_PORT_NODE);
            targetPortNode.setAttribute(VALUE_ATTR, Integer.toString(tgtDef.port));
            tgtNode.addContent(targetPortNode);

            Element targetProtocolNode = new Element(TARGET_PROTOCOL_NODE);
            targetProtocolNode.setAttribute(VALUE_ATTR, tgtDef.getProtocol().getValue());
            tgtNode.addContent(targetProtocolNode);

            Element targetSSLNode = new Element(TARGET_SSL_NODE);
            targetSSLNode.setAttribute(ENABLED_ATTR, Boolean.toString(tgtDef.sslEnabled));
            tgtNode.addContent(targetSSLNode);

            // Written only when it differs from the default; since loadElement falls back to the
            // same default when the node is missing, the value survives a write and reload either
            // way.
            if (tgtDef.diskCacheSize != DEFAULT_DISK_CACHE_SIZE) {
                Element diskCacheSizeNode = new Element(DISK_CACHE_SIZE_NODE);
                diskCacheSizeNode.setAttribute(VALUE_ATTR, Integer.toString(tgtDef.diskCacheSize));
                tgtNode.addContent(diskCacheSizeNode);
            }

            if (tgtDef.workerCount != DEFAULT_WORKER_COUNT) {
                Element workerCountNode = new Element(WORKER_COUNT_NODE);
                workerCountNode.setAttribute(VALUE_ATTR, Integer.toString(tgtDef.workerCount));
                tgtNode.addContent(workerCountNode);
            }

            // Always written, unlike the two nodes above.
            Element connectionRefreshInterval = new Element(CONNECTION_REFRESH_INTERVAL);
            connectionRefreshInterval.setAttribute(VALUE_ATTR, Integer.toString(tgtDef.getConnectionRefreshInterval()));
            tgtNode.addContent(connectionRefreshInterval);

            for (Map.Entry<String, String> tag : tgtDef.tags.entrySet()) {
                Element tagNode = new Element(TAG_NODE);
                tagNode.setAttribute(NAME_ATTR, tag.getKey());
                tagNode.setText(tag.getValue());
                tgtNode.addContent(tagNode);
            }

            // An empty text form writes no filter node, and a reload then keeps EmptyFilterExpr.
            String filterStr = tgtDef.filter.toString();
            if (!filterStr.isEmpty()) {
                Element filterNode = new Element(FILTER_NODE);
                filterNode.setText(filterStr);
                tgtNode.addContent(filterNode);
            }

            // Written only when the target reports a non-null transport protocol.
            if (tgtDef.getTransportProtocol() != null) {
                Element targetTransportProtocolNode = new Element(TARGET_TRANSPORT_PROTOCOL_NODE);
                targetTransportProtocolNode.setAttribute(VALUE_ATTR, tgtDef.getTransportProtocol().getValue());
                tgtNode.addContent(targetTransportProtocolNode);
            }

            Element targetForwardComplementaryFieldsNode = new Element(TARGET_FORWARD_COMPLEMENTARY_FIELDS);
            targetForwardComplementaryFieldsNode.setAttribute(ENABLED_ATTR, Boolean.toString(tgtDef.forwardComplementaryFields));
            tgtNode.addContent(targetForwardComplementaryFieldsNode);

            root.addContent(tgtNode);
        }
        return root;
    }

    @Override
    public boolean shouldWriteEmptySection() {
        // Always true, whether or not targetList has entries.
        return true;
    }

    public boolean isVerifySslCertificate() {
        return verifySslCertificate;
    }

    public void setVerifySslCertificate(boolean verifySslCertificate) {
        this.verifySslCertificate = verifySslCertificate;
    }

    /**
     * Splits on commas without trimming and compares exactly, so the default "tcp_octet" matches
     * "tcp_octet", but a value of "tcp_octet, udp" holds " udp" and does not match "udp".
     */
    public boolean isInHiddenTransportProtocols(String value) {
        List<String> list = Arrays.asList(hiddenTransportProtocols.split(","));
        return list.contains(value);
    }

    public void setHiddenTransportProtocols(String value) {
        this.hiddenTransportProtocols = value;
    }

    public boolean isForwardOnlyMessage() {
        return forwardOnlyMessage;
    }

    public void setForwardOnlyMessage(boolean forwardOnlyMessage) {
        this.forwardOnlyMessage = forwardOnlyMessage;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public boolean equals(Object o) {
        // Target order matters, because ArrayList.equals compares element by element.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventForwardingConfig that = (EventForwardingConfig) o;
        return verifySslCertificate == that.verifySslCertificate &&
                forwardOnlyMessage == that.forwardOnlyMessage &&
                Objects.equals(targetList, that.targetList) &&
                Objects.equals(hiddenTransportProtocols, that.hiddenTransportProtocols);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(targetList, verifySslCertificate, hiddenTransportProtocols, forwardOnlyMessage);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this config and
     * getValue.
     */
    public ArrayList<EventTargetDef> getTargetList() {
        return targetList;
    }

    private boolean isReservedFieldName(final String fieldName) {
        return TagUtils.RESERVED_KEYS.contains(fieldName);
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    /**
     * Returns null for any limit other than MAX_LOG_FORWARDER_COUNT_LIMIT and also when the
     * forwarder count stays within its limit; a non-null result means the limit would be exceeded.
     */
    @Override
    public LimitCheckResult checkLimit(LimitsConfig limitsConfig, Limit limit, int count) {
        LimitCheckResult limitCheckResult = null;

        switch (limit) {
            case MAX_LOG_FORWARDER_COUNT_LIMIT:
                limitCheckResult = checkLogForwarderCountLimit(limitsConfig, count);
                break;

            default:
                break;
        }

        return limitCheckResult;
    }

    /**
     * Number of targets currently held, after any loopback removal.
     */
    @Override
    public int getValue() {
        return targetList.size();
    }

    /**
     * count is added to the current target count before comparing. With 3 targets and count 2, a
     * limit of 5 gives 5, which is not above 5, so null is returned; a limit of 4 returns a result
     * with current 5 and maximum 4. If no limit of that name exists, or its value is 0, the
     * maximum stays 0 and every check fails.
     */
    private LimitCheckResult checkLogForwarderCountLimit(LimitsConfig limitsConfig, int count) {
        LimitCheckResult limitCheckResult = null;
        LimitDef logForwardersCountLimitDef = limitsConfig.getLimits().stream()
                .filter(limitDef -> limitDef.getName().equalsIgnoreCase(LOG_FORWARDER_COUNT_LIMIT_NAME))
                .findFirst()
                .orElse(null);
        int maxLogForwardersCount = 0;
        int targetLogForwardersCount = this.getTargetList().size() + count;

        if (null != logForwardersCountLimitDef) {
            // Parses the limit's string value; LimitsConfig has already rejected values outside 0
            // to Integer.MAX_VALUE when it loaded them.
            maxLogForwardersCount = Integer.valueOf(logForwardersCountLimitDef.getValue());
        }

        if (maxLogForwardersCount <= 0 || targetLogForwardersCount > maxLogForwardersCount) {
            limitCheckResult = new LimitCheckResult();
            limitCheckResult.setLimitName(LOG_FORWARDER_COUNT_LIMIT_NAME);
            limitCheckResult.setCurrentValue(targetLogForwardersCount);
            limitCheckResult.setMaximumLimitValue(maxLogForwardersCount);
        }

        return limitCheckResult;
    }
}
