/*
 * Holds the port of the vapi configuration section, which is loaded from and written to a "port"
 * child element whose "value" attribute carries the number; the port starts at 9240.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class VapiServiceConfig extends SimpleWriteableSectionHandler {

  public static final String CONFIG_SECTION = "vapi";
  public static final String PORT_CONFIG_SECTION = "port";
  public static final int DEFAULT_PORT = 9240;

  private int port = DEFAULT_PORT;

  @Override
  protected void loadElement(Element element) throws Exception {
    // The current port is passed as the fallback, so a missing attribute leaves the earlier value
    // in place.
    port = XmlConfigReader.readIntAttribute(element, "port", "value", port);
  }

  public int getPort() {
    return port;
  }

  @Override
  public Element generateVisibleRoot(boolean outputDefaults) {
    Element element = new Element("vapi");
    XmlConfigSetter.setAttributeValue(element, "port", "value", String.valueOf(port), !outputDefaults, String.valueOf(DEFAULT_PORT));

    return element;
  }

  @Override
  public String getConfigSectionName() {
    return CONFIG_SECTION;
  }

  @Override
  public void merge(Element element) throws Exception {
    super.mergeFirstChild(element);
  }
}
