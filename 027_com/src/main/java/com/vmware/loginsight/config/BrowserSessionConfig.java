/*
 * Configuration section that holds a single browser session timeout, read from and written to the
 * value attribute of a timeout child element, with 30 as the fallback.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class BrowserSessionConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "browser-session";
    public static final String TIMEOUT_SECTION = "timeout";
    public static final int DEFAULT_TIMEOUT = 30;
    private int timeout = DEFAULT_TIMEOUT;

    @Override
    protected void loadElement(Element element) throws Exception {

        // DEFAULT_TIMEOUT is passed to the reader as the fallback value for this attribute.
        timeout = XmlConfigReader.readIntAttribute(element, TIMEOUT_SECTION, "value", DEFAULT_TIMEOUT);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        // The negated outputDefaults flag travels with the default string, so the setter can
        // decide whether a timeout equal to 30 needs writing.
        XmlConfigSetter.setAttributeValue(configElement, TIMEOUT_SECTION, "value", String.valueOf(timeout), !outputDefaults,
                String.valueOf(DEFAULT_TIMEOUT));
        return configElement;
    }
    
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }


    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void merge(final Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
