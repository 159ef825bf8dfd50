/*
 * Chooses and keeps a single vSphere configurer instance, loading its class by name from the
 * configurer config section and falling back to VimVsphereConfigurer. On each non-dry-run
 * reconfigure it hands the four config sections it registers interest in to that instance. get
 * exposes the current instance, which is null until the first non-dry-run configure.
 */
package com.vmware.loginsight.vsphere.config;

import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereConfigurerConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class VsphereConfigurerFactory implements Configurable {
    private static final Logger logger = CustomLogger.getLogger(VsphereConfigurerFactory.class);

    /**
     * The four sections this factory is registered for; the same ones are read and passed on in
     * reconfigure.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream.of(VsphereConfigurerConfig.class, LogImporterConfig.class, VsphereConfig.class, DistributedConfig.class).collect(Collectors.toSet());

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        reconfigure(configs, false);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        if (!dryRun) {
            VsphereConfigurerConfig vConfig = ConfigurationHolder.getConfiguration(configs, VsphereConfigurerConfig.class);
            if (vConfig != null) {
                String vSphereConfigurerClassName = vConfig.getConfigurerClassName();
                try {
                    // An instance is replaced only when the configured class name differs, so an
                    // unchanged name keeps the existing object and its state and just reconfigures
                    // it.
                    if (vSphereConfigurer == null || !vSphereConfigurer.getClass().getName().equals(vSphereConfigurerClassName)) {
                        Class<?> clazz = Class.forName(vSphereConfigurerClassName);
                        final Constructor<?> ctor = clazz.getDeclaredConstructor();
                        vSphereConfigurer = (IVsphereConfigurer) ctor.newInstance();
                    }
                } catch (Exception x) {
                    logger.error("Exception while instantiating vSphere configurer: " + x.getClass());
                }
            }
            // Reached with no instance when the section is absent or the first load failed.
            if (vSphereConfigurer == null) {
                logger.info("Using default vSphere configurer");
                vSphereConfigurer = new VimVsphereConfigurer();
            }

            LogImporterConfig lConfig = ConfigurationHolder.getConfiguration(configs, LogImporterConfig.class);
            VsphereConfig vSphereConfig = ConfigurationHolder.getConfiguration(configs, VsphereConfig.class);
            DistributedConfig distributedConfig = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
            // vConfig may be null here when the configurer section is absent.
            vSphereConfigurer.reconfigure(vConfig, lConfig, vSphereConfig, distributedConfig);
        }
        logger.info("Using vSphere configurer " + vSphereConfigurer.getClass());
        // Always reports false; a dry run changes nothing and only logs the current class.
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    private IVsphereConfigurer vSphereConfigurer = null;

    public IVsphereConfigurer get() {
        return vSphereConfigurer;
    }
}
