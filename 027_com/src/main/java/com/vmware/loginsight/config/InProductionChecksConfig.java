/*
 * Defines the in-production-checks configuration section with five settings: an enable flag, a
 * check period, a hard-check timeout, a cluster TCP ping period and a TCP pinger flag. Each
 * setting has a default constant, a typed getter and an entry in the array that getSettings hands
 * to the superclass; merge delegates to mergeFirstChild.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * Configuration reader for in-production-checks
 */
public class InProductionChecksConfig extends SimplerWriteableSectionHandler {
    /**
     * The unit in which the period setting is given, matching the seconds suffix of its
     * period-seconds key.
     */
    public static final TimeUnit PERIOD_UNIT =  TimeUnit.SECONDS;
    public static final TimeUnit HARD_CHECK_TIMEOUT_UNIT =  TimeUnit.SECONDS;

    public static final String CONFIG_SECTION = "in-production-checks";

    public static final boolean DEFAULT_ENABLED = true;
    /**
     * Ten minutes converts to 600 seconds, so the int cast loses nothing here.
     */
    public static final int DEFAULT_PERIOD_SECONDS = (int) TimeUnit.MINUTES.toSeconds(10);
    /**
     * One minute is 60 seconds, so the default hard-check timeout is a tenth of the default
     * period.
     */
    public static final int DEFAULT_HARD_CHECK_TIMEOUT_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);
    public static final int DEFAULT_CLUSTER_TCP_PING_PERIOD_SECONDS = 120;
    public static final boolean DEFAULT_TCP_PINGER_ENABLED = true;

    private final SimpleSetting<Boolean> enabled = new SimpleSetting<>("enabled", DEFAULT_ENABLED);
    private final SimpleSetting<Integer> period = new SimpleSetting<>("period-seconds", DEFAULT_PERIOD_SECONDS);
    private final SimpleSetting<Integer> hardCheckTimeout = new SimpleSetting<>("hard-check-timeout-seconds", DEFAULT_HARD_CHECK_TIMEOUT_SECONDS);
    private final SimpleSetting<Integer> clusterTCPPingPeriodSeconds = new SimpleSetting<>("cluster-tcp-ping-period-seconds", DEFAULT_CLUSTER_TCP_PING_PERIOD_SECONDS);
    private final SimpleSetting<Boolean> tcpPingerEnabled = new SimpleSetting<>("tcp-pinger-enabled", DEFAULT_TCP_PINGER_ENABLED);

    /**
     * getSettings returns this array, so any new setting must also be added here to reach the
     * superclass.
     */
    private final SimpleSetting<?>[] settings = new SimpleSetting<?>[] {enabled, period, hardCheckTimeout, clusterTCPPingPeriodSeconds, tcpPingerEnabled};

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    public boolean getEnabled() {
        return enabled.get();
    }

    public int getPeriod() {
        return period.get();
    }

    public int getHardCheckTimeout() {
        return hardCheckTimeout.get();
    }

    public int getClusterTCPPingPeriodSeconds() {
        return clusterTCPPingPeriodSeconds.get();
    }

    public boolean getTCPPingerEnabled() {
        return tcpPingerEnabled.get();
    }

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
