/*
 * Holds the "jmx" section as two boolean settings, one for JMX metrics and one for managed beans,
 * both defaulting to true. They are listed in the array returned by getSettings, read and written
 * through the getters and setters, and are the only state compared by equals and hashCode.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class JMXConfig extends SimplerWriteableSectionHandler {

    public static final String CONFIG_SECTION = "jmx";

    public static final boolean DEFAULT_ENABLE_JMX_METRICS = true;
    public static final boolean DEFAULT_ENABLE_MANAGED_BEANS = true;

    private final SimpleSetting<Boolean> jmxMetricsEnabled = new SimpleSetting<Boolean>("enable-jmx-metrics",
            DEFAULT_ENABLE_JMX_METRICS);
    private final SimpleSetting<Boolean> managedBeansEnabled = new SimpleSetting<Boolean>("enable-managed-beans",
            DEFAULT_ENABLE_MANAGED_BEANS);
    /**
     * getSettings returns this array, so a setting missing from it is not seen through
     * getSettings.
     */
    private final SimpleSetting<?>[] settings = new SimpleSetting<?>[] { jmxMetricsEnabled, managedBeansEnabled };

    public boolean isJMXMetricsEnabled() {
        return jmxMetricsEnabled.get();
    }
    
    public boolean isManagedBeansEnabled() {
        return managedBeansEnabled.get();
    }
    
    public void setJMXMetricsEnabled(boolean enabled) {
        jmxMetricsEnabled.set(enabled);
    }
    
    public void setManagedBEansEnabled(boolean enabled) {
        managedBeansEnabled.set(enabled);
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    /**
     * Combines the two settings' own hash codes with the usual multiplier 31, using the same
     * fields as equals so equal configs hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((jmxMetricsEnabled == null) ? 0 : jmxMetricsEnabled.hashCode());
        result = prime * result + ((managedBeansEnabled == null) ? 0 : managedBeansEnabled.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JMXConfig other = (JMXConfig) obj;
        if (jmxMetricsEnabled == null) {
            if (other.jmxMetricsEnabled != null)
                return false;
        } else if (!jmxMetricsEnabled.equals(other.jmxMetricsEnabled))
            return false;
        if (managedBeansEnabled == null) {
            if (other.managedBeansEnabled != null)
                return false;
        } else if (!managedBeansEnabled.equals(other.managedBeansEnabled))
            return false;
        return true;
    }

}
