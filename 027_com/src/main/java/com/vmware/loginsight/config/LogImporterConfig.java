/*
 * Holds the settings of the importer configuration section. These cover the syslog listener ports,
 * the SSL keystore password, pending-queue limits, DNS cache limits, an optional external load
 * balancer, peer message routing and UDP relays. The no-argument constructor fills every field
 * from the DEFAULT_ constants. loadElement then overlays whatever the parsed XML element supplies,
 * and generateVisibleRoot turns the current fields back into an element named by CONFIG_SECTION.
 * Each setting lives in its own child section, and reading and writing use the same name
 * constants, so the written form is the form that is read back. Besides construction and
 * loadElement, the keystore password setter is the only way a field changes.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * Subclass of SimpleWriteableSectionHandler that supplies the section name and the read and write
 * logic for its element. Merging is handed to the parent's mergeFirstChild.
 */
public class LogImporterConfig extends SimpleWriteableSectionHandler {

    /**
     * Name of the root element built by generateVisibleRoot and returned by getConfigSectionName.
     * The other name constants refer to child sections inside it.
     */
    public static final String CONFIG_SECTION = "importer";
    /**
     * Child section names. Most hold their setting in a "value" attribute, and the same constant
     * is used by loadElement to read it and by generateVisibleRoot to write it, so renaming one
     * constant moves the setting to a new section in both directions at once.
     */
    public static final String NUM_THREADS_CONFIG_SECTION = "num-threads";
    public static final String INGESTION_DELAY_BATCH_CONFIG_SECTION = "ingestion-delay-batch";
    public static final String INGESTION_DELAY_AMOUNT_CONFIG_SECTION = "ingestion-delay-amount";
    public static final String PARSER_REFRESH_INTERVAL_CONFIG_SECTION = "parser-config-refresh-interval-seconds";
    public static final String SYSLOG_PORT_CONFIG_SECTION = "syslog-port";
    public static final String SYSLOG_SSL_PORT_CONFIG_SECTION = "syslog-ssl-port";
    public static final String SYSLOG_SSL_SECOND_PORT_CONFIG_SECTION = "syslog-ssl-second-port";
    public static final String SYSLOG_SSL_KEYSTORE_PASSWORD = "syslog-ssl-keystore-password";
    public static final String SYSLOG_EXTRACT_PRIORITY_SECTION = "syslog-extract-priority";
    public static final String SYSLOG_EXTRACT_FACILITY_SECTION = "syslog-extract-facility";
    public static final String SYSLOG_SHOULD_BLOCK_SECTION = "syslog-should-block";
    public static final String SYSLOG_RESOLVE_SOURCE_SECTION = "syslog-resolve-source";
    public static final String SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE = "syslog-pending-queue-heap-percentage";
    public static final String SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES = "syslog-udp-socket-receive-buffer-bytes";
    public static final String SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS = "syslog-dispatch-batch-wait-time-millis";
    public static final String SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS = "syslog-failed-dispatch-backoff-time-millis";
    public static final String IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE = "importer-pending-queue-heap-percentage";
    public static final String IMPORTER_PENDING_QUEUE_DISK_SIZE_MB = "importer-pending-queue-disk-size-mb";
    public static final String DNS_CACHE_ENTRIES_SECTION = "dns-cache-entries";
    public static final String DNS_CACHE_EXPIRE_SECTION = "dns-cache-expire";
    /**
     * Unlike most sections, this one carries three attributes, address, syslog-port and
     * syslog-ssl-port, rather than a single "value".
     */
    public static final String EXTERNAL_LOAD_BALANCER_SECTION = "external-load-balancer";
    public static final String PEER_MESSAGE_ROUTER_ENABLED_SECTION = "peer-message-router-enabled";
    public static final String PEER_NODE_FORWARD_QUEUE_SIZE_SECTION = "peer-node-forwarding-queue-size-bytes";
    public static final String PEER_NODE_HEALTH_CHECK = "peer-node-health-check-enabled";
    public static final String PEER_MESSAGE_ROUTER_WEIGHT_POLICY = "peer-message-router-weight-policy";
    public static final String PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES = "peer-message-router-weight-policy-block-ranges";
    public static final String INGESITON_HOST_INFO_UPDATE_PERIOD_SECONDS = "ingestion-host-info-update-period-seconds";
    public static final String ENABLE_UDP_RELAYS = "enable-udp-relays";
    public static final String UDP_RELAYS_MONITORING_INTERVAL_MILLIS = "udp-relays-monitoring-interval-millis";

    /**
     * Peer routing weight policies. The configuration stores the policy as an int, and
     * getPeerMessageRouterWeightPolicy maps that int back to a constant by its position in
     * values(). Reordering or inserting constants therefore changes what stored numbers mean, and
     * adding one widens the range that loadElement accepts.
     */
    public enum WeightPolicyConfigValues {
        STANDARD(0),
        RANGES(1),
        EXPONENTIAL(2),
        STAGGERED_EXPONENTIAL(3);

        /**
         * Number given in each constant's declaration. For the four constants shown it equals the
         * ordinal, which is the number loadElement range-checks and the getter indexes by.
         */
        private final int configVal;
        WeightPolicyConfigValues(int configVal) { this.configVal = configVal; }
    };

    /**
     * Defaults applied by the no-argument constructor. generateVisibleRoot also passes each one,
     * as text, alongside the current value of the same setting.
     */
    public static final int DEFAULT_NUM_THREADS = 4;
    public static final int DEFAULT_INGESTION_DELAY_BATCH = 0;
    public static final long DEFAULT_INGESTION_DELAY_AMOUNT = 0;
    public static final int DEFAULT_REFRESH_INTERVAL = 120;
    public static final int DEFAULT_SYSLOG_PORT = 514;
    public static final int DEFAULT_SYSLOG_SSL_PORT = 1514;
    public static final int DEFAULT_SYSLOG_SSL_SECOND_PORT = 6514;
    /**
     * Evaluated once, when the class is initialized, by SecurityUtil.generateRandomString(32).
     * Every instance made by the no-argument constructor in that class loading starts with this
     * same string, and generateVisibleRoot passes it as the password's default text.
     */
    public static final String DEFAULT_SYSLOG_SSL_KEYSTORE_PASSWORD = SecurityUtil.generateRandomString(32);
    public static final boolean DEFAULT_SYSLOG_EXTRACT_PRIORITY = false;
    public static final boolean DEFAULT_SYSLOG_EXTRACT_FACILITY = false;
    public static final boolean DEFAULT_SYSLOG_SHOULD_BLOCK = false;
    public static final boolean DEFAULT_SYSLOG_RESOLVE_SOURCE = true;
    public static final int DEFAULT_SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE = 3;
    /**
     * 33554432 is 32 * 1024 * 1024 bytes, that is 32 MiB.
     */
    public static final int DEFAULT_SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES = 33554432;
    public static final int DEFAULT_SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS = 50;
    public static final int DEFAULT_SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS = 50;
    public static final int DEFAULT_IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE = 2;
    public static final int DEFAULT_IMPORTER_PENDING_QUEUE_DISK_SIZE_MB = 5000;
    public static final int DEFAULT_DNS_CACHE_ENTRIES = 2000;
    /**
     * 86400 equals 24 * 60 * 60.
     */
    public static final int DEFAULT_DNS_CACHE_EXPIRE = 86400;
    public static final String DEFAULT_EXTERNAL_LOAD_BALANCER_ADDRESS = "";
    public static final int DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_PORT = 514;
    public static final int DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_SSL_PORT = 1514;
    public static final boolean DEFAULT_PEER_MESSAGE_ROUTER_ENABLED = true;
    public static final boolean DEFAULT_PEER_NODE_HEALTH_CHECK_ENABLED = false;
    /**
     * Uses the ordinal of STANDARD, which is 0, so the default passes the range check in
     * loadElement and maps back to STANDARD in the getter.
     */
    public static final int DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY = WeightPolicyConfigValues.STANDARD.ordinal();
    /**
     * Kept as a comma-separated string. This class neither parses nor checks it; it only reads,
     * stores and writes the text as given.
     */
    public static final String DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES = "10,20,30,40,50";
    /**
     * 5242880 is 5 * 1024 * 1024 bytes, that is 5 MiB.
     */
    public static final int DEFAULT_PEER_NODE_FORWARDING_QUEUE_SIZE_BYTES = 5242880;
    /**
     * 5 * 60 gives 300 seconds.
     */
    public static final int DEFAULT_INGESTION_HOST_INFO_UPDATE_PERIOD_SECONDS = 5 * 60;
    public static final boolean DEFAULT_ENABLE_UDP_RELAYS = true;
    /**
     * TimeUnit.SECONDS.toMillis(10) returns the long 10000. The cast to int keeps that value
     * unchanged because it fits easily in an int.
     */
    public static final int DEFAULT_UDP_RELAYS_MONITORING_INTERVAL_MILLIS = (int)TimeUnit.SECONDS.toMillis(10);

    /**
     * Current settings. A constructor sets them first and loadElement may then overwrite them; all
     * are private and exposed only through getters.
     */
    private int numThreads;
    private int ingestionDelayBatch;
    private long ingestionDelayAmount;
    private int parserConfigRefreshIntervalSec;
    private int syslogPort;
    private int syslogSslPort;
    private int syslogSslSecondPort;
    /**
     * Starts as the class-wide generated default or a loaded value. It is the only field with a
     * public setter, so callers can replace it after loading.
     */
    private String syslogSslKeystorePassword;
    private boolean syslogExtractPriority;
    private boolean syslogExtractFacility;
    private boolean syslogShouldBlock;
    private boolean syslogResolveSource;
    private int syslogPendingQueueHeapPercentage;
    private int syslogUdpSocketReceiveBufferBytes;
    private int syslogDispatchBatchWaitTimeMillis;
    private int syslogFailedDispatchBackoffTimeMillis;
    private int importerPendingQueueHeapPercentage;
    private int importerPendingQueueDiskSizeMB;
    private int dnsCacheEntries;
    private int dnsCacheExpire;
    private String externalLoadBalancerAddress;
    private int externalLoadBalancerSyslogPort;
    private int externalLoadBalancerSyslogSslPort;
    private boolean peerMessageRouterEnabled;
    private boolean peerNodeHealthCheckEnabled;
    /**
     * Raw int as read from configuration, exposed to callers only as a WeightPolicyConfigValues
     * constant. The range check in loadElement runs after the assignment, so when that check
     * throws, the out-of-range number is already stored here.
     */
    private int peerMessageRouterWeightPolicy;
    private String peerMessageRouterWeightPolicyBlockRanges;
    private int peerNodeForwardingQueueSizeBytes;
    private int ingestionHostInfoUpdatePeriodSeconds;
    private boolean enableUdpRelays;
    private int udpRelaysMonitoringIntervalMillis;

	/**
	 * Sets every field to its DEFAULT_ constant. loadElement depends on this step, because each of
	 * its reads passes the field's current value as the fallback for a missing section.
	 */
	public LogImporterConfig () {

        numThreads = DEFAULT_NUM_THREADS;
        ingestionDelayBatch = DEFAULT_INGESTION_DELAY_BATCH;
        ingestionDelayAmount = DEFAULT_INGESTION_DELAY_AMOUNT;
        parserConfigRefreshIntervalSec = DEFAULT_REFRESH_INTERVAL;
        syslogPort = DEFAULT_SYSLOG_PORT;
        syslogSslPort = DEFAULT_SYSLOG_SSL_PORT;
        syslogSslSecondPort = DEFAULT_SYSLOG_SSL_SECOND_PORT;
        syslogSslKeystorePassword = DEFAULT_SYSLOG_SSL_KEYSTORE_PASSWORD;
        syslogExtractPriority = DEFAULT_SYSLOG_EXTRACT_PRIORITY;
        syslogExtractFacility = DEFAULT_SYSLOG_EXTRACT_FACILITY;
        syslogShouldBlock = DEFAULT_SYSLOG_SHOULD_BLOCK;
        syslogResolveSource = DEFAULT_SYSLOG_RESOLVE_SOURCE;
        syslogPendingQueueHeapPercentage = DEFAULT_SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE;
        syslogUdpSocketReceiveBufferBytes = DEFAULT_SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES;
        syslogDispatchBatchWaitTimeMillis = DEFAULT_SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS;
        syslogFailedDispatchBackoffTimeMillis = DEFAULT_SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS;
        importerPendingQueueHeapPercentage = DEFAULT_IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE;
        importerPendingQueueDiskSizeMB = DEFAULT_IMPORTER_PENDING_QUEUE_DISK_SIZE_MB;
        dnsCacheEntries = DEFAULT_DNS_CACHE_ENTRIES;
        dnsCacheExpire = DEFAULT_DNS_CACHE_EXPIRE;
        externalLoadBalancerAddress = DEFAULT_EXTERNAL_LOAD_BALANCER_ADDRESS;
        externalLoadBalancerSyslogPort = DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_PORT;
        externalLoadBalancerSyslogSslPort = DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_SSL_PORT;
        peerMessageRouterEnabled = DEFAULT_PEER_MESSAGE_ROUTER_ENABLED;
        peerNodeHealthCheckEnabled = DEFAULT_PEER_NODE_HEALTH_CHECK_ENABLED;
        peerMessageRouterWeightPolicy = DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY;
        peerMessageRouterWeightPolicyBlockRanges = DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES;
        peerNodeForwardingQueueSizeBytes = DEFAULT_PEER_NODE_FORWARDING_QUEUE_SIZE_BYTES;
        ingestionHostInfoUpdatePeriodSeconds = DEFAULT_INGESTION_HOST_INFO_UPDATE_PERIOD_SECONDS;
        enableUdpRelays = DEFAULT_ENABLE_UDP_RELAYS;
        udpRelaysMonitoringIntervalMillis = DEFAULT_UDP_RELAYS_MONITORING_INTERVAL_MILLIS;
	}

    /**
     * Creates a copy of an existing configuration object.
     * @param that The configuration to copy.
     */
    public LogImporterConfig(LogImporterConfig that) {
        // Copies each field in turn. The String fields end up sharing references with the source
        // object. That is enough to keep the two objects independent, because String is immutable
        // and setSyslogSslKeystorePassword replaces the reference instead of changing the object.
        // A field added to the class needs a line here too, or copies will hold the Java default
        // of 0, false or null for it.
        this.numThreads = that.numThreads;
        this.ingestionDelayBatch = that.ingestionDelayBatch;
        this.ingestionDelayAmount = that.ingestionDelayAmount;
        this.parserConfigRefreshIntervalSec = that.parserConfigRefreshIntervalSec;
        this.syslogPort = that.syslogPort;
        this.syslogSslPort = that.syslogSslPort;
        this.syslogSslSecondPort = that.syslogSslSecondPort;
        this.syslogSslKeystorePassword = that.syslogSslKeystorePassword;
        this.syslogExtractPriority = that.syslogExtractPriority;
        this.syslogExtractFacility = that.syslogExtractFacility;
        this.syslogShouldBlock = that.syslogShouldBlock;
        this.syslogResolveSource = that.syslogResolveSource;
        this.syslogPendingQueueHeapPercentage = that.syslogPendingQueueHeapPercentage;
        this.syslogUdpSocketReceiveBufferBytes = that.syslogUdpSocketReceiveBufferBytes;
        this.syslogDispatchBatchWaitTimeMillis = that.syslogDispatchBatchWaitTimeMillis;
        this.syslogFailedDispatchBackoffTimeMillis = that.syslogFailedDispatchBackoffTimeMillis;
        this.importerPendingQueueHeapPercentage = that.importerPendingQueueHeapPercentage;
        this.importerPendingQueueDiskSizeMB = that.importerPendingQueueDiskSizeMB;
        this.dnsCacheEntries = that.dnsCacheEntries;
        this.dnsCacheExpire = that.dnsCacheExpire;
        this.externalLoadBalancerAddress = that.externalLoadBalancerAddress;
        this.externalLoadBalancerSyslogPort = that.externalLoadBalancerSyslogPort;
        this.externalLoadBalancerSyslogSslPort = that.externalLoadBalancerSyslogSslPort;
        this.peerMessageRouterEnabled = that.peerMessageRouterEnabled;
        this.peerNodeHealthCheckEnabled = that.peerNodeHealthCheckEnabled;
        this.peerMessageRouterWeightPolicy = that.peerMessageRouterWeightPolicy;
        this.peerMessageRouterWeightPolicyBlockRanges = that.peerMessageRouterWeightPolicyBlockRanges;
        this.peerNodeForwardingQueueSizeBytes = that.peerNodeForwardingQueueSizeBytes;
        this.ingestionHostInfoUpdatePeriodSeconds = that.ingestionHostInfoUpdatePeriodSeconds;
        this.enableUdpRelays = that.enableUdpRelays;
        this.udpRelaysMonitoringIntervalMillis = that.udpRelaysMonitoringIntervalMillis;
    }

    /**
     * Overlays settings from the parsed section onto the current fields. Each XmlConfigReader call
     * names a child section and an attribute and receives the field's present value as its last
     * argument. So for anything the element does not give, the fallback is whatever the
     * constructor, the copy constructor or an earlier load set. Assignments happen one after
     * another with no rollback: if the weight-policy check throws, every field read before it
     * keeps its new value.
     */
    @Override
    protected void loadElement(Element element) throws Exception {

        numThreads = XmlConfigReader.readIntAttribute(element, NUM_THREADS_CONFIG_SECTION, "value",
                numThreads);
        ingestionDelayBatch = XmlConfigReader.readIntAttribute(element, INGESTION_DELAY_BATCH_CONFIG_SECTION, "value",
                ingestionDelayBatch);
        // The ingestion delay amount is the only long setting, hence readLongAttribute instead of
        // readIntAttribute.
        ingestionDelayAmount = XmlConfigReader.readLongAttribute(element, INGESTION_DELAY_AMOUNT_CONFIG_SECTION, "value",
                ingestionDelayAmount);
        parserConfigRefreshIntervalSec = XmlConfigReader.readIntAttribute(element,
            PARSER_REFRESH_INTERVAL_CONFIG_SECTION, "value", parserConfigRefreshIntervalSec);
        syslogPort = XmlConfigReader.readIntAttribute(element, SYSLOG_PORT_CONFIG_SECTION, "value",
            syslogPort);
        syslogSslPort = XmlConfigReader.readIntAttribute(element, SYSLOG_SSL_PORT_CONFIG_SECTION, "value",
                syslogSslPort);
        syslogSslSecondPort = XmlConfigReader.readIntAttribute(element, SYSLOG_SSL_SECOND_PORT_CONFIG_SECTION, "value",
                syslogSslSecondPort);
        // A password present in the XML replaces the generated default. Without one, the field
        // keeps the value the constructor or the setter put there.
        syslogSslKeystorePassword = XmlConfigReader.readStringAttribute(element, SYSLOG_SSL_KEYSTORE_PASSWORD, "value",
                syslogSslKeystorePassword);
        syslogExtractPriority = XmlConfigReader.readBooleanAttribute(element, SYSLOG_EXTRACT_PRIORITY_SECTION, "value",
                syslogExtractPriority);
        syslogExtractFacility = XmlConfigReader.readBooleanAttribute(element, SYSLOG_EXTRACT_FACILITY_SECTION, "value",
            syslogExtractFacility);
        syslogShouldBlock = XmlConfigReader.readBooleanAttribute(element, SYSLOG_SHOULD_BLOCK_SECTION, "value",
                syslogShouldBlock);
        syslogResolveSource = XmlConfigReader.readBooleanAttribute(element, SYSLOG_RESOLVE_SOURCE_SECTION, "value",
                syslogResolveSource);
        syslogPendingQueueHeapPercentage = XmlConfigReader.readIntAttribute(element,
                SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE, "value", syslogPendingQueueHeapPercentage);
        // The result lands in an int field, so the buffer size is bounded by Integer.MAX_VALUE
        // bytes.
        syslogUdpSocketReceiveBufferBytes = XmlConfigReader.readIntAttribute(element,
                SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES, "value", syslogUdpSocketReceiveBufferBytes);
        syslogDispatchBatchWaitTimeMillis = XmlConfigReader.readIntAttribute(element,
                SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS, "value", syslogDispatchBatchWaitTimeMillis);
        syslogFailedDispatchBackoffTimeMillis = XmlConfigReader.readIntAttribute(element,
                SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS, "value", syslogFailedDispatchBackoffTimeMillis);
        importerPendingQueueHeapPercentage = XmlConfigReader.readIntAttribute(element,
                IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE, "value", importerPendingQueueHeapPercentage);
        importerPendingQueueDiskSizeMB = XmlConfigReader.readIntAttribute(element,
                IMPORTER_PENDING_QUEUE_DISK_SIZE_MB, "value", importerPendingQueueDiskSizeMB);
        dnsCacheEntries = XmlConfigReader.readIntAttribute(element, DNS_CACHE_ENTRIES_SECTION, "value", dnsCacheEntries);
        dnsCacheExpire = XmlConfigReader.readIntAttribute(element, DNS_CACHE_EXPIRE_SECTION, "value",dnsCacheExpire);
        // The load balancer's address and both ports come from differently named attributes of one
        // external-load-balancer section, not from "value". Each of the three reads falls back
        // independently.
        externalLoadBalancerAddress = XmlConfigReader.readStringAttribute(element, EXTERNAL_LOAD_BALANCER_SECTION, "address",
                externalLoadBalancerAddress);
        externalLoadBalancerSyslogPort = XmlConfigReader.readIntAttribute(element, EXTERNAL_LOAD_BALANCER_SECTION, "syslog-port",
                externalLoadBalancerSyslogPort);
        externalLoadBalancerSyslogSslPort = XmlConfigReader.readIntAttribute(element, EXTERNAL_LOAD_BALANCER_SECTION, "syslog-ssl-port",
                externalLoadBalancerSyslogSslPort);
        peerMessageRouterEnabled = XmlConfigReader.readBooleanAttribute(element, PEER_MESSAGE_ROUTER_ENABLED_SECTION, "value",
                peerMessageRouterEnabled);
        peerNodeHealthCheckEnabled = XmlConfigReader.readBooleanAttribute(element, PEER_NODE_HEALTH_CHECK, "value",
                peerNodeHealthCheckEnabled);
        peerMessageRouterWeightPolicy = XmlConfigReader.readIntAttribute(element, PEER_MESSAGE_ROUTER_WEIGHT_POLICY, "value",
                peerMessageRouterWeightPolicy);
        // With the four constants shown this accepts 0 through 3: a stored 3 selects
        // STAGGERED_EXPONENTIAL, while 4 or -1 raises an Exception whose message names the setting
        // and the rejected number. The bound comes from values().length, so it follows the enum if
        // constants are added.
        if (peerMessageRouterWeightPolicy < 0 || peerMessageRouterWeightPolicy >= WeightPolicyConfigValues.values().length) {
            throw new Exception("Invalid value for " + PEER_MESSAGE_ROUTER_WEIGHT_POLICY + ": " + peerMessageRouterWeightPolicy);
        }
        peerMessageRouterWeightPolicyBlockRanges = XmlConfigReader.readStringAttribute(element, PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES, "value",
                peerMessageRouterWeightPolicyBlockRanges);
        peerNodeForwardingQueueSizeBytes = XmlConfigReader.readIntAttribute(element, PEER_NODE_FORWARD_QUEUE_SIZE_SECTION, "value",
                peerNodeForwardingQueueSizeBytes);
        ingestionHostInfoUpdatePeriodSeconds = XmlConfigReader.readIntAttribute(element, INGESITON_HOST_INFO_UPDATE_PERIOD_SECONDS, "value",
                ingestionHostInfoUpdatePeriodSeconds);
        // Falls back to isEnableUdpRelays(), which returns the same field that the other reads
        // pass directly, so the effect is identical.
        enableUdpRelays = XmlConfigReader.readBooleanAttribute(element, ENABLE_UDP_RELAYS, "value", isEnableUdpRelays());
        udpRelaysMonitoringIntervalMillis = XmlConfigReader.readIntAttribute(element, UDP_RELAYS_MONITORING_INTERVAL_MILLIS,
                "value", udpRelaysMonitoringIntervalMillis);
    }

    public int getNumThreads() {
        return numThreads;
    }

    public int getIngestionDelayBatch() {
        return ingestionDelayBatch;
    }

    public long getIngestionDelayAmount() {
        return ingestionDelayAmount;
    }

    public int getParserConfigRefreshIntervalSec() {
        return parserConfigRefreshIntervalSec;
    }

    public int getSyslogPort() {
        return syslogPort;
    }

    public int getSyslogSslPort() {
        return syslogSslPort;
    }

    public int getSyslogSslSecondPort() {
        return syslogSslSecondPort;
    }

    public String getSyslogSslKeystorePassword() {
        return syslogSslKeystorePassword;
    }

    /**
     * Only mutator in the class. generateVisibleRoot writes whatever was set here the next time it
     * runs, and loadElement overwrites it if the XML carries a password.
     */
    public void setSyslogSslKeystorePassword(String password) {
        syslogSslKeystorePassword = password;
    }

    public boolean getSyslogExtractPriority() {
        return syslogExtractPriority;
    }

    public boolean getSyslogExtractFacility() {
        return syslogExtractFacility;
    }

    public boolean getSyslogShouldBlock() {
        return syslogShouldBlock;
    }

    public boolean getSyslogResolveSource() {
        return syslogResolveSource;
    }

    public int getSyslogPendingQueueHeapPercentage() {
        return syslogPendingQueueHeapPercentage;
    }

    public int getSyslogUdpSocketReceiveBufferBytes() {
        return syslogUdpSocketReceiveBufferBytes;
    }

    public int getSyslogDispatchBatchWaitTimeMillis() {
        return syslogDispatchBatchWaitTimeMillis;
    }

    public int getSyslogFailedDispatchBackoffTimeMillis() {
        return syslogFailedDispatchBackoffTimeMillis;
    }

    public int getImporterPendingQueueHeapPercentage() {
        return importerPendingQueueHeapPercentage;
    }

    public int getImporterPendingQueueDiskSizeMB() {
        return importerPendingQueueDiskSizeMB;
    }

    public int getDnsCacheEntries() {
        return dnsCacheEntries;
    }

    public int getDnsCacheExpire() {
        return dnsCacheExpire;
    }

    /**
     * Returns udpRelaysMonitoringIntervalMillis, which is 10000 unless the configuration says
     * otherwise.
     */
    public int getUdpMonitoringIntervalMillis() {
        return udpRelaysMonitoringIntervalMillis;
    }

    /**
     * Decides whether a load balancer exists from the address alone, through StringUtils.empty.
     * The two port settings play no part in the answer.
     */
    public boolean haveExternalLoadBalancer() {
        return !StringUtils.empty(getExternalLoadBalancerAddress());
    }

    public String getExternalLoadBalancerAddress() {
        return externalLoadBalancerAddress;
    }

    public int getExternalLoadBalancerSyslogPort() {
        return externalLoadBalancerSyslogPort;
    }

    public int getExternalLoadBalancerSyslogSslPort() {
        return externalLoadBalancerSyslogSslPort;
    }

    public boolean getIsPeerMessageRouterEnabled() {
        return peerMessageRouterEnabled;
    }

    public boolean getIsPeerNodeHealthCheckEnabled() {
        return peerNodeHealthCheckEnabled;
    }

    /**
     * Maps the stored int to a constant by position in values(): 0 gives STANDARD and 2 gives
     * EXPONENTIAL. This relies on the range check in loadElement having passed. A number outside 0
     * to 3 left in the field would make the array access throw ArrayIndexOutOfBoundsException.
     */
    public WeightPolicyConfigValues getPeerMessageRouterWeightPolicy() {
        return WeightPolicyConfigValues.values()[peerMessageRouterWeightPolicy];
    }

    public String getPeerMessageRouterWeightPolicyBlockRanges() {
        return peerMessageRouterWeightPolicyBlockRanges;
    }

    public int getPeerNodeForwardingQueueSizeBytes() {
        return peerNodeForwardingQueueSizeBytes;
    }

    public int getIngestionHostInfoUpdatePeriodSeconds() {
    	return ingestionHostInfoUpdatePeriodSeconds;
	}

    public boolean isEnableUdpRelays() {
        return enableUdpRelays;
    }

    /**
     * Builds a fresh element from the current fields, with one XmlConfigSetter call per setting,
     * using the same section names and attributes that loadElement reads. Each call receives the
     * value as text, the inverted outputDefaults flag and the matching default as text, so the
     * setter has both strings available when writing.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element element = new Element(CONFIG_SECTION);
        // Numbers and booleans are turned into text with String.valueOf, giving forms such as "4"
        // or "false", which the readers in loadElement parse back.
        XmlConfigSetter.setAttributeValue(element, NUM_THREADS_CONFIG_SECTION, "value", String.valueOf(numThreads),
                !outputDefaults, String.valueOf(DEFAULT_NUM_THREADS));

        XmlConfigSetter.setAttributeValue(element, INGESTION_DELAY_BATCH_CONFIG_SECTION, "value", String.valueOf(ingestionDelayBatch),
                !outputDefaults, String.valueOf(DEFAULT_INGESTION_DELAY_BATCH));

        XmlConfigSetter.setAttributeValue(element, INGESTION_DELAY_AMOUNT_CONFIG_SECTION, "value", String.valueOf(ingestionDelayAmount),
                !outputDefaults, String.valueOf(DEFAULT_INGESTION_DELAY_AMOUNT));

        XmlConfigSetter.setAttributeValue(element, PARSER_REFRESH_INTERVAL_CONFIG_SECTION, "value", String.valueOf(parserConfigRefreshIntervalSec),
                !outputDefaults, String.valueOf(DEFAULT_REFRESH_INTERVAL));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_PORT_CONFIG_SECTION, "value", String.valueOf(syslogPort),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_PORT));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_SSL_PORT_CONFIG_SECTION, "value", String.valueOf(syslogSslPort),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_SSL_PORT));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_SSL_SECOND_PORT_CONFIG_SECTION, "value", String.valueOf(syslogSslSecondPort),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_SSL_SECOND_PORT));

        // The default text here is the password generated when the class was initialized, not a
        // fixed literal. String.valueOf turns a null password, which the setter allows, into the
        // text "null".
        XmlConfigSetter.setAttributeValue(element, SYSLOG_SSL_KEYSTORE_PASSWORD, "value", String.valueOf(syslogSslKeystorePassword),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_SSL_KEYSTORE_PASSWORD));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_EXTRACT_PRIORITY_SECTION, "value", String.valueOf(syslogExtractPriority),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_EXTRACT_PRIORITY));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_EXTRACT_FACILITY_SECTION, "value", String.valueOf(syslogExtractFacility),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_EXTRACT_FACILITY));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_SHOULD_BLOCK_SECTION, "value", String.valueOf(syslogShouldBlock),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_SHOULD_BLOCK));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_RESOLVE_SOURCE_SECTION, "value", String.valueOf(syslogResolveSource),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_RESOLVE_SOURCE));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE, "value", String.valueOf(syslogPendingQueueHeapPercentage),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_PENDING_QUEUE_HEAP_PERCENTAGE));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES, "value", String.valueOf(syslogUdpSocketReceiveBufferBytes),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_UDP_SOCK_RECEIVE_BUFFER_BYTES));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS, "value", String.valueOf(syslogDispatchBatchWaitTimeMillis),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_DISPATCH_BATCH_WAIT_TIME_MILLIS));

        XmlConfigSetter.setAttributeValue(element, SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS, "value", String.valueOf(syslogFailedDispatchBackoffTimeMillis),
                !outputDefaults, String.valueOf(DEFAULT_SYSLOG_FAILED_DISPATCH_BACKOFF_TIME_MILLIS));

        XmlConfigSetter.setAttributeValue(element, IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE, "value", String.valueOf(importerPendingQueueHeapPercentage),
                !outputDefaults, String.valueOf(DEFAULT_IMPORTER_PENDING_QUEUE_HEAP_PERCENTAGE));

        XmlConfigSetter.setAttributeValue(element, IMPORTER_PENDING_QUEUE_DISK_SIZE_MB, "value", String.valueOf(importerPendingQueueDiskSizeMB),
                !outputDefaults, String.valueOf(DEFAULT_IMPORTER_PENDING_QUEUE_DISK_SIZE_MB));

        XmlConfigSetter.setAttributeValue(element, DNS_CACHE_ENTRIES_SECTION, "value", String.valueOf(dnsCacheEntries),
                !outputDefaults, String.valueOf(DEFAULT_DNS_CACHE_ENTRIES));

        XmlConfigSetter.setAttributeValue(element, DNS_CACHE_EXPIRE_SECTION, "value", String.valueOf(dnsCacheExpire),
                !outputDefaults, String.valueOf(DEFAULT_DNS_CACHE_EXPIRE));

        // Address and default are already strings, so no String.valueOf is needed. The two ports
        // that follow go into the same section under their own attribute names.
        XmlConfigSetter.setAttributeValue(element, EXTERNAL_LOAD_BALANCER_SECTION, "address", externalLoadBalancerAddress,
                !outputDefaults, DEFAULT_EXTERNAL_LOAD_BALANCER_ADDRESS);

        XmlConfigSetter.setAttributeValue(element, EXTERNAL_LOAD_BALANCER_SECTION, "syslog-port", String.valueOf(externalLoadBalancerSyslogPort),
                !outputDefaults, String.valueOf(DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_PORT));

        XmlConfigSetter.setAttributeValue(element, EXTERNAL_LOAD_BALANCER_SECTION, "syslog-ssl-port", String.valueOf(externalLoadBalancerSyslogSslPort),
                !outputDefaults, String.valueOf(DEFAULT_EXTERNAL_LOAD_BALANCER_SYSLOG_SSL_PORT));

        XmlConfigSetter.setAttributeValue(element, PEER_MESSAGE_ROUTER_ENABLED_SECTION, "value", String.valueOf(peerMessageRouterEnabled),
                !outputDefaults, String.valueOf(DEFAULT_PEER_MESSAGE_ROUTER_ENABLED));

        // The forwarding queue size is written before the health-check flag, the reverse of the
        // order in loadElement. Each setting still goes to its own named section either way.
        XmlConfigSetter.setAttributeValue(element, PEER_NODE_FORWARD_QUEUE_SIZE_SECTION, "value", String.valueOf(peerNodeForwardingQueueSizeBytes),
                !outputDefaults, String.valueOf(DEFAULT_PEER_NODE_FORWARDING_QUEUE_SIZE_BYTES));

        XmlConfigSetter.setAttributeValue(element, PEER_NODE_HEALTH_CHECK, "value", String.valueOf(peerNodeHealthCheckEnabled),
                !outputDefaults, String.valueOf(DEFAULT_PEER_NODE_HEALTH_CHECK_ENABLED));

        // Written as the raw int, the same form loadElement reads and range-checks, rather than as
        // the enum name.
        XmlConfigSetter.setAttributeValue(element, PEER_MESSAGE_ROUTER_WEIGHT_POLICY, "value", String.valueOf(peerMessageRouterWeightPolicy),
                !outputDefaults, String.valueOf(DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY));
        
        // The block ranges go out exactly as stored, with no parsing or normalizing of the
        // comma-separated list.
        XmlConfigSetter.setAttributeValue(element, PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES, "value", peerMessageRouterWeightPolicyBlockRanges,
                !outputDefaults, DEFAULT_PEER_MESSAGE_ROUTER_WEIGHT_POLICY_BLOCK_RANGES);
        
        XmlConfigSetter.setAttributeValue(element, INGESITON_HOST_INFO_UPDATE_PERIOD_SECONDS, "value", String.valueOf(ingestionHostInfoUpdatePeriodSeconds),
                !outputDefaults, String.valueOf(DEFAULT_INGESTION_HOST_INFO_UPDATE_PERIOD_SECONDS));

        XmlConfigSetter.setAttributeValue(element, ENABLE_UDP_RELAYS, "value", String.valueOf(enableUdpRelays),
                !outputDefaults, String.valueOf(DEFAULT_ENABLE_UDP_RELAYS));

        XmlConfigSetter.setAttributeValue(element, UDP_RELAYS_MONITORING_INTERVAL_MILLIS, "value",
                String.valueOf(udpRelaysMonitoringIntervalMillis),
                !outputDefaults, String.valueOf(DEFAULT_UDP_RELAYS_MONITORING_INTERVAL_MILLIS));

        // A new element is built on every call, so a caller that changes the returned element does
        // not alter this object's fields.
        return element;
    }

    /**
     * Returns the same name that generateVisibleRoot gives its root element, so the two stay
     * consistent.
     */
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Merging a child element is handed entirely to the parent's mergeFirstChild; this class adds
     * no handling of its own.
     */
    @Override
    public void merge(Element child) throws Exception {
        super.mergeFirstChild(child);
    }
}
