package com.vmware.log.forwarder.host;

import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.systemalerts.SystemAlertsEvaluatorService;
import com.vmware.log.forwarder.utils.DnsCache;
import com.vmware.log.forwarder.utils.LogForwarderConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings of the running forwarder: its arguments and what the settings file and the forwarding
 * requests configured.
 */
public class LogForwarderConfigProperties {

    public static volatile LogForwarderArgs logForwarderArgs;

    public static volatile LogForwarderConstants.ForwarderType forwarderType;

    public static volatile String orgId;

    public static volatile String sddcId;

    public static volatile boolean addFwderIdInEvent;

    /**
     * Components by name, each with its ports and processors.
     */
    public static Map<String, ComponentConfig> componentConfigMap = new ConcurrentHashMap<>();

    /**
     * Forwarding id to the name and endpoint of the forwarding request that used it.
     */
    public static Map<String, Pair<String, String>> logForwardingIdVsConfig = new ConcurrentHashMap<>();

    /**
     * Most posts in flight per endpoint; zero or less means no limit.
     */
    public static AtomicInteger inflightOperationsCount = new AtomicInteger(0);

    public static AtomicInteger minSyslogMsgsInBlob = new AtomicInteger(1);

    public static int syslogMsgsBufferSize = 10000;

    public static DnsCache dnsCache;

    public static SystemAlertsEvaluatorService systemAlertsEvaluatorService = new SystemAlertsEvaluatorService();
}
