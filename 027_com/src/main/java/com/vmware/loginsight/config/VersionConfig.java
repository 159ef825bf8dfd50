/*
 * Keeps the strata version of the version configuration section as a Version object. The object is
 * parsed from the value and release-name attributes of a strata-version child, and it is written
 * back to those same two attributes. Until loadElement or setStrataVersion runs, the field holds
 * Version.getDefaultInstance().
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.Version;

import org.jdom.Element;

public class VersionConfig extends SimpleWriteableSectionHandler {
  public static final String CONFIG_SECTION = "version";

  public static final String STRATA_VERSION_SECTION = "strata-version";
  public static final String RELEASE_NAME_ATTRIBUTE = "release-name";
  public static final String VALUE_ATTRIBUTE = "value";

  public static final Version DEFAULT_STRATA_VERSION = Version.getDefaultInstance();

  private Version strataVersion = DEFAULT_STRATA_VERSION;

  @Override
  protected void loadElement(Element element) throws Exception {
    //read strata version
    String versionString = XmlConfigReader.readStringAttribute(element, STRATA_VERSION_SECTION, VALUE_ATTRIBUTE, "");
    // Both attributes fall back to an empty string, and fromString takes the release name first,
    // then the version string.
    String releaseName = XmlConfigReader.readStringAttribute(element, STRATA_VERSION_SECTION, RELEASE_NAME_ATTRIBUTE, "");
    setStrataVersion(Version.fromString(releaseName, versionString));
  }

  @Override
  public String getConfigSectionName() {
    return CONFIG_SECTION;
  }

  public Version getStrataVersion() {
    return strataVersion;
  }

  /**
   * The stored value must not be null, because generateVisibleRoot calls version() and
   * releaseName() on it.
   */
  public void setStrataVersion(Version strataVersion) {
    this.strataVersion = strataVersion;
  }

  @Override
  public Element generateVisibleRoot(boolean outputDefaults) {
    // outputDefaults is not consulted, so both attributes are written every time, even for the
    // default version.
    Element configElement = new Element(CONFIG_SECTION);

    //save strata version
    XmlConfigSetter.setAttributeValue(configElement, STRATA_VERSION_SECTION, VALUE_ATTRIBUTE, strataVersion.version());
    XmlConfigSetter.setAttributeValue(configElement, STRATA_VERSION_SECTION, RELEASE_NAME_ATTRIBUTE, strataVersion.releaseName());
    return configElement;
  }

  @Override
  public void merge(Element element) throws Exception {
    super.mergeFirstChild(element);
  }
}
