/*
 * Stores the time-synchronization mode and a comma-separated list of NTP servers, and converts
 * them to and from the ntp XML section, with each value kept in a child element's value attribute.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.NtpMode;

import java.util.List;

import org.jdom.Element;

/**
 * Configuration that control the mode of time synchronization and NTP servers to use.
 */
public class NtpConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "ntp";

    public static final String MODE_CONFIG_SECTION = "mode";
    public static final String SERVERS_CONFIG_SECTION = "ntp-servers";
    public static final String VALUE_ATTRIBUTE = "value";

    public static final NtpMode DEFAULT_NTP_MODE = NtpMode.HOST;
    public static final String DEFAULT_NTP_SERVERS_CSV = "";
    private NtpMode ntpMode = DEFAULT_NTP_MODE;
    private String ntpServersCsv = DEFAULT_NTP_SERVERS_CSV;

    @Override
    protected void loadElement(Element element) throws Exception {
        // The mode is read as text with an empty default and handed to NtpMode.fromAttributeString
        // with the current mode as its fallback.
        final String modeStr = XmlConfigReader.readStringAttribute(element, MODE_CONFIG_SECTION, VALUE_ATTRIBUTE, "");
        setNtpMode(NtpMode.fromAttributeString(modeStr, ntpMode));
        // A missing servers element leaves the current CSV unchanged.
        setNtpServersCsv(XmlConfigReader.readStringAttribute(element, SERVERS_CONFIG_SECTION, VALUE_ATTRIBUTE, ntpServersCsv));
    }

    public NtpMode getNtpMode() {
        return ntpMode;
    }

    public void setNtpMode(NtpMode ntpMode) {
        this.ntpMode = ntpMode;
    }

    public String getNtpServersCsv() {
        return ntpServersCsv;
    }

    /**
     * Splits the stored CSV on commas at each call; the CSV string, not the list, is what is saved
     * and loaded.
     */
    public List<String> getNtpServers() {
        return StringUtils.splitToList(ntpServersCsv, ",");
    }

    public void setNtpServersCsv(String ntpServersCsv) {
        this.ntpServersCsv = ntpServersCsv;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        final Element configElement = new Element(CONFIG_SECTION);
        // Both values pass false instead of !outputDefaults, so the outputDefaults argument has no
        // effect on this section.
        XmlConfigSetter.setAttributeValue(configElement, MODE_CONFIG_SECTION, VALUE_ATTRIBUTE, ntpMode.getAttributeString(),
                false, DEFAULT_NTP_MODE.getAttributeString());
        // The server list passes through safeString before being written.
        XmlConfigSetter.setAttributeValue(configElement, SERVERS_CONFIG_SECTION, VALUE_ATTRIBUTE, StringUtils.safeString(ntpServersCsv),
                false, DEFAULT_NTP_SERVERS_CSV);
        return configElement;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
