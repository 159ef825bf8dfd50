/*
 * Holds five string values for the "watermark" section and moves them between XML and fields.
 * loadElement reads each one, falling back to DEFAULT_VALUE when it is absent. generateVisibleRoot
 * writes the same five back, in the same order, under a newly built section element. merge hands
 * the parent to mergeFirstChild.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class WatermarkConfig extends SimpleWriteableSectionHandler {
    public static final String CONFIG_SECTION = "watermark";

    public static final String DEPLOYED_BY = "deployedBy";
    public static final String VERSION = "version";
    public static final String MANAGED_BY = "managedBy";
    public static final String INSTANCE_ID = "instanceId";
    public static final String LOG_TOKEN = "logToken";

    /**
     * Every read and write pairs one of the five names above with this attribute name.
     */
    public static final String VALUE_ATTRIBUTE = "value";

    public static final String DEFAULT_VALUE = "";
    
    private String deployedBy = DEFAULT_VALUE; 
    private String version = DEFAULT_VALUE;
    private String managedBy = DEFAULT_VALUE;
    private String instanceId = DEFAULT_VALUE;
    private String logToken = DEFAULT_VALUE;

    public WatermarkConfig() {
        super();
    }

    public String getDeployedBy() {
    	return deployedBy;
    }
    
    public void setDeployedBy(String deployedBy) {
    	this.deployedBy = deployedBy;
    }
    
    public String getVersion() {
    	return version;
    }
    
    public void setVersion(String version) {
    	this.version = version;
    }
    
    public String getManagedBy() {
    	return managedBy;
    }
    
    public void setManagedBy(String managedBy) {
    	this.managedBy = managedBy;
    }
    
    public String getInstanceId() {
    	return instanceId;
    }
    
    public void setInstanceId(String instanceId) {
    	this.instanceId = instanceId;
    }
    
    public String getLogToken() {
    	return logToken;
    }
    
    public void setLogToken(String logToken) {
    	this.logToken = logToken;
    }
    
    /**
     * Overwrites all five fields on each load. An entry missing from the element therefore resets
     * its field to DEFAULT_VALUE instead of keeping the earlier value.
     */
    @Override
	protected void loadElement(Element element) throws Exception {

		this.deployedBy = XmlConfigReader.readStringAttribute(element, DEPLOYED_BY, VALUE_ATTRIBUTE, DEFAULT_VALUE);

		this.version = XmlConfigReader.readStringAttribute(element, VERSION, VALUE_ATTRIBUTE, DEFAULT_VALUE);
		
		this.managedBy = XmlConfigReader.readStringAttribute(element, MANAGED_BY, VALUE_ATTRIBUTE, DEFAULT_VALUE);

		this.instanceId = XmlConfigReader.readStringAttribute(element, INSTANCE_ID, VALUE_ATTRIBUTE, DEFAULT_VALUE);
		
		this.logToken = XmlConfigReader.readStringAttribute(element, LOG_TOKEN, VALUE_ATTRIBUTE, DEFAULT_VALUE);
	}

	@Override
	public String getConfigSectionName() {
		return CONFIG_SECTION;
	}
	
	/**
	 * includeAll is inverted before it is passed to each setter call together with DEFAULT_VALUE.
	 * The element is built fresh on every call and is not cached.
	 */
	@Override
	public Element generateVisibleRoot(boolean includeAll) {
		
		Element configElement = new Element(CONFIG_SECTION);

		XmlConfigSetter.setAttributeValue(configElement, DEPLOYED_BY, VALUE_ATTRIBUTE, this.deployedBy, !includeAll, DEFAULT_VALUE);

		XmlConfigSetter.setAttributeValue(configElement, VERSION, VALUE_ATTRIBUTE, this.version, !includeAll, DEFAULT_VALUE);
		
		XmlConfigSetter.setAttributeValue(configElement, MANAGED_BY, VALUE_ATTRIBUTE, this.managedBy, !includeAll, DEFAULT_VALUE);

		XmlConfigSetter.setAttributeValue(configElement, INSTANCE_ID, VALUE_ATTRIBUTE, this.instanceId, !includeAll, DEFAULT_VALUE);
		
		XmlConfigSetter.setAttributeValue(configElement, LOG_TOKEN, VALUE_ATTRIBUTE, this.logToken, !includeAll, DEFAULT_VALUE);
		
		return configElement;
	}

    /**
     * Delegates to mergeFirstChild, as VsphereConfigurerConfig does.
     */
    @Override
    public void merge(Element parent) throws Exception {
     	super.mergeFirstChild(parent);
    }

}
