/*
 * Holds whether usage reports are on and how often metrics are recorded, in seconds. loadElement
 * reads both from child elements' value attributes, using the current values as fallbacks, and
 * generateVisibleRoot writes them back the same way. Both values get defaults when the object is
 * constructed, and the copy constructor duplicates them.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class UsageReportsConfig extends SimpleWriteableSectionHandler {

    public static final String    CONFIG_SECTION                   = "usage-reports";

    public static final String    METRIC_RECORDING_CADENCE_SECONDS = "metric-recording-cadence-seconds";
    public static final String    USAGE_REPORTS_ENABLED            = "enabled";

    /**
     * 15 × 60 = 900 seconds.
     */
    public static final int       DEFAULT_METRIC_RECORDING_CADENCE_SECONDS = 15 * 60; // 15min
    public static final boolean   DEFAULT_USAGE_REPORTS_ENABLED    = true;

    private static final String   VALUE_ATTR = "value";

    private boolean isUsageReportsEnabled = DEFAULT_USAGE_REPORTS_ENABLED;
    private int metricRecordingCadenceSeconds = DEFAULT_METRIC_RECORDING_CADENCE_SECONDS;

    public UsageReportsConfig() {

    }

    public UsageReportsConfig(UsageReportsConfig that) {
        this.isUsageReportsEnabled = that.isUsageReportsEnabled;
        this.metricRecordingCadenceSeconds = that.metricRecordingCadenceSeconds;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // Each read falls back to the current field, so a missing element keeps the earlier value,
        // for example 900 seconds if nothing has changed the cadence.
        this.isUsageReportsEnabled = XmlConfigReader.readBooleanAttribute(element, USAGE_REPORTS_ENABLED, VALUE_ATTR, this.isUsageReportsEnabled);
        this.metricRecordingCadenceSeconds =
                XmlConfigReader.readIntAttribute(element, METRIC_RECORDING_CADENCE_SECONDS, VALUE_ATTR, this.metricRecordingCadenceSeconds);
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element element = new Element(CONFIG_SECTION);

        // Each value goes in with its default's string form and the inverse of outputDefaults, the
        // same call shape used for both settings.
        XmlConfigSetter.setAttributeValue(
                element,
                USAGE_REPORTS_ENABLED,
                VALUE_ATTR,
                String.valueOf(isUsageReportsEnabled),
                !outputDefaults,
                String.valueOf(DEFAULT_USAGE_REPORTS_ENABLED));

        XmlConfigSetter.setAttributeValue(
                element,
                METRIC_RECORDING_CADENCE_SECONDS,
                VALUE_ATTR,
                String.valueOf(metricRecordingCadenceSeconds),
                !outputDefaults,
                String.valueOf(DEFAULT_METRIC_RECORDING_CADENCE_SECONDS));
        return element;
    }

    /**
     * Returned in seconds exactly as read; no range is enforced on load.
     */
    public int getMetricRecordingCadenceSeconds() {
        return metricRecordingCadenceSeconds;
    }

    public boolean isUsageReportsEnabled() {
        return isUsageReportsEnabled;
    }
}
