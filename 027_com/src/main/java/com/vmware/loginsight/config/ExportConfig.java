/*
 * Defines the export-data configuration section. It holds one integer setting, max-hosts-count,
 * which defaults to 100000 and is read through getHostsExportCount.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class ExportConfig extends SimplerWriteableSectionHandler {
    public static final String CONFIG_SECTION = "export-data";
    public static final int HOSTS_EXPORT_COUNT = 100000;

    private final SimpleSetting<Integer> hostsExportCount = new SimpleSetting<>("max-hosts-count", HOSTS_EXPORT_COUNT);
    /**
     * getSettings returns this array, so a setting left out of it is never handed to the
     * superclass.
     */
    private final SimpleSetting<?>[] settings = new SimpleSetting<?>[] {hostsExportCount};

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    public int getHostsExportCount() {
        return hostsExportCount.get();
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
