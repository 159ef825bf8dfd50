/*
 * Holds the settings of the "vsphere-configurer" section: the configurer class name to load and a
 * concurrency count, each with a default that applies when the section omits it. Both
 * SimpleSetting fields reach the base handler only through getSettings, and merge delegates to
 * mergeFirstChild.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class VsphereConfigurerConfig
    extends SimplerWriteableSectionHandler {

    public static final String CONFIG_SECTION = "vsphere-configurer";

    private static final String DEFAULT_CONFIGURER_CLASS_NAME =
        "com.vmware.loginsight.vsphere.config.VimVsphereConfigurer";

    SimpleSetting<String> configurerClassName = new SimpleSetting<String>(
        "configurer-class",
        DEFAULT_CONFIGURER_CLASS_NAME);

    public String getConfigurerClassName() {
        return configurerClassName.get();
    }

    public static final int DEFAULT_CONCURRENCY = 1;

    SimpleSetting<Integer> concurrency =
        new SimpleSetting<Integer>(
            "concurrency",
            DEFAULT_CONCURRENCY);

    public int getConcurrency() {
        return concurrency.get();
    }

    /**
     * Any new SimpleSetting field must also be listed here, because getSettings returns only this
     * array.
     */
    private SimpleSetting<?>[] settings = {
        configurerClassName,
        concurrency
    };

    @Override
    public SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

     @Override
    public void merge(Element parent) throws Exception {
         super.mergeFirstChild(parent);
     }

}
