/*
 * Applies the JMX configuration section: it starts or stops the JMX metrics reporter and registers
 * or unregisters managed beans with the platform MBean server. The config and the bean-to-name map
 * are static, so every instance and the static register calls share them. Beans registered before
 * configure runs are only recorded, and configure then registers them all if managed beans are
 * enabled. reconfigure compares the new section with the stored one and toggles only the features
 * whose enabled flag changed.
 */
package com.vmware.loginsight.jmx;

import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.JMXConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.logging.log4j.Logger;

public class JMXConfigManager implements Configurable {

    private static JMXConfig jmxConfig;
    /**
     * Keyed by bean object, so registering the same bean again under another name replaces its
     * stored name.
     */
    private static Map<Object, ObjectName> managedBeans = new HashMap<Object, ObjectName>();
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections
            .singleton(JMXConfig.class);
    private static final Logger logger = CustomLogger.getLogger(JMXConfigManager.class);

    public static void registerManagedBean(Object managedBean, String managedBeanName) {
        try {
            registerManagedBean(managedBean, new ObjectName(managedBeanName));
        } catch (MalformedObjectNameException e) {
            logger.error("Error registering managed bean", e);
        }
    }

    public static void registerManagedBean(Object managedBean, ObjectName managedBeanName) {
        managedBeans.put(managedBean, managedBeanName);
        // With no configuration loaded yet, or managed beans disabled, the bean is only remembered
        // for a later enable.
        if ((null != jmxConfig) && (jmxConfig.isManagedBeansEnabled())) {
            registerMBean(managedBean, managedBeanName);
        }
    }

    /**
     * Removes the name from the MBean server only; the bean stays in managedBeans, so a later
     * enable re-registers it.
     */
    public static void unregisterManagedBean(String managedBeanName) {
        try {
            unregisterMBean(new ObjectName(managedBeanName));
        } catch (MalformedObjectNameException e) {
            logger.error("Error unregistering managed bean", e);
        }
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Stores the section in the static field that reconfigure later compares against, so
        // configure must run before reconfigure.
        jmxConfig = (JMXConfig) ConfigurationHolder.getConfiguration(configs, JMXConfig.class);
        startOrStopJMXMetricsReporter(jmxConfig.isJMXMetricsEnabled());
        registerOrUnregisterManagedBeans(jmxConfig.isManagedBeansEnabled());
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        // A dry run changes nothing and reports false.
        if (dryRun)
            return false;
        JMXConfig newJMXConfig = (JMXConfig) ConfigurationHolder.getConfiguration(configs, JMXConfig.class);
        // A missing section leaves the current config untouched; an equal one skips all work.
        if ((null != newJMXConfig) && (!newJMXConfig.equals(jmxConfig))) {
            // Comparing old and new flags avoids restarting a reporter that is already running,
            // e.g. true to true is skipped and true to false stops it.
            if (jmxConfig.isJMXMetricsEnabled() != newJMXConfig.isJMXMetricsEnabled()) {
                startOrStopJMXMetricsReporter(newJMXConfig.isJMXMetricsEnabled());
            }
            if (jmxConfig.isManagedBeansEnabled() != newJMXConfig.isManagedBeansEnabled()) {
                registerOrUnregisterManagedBeans(newJMXConfig.isManagedBeansEnabled());
            }
            jmxConfig = newJMXConfig;
        }
        // Returns false on every path.
        return false;
    }

    private void startOrStopJMXMetricsReporter(boolean jmxMetricsEnabled) {
        if (jmxMetricsEnabled) {
            logger.info("Enabling JMX metrics reporter");
            getLoginsightMetricsInstance().startJMXReporter();
        } else {
            logger.info("Disabling JMX metrics reporter");
            getLoginsightMetricsInstance().stopJMXReporter();
        }
    }

    private void registerOrUnregisterManagedBeans(boolean managedBeansEnabled) {
        if (managedBeansEnabled) {
            logger.info("Enabling managed beans");
            // Registers every remembered bean, including ones added while disabled.
            managedBeans.entrySet().stream().forEach(entry -> registerMBean(entry.getKey(), entry.getValue()));
        } else {
            logger.info("Disabling managed beans");
            managedBeans.values().stream().forEach(objectName -> unregisterMBean(objectName));
        }
    }

    private static void registerMBean(Object managedBean, ObjectName managedBeanName) {
        try {
            // Failures such as a name already registered are logged and swallowed, so one bad bean
            // does not stop the loop over the others.
            ManagementFactory.getPlatformMBeanServer().registerMBean(managedBean, managedBeanName);
        } catch (Exception e) {
            logger.error("Error registering managed bean", e);
        }
    }

    private static void unregisterMBean(ObjectName managedBeanName) {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(managedBeanName);
        } catch (Exception e) {
            logger.error("Error unregistring managed bean", e);
        }
    }

    /**
     * Subclasses can override this to supply a different LogInsightMetrics than the shared
     * instance.
     */
    protected LogInsightMetrics getLoginsightMetricsInstance() {
        return LogInsightMetrics.getInstance();
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // Only the JMXConfig section is requested, so configure and reconfigure receive that
        // section.
        return configSections;
    }

}
