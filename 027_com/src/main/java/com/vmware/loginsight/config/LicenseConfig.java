/*
 * Keeps the product license version for the "license" section as a string, starting at the limited
 * version. loadElement reads it from the "value" attribute of the version child, with the current
 * value as fallback, and generateVisibleRoot writes it back, leaving out the default when asked.
 * isStandardEnabled compares the stored string with the standard version's config value.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.enums.LicenseVersion;

import org.jdom.Element;

/**
 * License Settings
 */
public class LicenseConfig extends SimpleWriteableSectionHandler {

    // XML tags
    public static final String CONFIG_SECTION = "license";
    public static final String VALUE_ATT = "value";
    public static final String NAME_ATT = "name";
    public static final String VERSION = "version";
    
    /**
     * Built from toString, whereas isStandardEnabled compares against configValue.
     */
    public static final String DEFAULT_VERSION = LicenseVersion.LIMITED.toString();

    private String version;
    
    public LicenseConfig()
    {
        version = DEFAULT_VERSION;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        
        XmlConfigSetter.setAttributeValue(configElement, VERSION, VALUE_ATT,
                String.valueOf(version), !outputDefaults, String.valueOf(DEFAULT_VERSION));
      
        return configElement;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        setVersion(XmlConfigReader.readStringAttribute(element, VERSION, VALUE_ATT, version));
    }

    public boolean isStandardEnabled() {
        // A plain string comparison on whatever setVersion or loadElement stored.
        return version.equals(LicenseVersion.STANDARD.configValue());
    }
    public void setVersion(String version) {
        this.version = version;
    }
    
    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
        
    }
}
