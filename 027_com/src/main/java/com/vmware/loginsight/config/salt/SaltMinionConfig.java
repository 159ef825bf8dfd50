/*
 * Holds the four salt-minion settings as strings and converts them to and from a "salt-minion" XML
 * section. Each setting is a child element that carries its text in a "value" attribute.
 * loadElement fills the fields from a parsed section, and generateVisibleRoot builds a new section
 * from the current fields. merge passes an incoming section to the superclass.
 * SaltMinionConfigManager hands the loaded instance to SaltMinionUtil.
 */
package com.vmware.loginsight.config.salt;

import com.vmware.loginsight.config.SimpleWriteableSectionHandler;
import com.vmware.loginsight.config.XmlConfigReader;
import com.vmware.loginsight.config.XmlConfigSetter;

import org.jdom.Element;

public class SaltMinionConfig extends SimpleWriteableSectionHandler {

    /**
     * The attribute name used on every child element, both when reading and when writing, so the
     * two sides stay symmetric.
     */
    private static final String VALUE_ATT = "value";
    private static final String MASTER_SUBSECTION = "master";
    private static final String MASTER_TYPE_SUBSECTION = "master_type";
    private static final String RETRY_DNS_SUBSECTION = "retry_dns";
    private static final String RETRY_DNS_COUNT_SUBSECTION = "retry_dns_count";
    /**
     * These defaults are the initial field values and are also passed to XmlConfigSetter as the
     * comparison values when writing.
     */
    public static final String DEFAULT_MASTER = "";
    public static final String DEFAULT_MASTER_TYPE = "";
    public static final String DEFAULT_RETRY_DNS = "";
    public static final String DEFAULT_RETRY_DNS_COUNT = "";
    private String master = DEFAULT_MASTER;
    private String masterType = DEFAULT_MASTER_TYPE;
    private String retryDns = DEFAULT_RETRY_DNS;
    private String retryDnsCount = DEFAULT_RETRY_DNS_COUNT;
    /**
     * The symbolic reference to the configuration section.
     */
    public static final String CONFIG_SECTION = "salt-minion";

    /**
     * Each read takes the current field value as its fallback, so a child element missing from the
     * section leaves that setting unchanged. On a fresh instance, that means the default is kept.
     */
    @Override
    protected void loadElement(Element element) throws Exception {
        setMaster(XmlConfigReader.readStringAttribute(element, MASTER_SUBSECTION, VALUE_ATT, master));
        setMasterType(XmlConfigReader.readStringAttribute(element, MASTER_TYPE_SUBSECTION, VALUE_ATT, masterType));
        setRetryDns(XmlConfigReader.readStringAttribute(element, RETRY_DNS_SUBSECTION, VALUE_ATT, retryDns));
        setRetryDnsCount(XmlConfigReader.readStringAttribute(element, RETRY_DNS_COUNT_SUBSECTION, VALUE_ATT, retryDnsCount));
    }

    /**
     * Builds a new element on every call and never changes the fields. For each setting it passes
     * the inverted outputDefaults flag together with that setting's default.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        XmlConfigSetter.setAttributeValue(configElement, MASTER_SUBSECTION, VALUE_ATT, master, !outputDefaults, DEFAULT_MASTER);
        XmlConfigSetter.setAttributeValue(configElement, MASTER_TYPE_SUBSECTION, VALUE_ATT, masterType, !outputDefaults, DEFAULT_MASTER_TYPE);
        XmlConfigSetter.setAttributeValue(configElement, RETRY_DNS_SUBSECTION, VALUE_ATT, retryDns, !outputDefaults, DEFAULT_RETRY_DNS);
        XmlConfigSetter.setAttributeValue(configElement, RETRY_DNS_COUNT_SUBSECTION, VALUE_ATT, retryDnsCount, !outputDefaults, DEFAULT_RETRY_DNS_COUNT);
        return configElement;
    }

    /**
     * Returns the same CONFIG_SECTION name that generateVisibleRoot uses for its root element.
     */
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Delegates entirely to the superclass's mergeFirstChild; nothing specific to these settings
     * is merged here.
     */
    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);

    }

    /**
     * Getters and setters store and return values as given, with no trimming or validation, so a
     * null passed to a setter stays null.
     */
    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getMasterType() {
        return masterType;
    }

    public void setMasterType(String masterType) {
        this.masterType = masterType;
    }

    public String getRetryDns() {
        return retryDns;
    }

    public void setRetryDns(String retryDns) {
        this.retryDns = retryDns;
    }

    public String getRetryDnsCount() {
        return retryDnsCount;
    }

    public void setRetryDnsCount(String retryDnsCount) {
        this.retryDnsCount = retryDnsCount;
    }

    @Override
    public String toString() {
        return "SaltMinionConfig{" +
                "master='" + master + '\'' +
                ", masterType='" + masterType + '\'' +
                ", retryDns=" + retryDns +
                ", retryDnsCount=" + retryDnsCount +
                '}';
    }
}
