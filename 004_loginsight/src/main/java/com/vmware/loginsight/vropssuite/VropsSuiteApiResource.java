/*
 * Wraps one vRealize Operations resource and exposes its identifiers and properties as string maps
 * keyed by name. Identifiers come from the ResourceDto key when built from a query result, or from
 * a VropsResource when no result exists. Properties are fetched lazily through the requestor the
 * first time a property getter or getPropertyList runs. Getters return an empty string for absent
 * names instead of null. toJSON rebuilds a resource key object from the DTO's key and the
 * identifier map, and child DTOs can be attached in a list.
 */
package com.vmware.loginsight.vropssuite;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.vrops.VropsResource;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceKey;
import com.vmware.ops.api.model.resource.ResourceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a single resource object
 */
public class VropsSuiteApiResource {
	
	/**
	 * Identifier type names, looked up in identifierList by the getIdent helpers below.
	 */
	public final static String IDENT_ENT_NAME = "VMEntityName";
	public final static String IDENT_OBJ_ID = "VMEntityObjectID";
	public final static String IDENT_VC_ID = "VMEntityVCID";
	public final static String IDENT_VC_URL = "VCURL";
	public final static String IDENT_LI_HOST = "HOST";
	
	/**
	 * Property names, looked up in propertyList; the pipe-separated names are used as given.
	 */
	public final static String PROP_NAME = "config|name";
	public final static String PROP_CLUSTER = "summary|parentCluster";
	public final static String PROP_DATA_CENTER = "summary|parentDatacenter";
	public final static String PROP_VCENTER = "summary|parentVcenter";
	public final static String PROP_HOST = "summary|parentHost";
	public final static String PROP_IP = "summary|guest|ipAddress";
	public final static String PROP_POWER_STATE = "summary|runtime|powerState";
	public final static String PROP_VC_ID = "summary|vcuuid";
	
	/**
	 * Null when built by the no-argument or VropsResource constructor, which keeps
	 * requestProperties from querying.
	 */
	protected VropsSuiteApiRequest requestor = null;
	protected ResourceDto apiResource = null;
	/**
	 * Stays null until the first property request completes; once set, it blocks any further
	 * request.
	 */
	protected ResourceProperties apiResourceProperties = null;
	
	/**
	 * All identifiers of the resource, by identifier type name
	 */
	private Map<String,String> identifierList;
	/**
	 * Only the identifiers that are part of the resource's uniqueness
	 */
	private Map<String,String> uniqueIdentifierList;
	/**
	 * Filled from apiResourceProperties on the first request, and by setProperty at any time.
	 */
	private Map<String,String> propertyList;
	
	/**
	 * Only addChild appends to this list.
	 */
	private List<ResourceDto> children = new ArrayList<ResourceDto>();
	
	/**
	 * Stays empty unless set from the DTO identifier or by setVropsId.
	 */
	private String vropsId = "";
	
	/**
	 * Better to use the other constructor but this one is available if necessary
	 */
	public VropsSuiteApiResource() {
		identifierList = new HashMap<String,String>();
		uniqueIdentifierList = new HashMap<String,String>();
		propertyList = new HashMap<String,String>();
	}

	/**
	 * @param requestor the request object we will use to get more properties if needed
	 * @param apiResource the ResourceDto result we got back from making the query
	 */
	public VropsSuiteApiResource(VropsSuiteApiRequest requestor, ResourceDto apiResource) {
		this.requestor = requestor;
		this.apiResource = apiResource;
		identifierList = new HashMap<String,String>();
		uniqueIdentifierList = new HashMap<String,String>();
		propertyList = new HashMap<String,String>();
		
		// The DTO's identifier is kept in string form and is the id that requestProperties queries
		// with.
		vropsId = this.apiResource.getIdentifier().toString();
		
		// Each identifier goes into identifierList by type name, and those flagged as part of
		// uniqueness are also copied to uniqueIdentifierList; a repeated type name keeps the last
		// value.
		for(ResourceIdentifier ident : this.apiResource.getResourceKey().getResourceIdentifiers()) {
			identifierList.put(ident.getIdentifierType().getName(),ident.getValue());
			if(ident.getIdentifierType().isPartOfUniqueness()) {
				uniqueIdentifierList.put(ident.getIdentifierType().getName(), ident.getValue());
			}
		}
	}
	
	/**
	 * If we cannot find an apiResource we can create a fake one from the given resource
	 * @param resource
	 */
	public VropsSuiteApiResource(VropsResource resource) {
		// Runs the no-argument constructor first so the three maps exist before setIdent writes
		// into them.
		this();
		for(Map.Entry<String, String> entry : resource.getIdentifiers().entrySet()) {
			// setIdent only writes identifierList, so uniqueIdentifierList stays empty for a
			// resource built this way.
			setIdent(entry.getKey(),entry.getValue());
		}
		ResourceKey resourceKey = new ResourceKey();
		resourceKey.setAdapterKindKey(resource.getAdapterKindKey());
		resourceKey.setResourceKindKey(resource.getResourceKindKey());
		resourceKey.setName(resource.getResourceName());
		// The DTO carries only a resource key with adapter kind, resource kind and name, which is
		// what toJSON reads; its identifier is not set, so vropsId stays empty.
		apiResource = new ResourceDto();
		apiResource.setResourceKey(resourceKey);
	}
	
	/**
	 * In case we need them since they aren't in the ResourceDto
	 * If there was already properties found and stored, skip re-querying for them
	 */
	protected void requestProperties() throws VropsSuiteApiException {
		// All three checks must pass; with no requestor, getProperty sees only values added by
		// setProperty.
		if(apiResourceProperties == null && requestor != null && apiResource != null) {
			apiResourceProperties = requestor.getResourceProperties(getVropsId());
			for(NameValuePair prop : apiResourceProperties.getResourceProperties()) {
				// Fetched values overwrite any earlier setProperty value with the same name.
				propertyList.put(prop.getName(),prop.getValue());
			}
		}
	}

	public String getVropsId() {
		return vropsId;
	}

	public void setVropsId(String vropsId) {
		this.vropsId = vropsId;
	}

	public String getIdent(String name) {
		if(!identifierList.containsKey(name)) {
			return "";
		}
		return identifierList.get(name);
	}
	
	public void setIdent(String name, String val) {
		identifierList.put(name,val);
	}
	
	/**
	 * Triggers the one-time property fetch, which may throw, and then returns an empty string for
	 * an absent name.
	 */
	public String getProperty(String name) throws VropsSuiteApiException {
		requestProperties();
		if(!propertyList.containsKey(name)) {
			return "";
		}
		return propertyList.get(name);
	}
	
	public void setProperty(String name,String value) {
		propertyList.put(name, value);
	}
	
	/**
	 * Since identifiers and properties are interchangable we need to check both sources
	 * @param name
	 */
	public String getIdentOrProperty(String name) throws VropsSuiteApiException {
		// Identifiers take priority: a name found in identifierList returns without any property
		// request, and otherwise the property path may query.
		if(identifierList.containsKey(name)) {
			return getIdent(name);
		}
		return getProperty(name);
	}
	
	/**
	 * Returns the live map itself, so changes made by callers show up in this resource.
	 */
	public Map<String,String> getIdentifierList() {
		return identifierList;
	}
	
	public Map<String,String> getUniqueIdentifierList() {
		return uniqueIdentifierList;
	}
	
	/**
	 * Requests the properties first if they have not been loaded yet
	 * @throws VropsSuiteApiException
	 */
	public Map<String,String> getPropertyList() throws VropsSuiteApiException {
		requestProperties();
		return propertyList;
	}
	
	public String getIdentEntityName() {
		return getIdent(IDENT_ENT_NAME);
	}
	
	public String getIdentObjectId() {
		return getIdent(IDENT_OBJ_ID);
	}
	
	public String getIdentVcId() {
		return getIdent(IDENT_VC_ID);
	}
	
	public String getPropertyVcId() throws VropsSuiteApiException {
		return getProperty(PROP_VC_ID);
	}
	
	public String getIdentVcUrl() {
		return getIdent(IDENT_VC_URL);
	}
	
	public String getPropertyName() throws VropsSuiteApiException {
		return getProperty(PROP_NAME);
	}
	
	public String getPropertyCluster() throws VropsSuiteApiException {
		return getProperty(PROP_CLUSTER);
	}
	
	public String getPropertyDataCenter() throws VropsSuiteApiException {
		return getProperty(PROP_DATA_CENTER);
	}
	
	public String getPropertyVcenter() throws VropsSuiteApiException {
		return getProperty(PROP_VCENTER);
	}
	
	public String getPropertyEsxHost() throws VropsSuiteApiException {
		return getProperty(PROP_HOST);
	}
	
	public String getPropertyIpAddress() throws VropsSuiteApiException {
		return getProperty(PROP_IP);
	}
	
	public ResourceDto getApiResource() {
		return apiResource;
	}
	
	public ObjectNode toJSON() {
		ObjectNode jsonNode = JsonUtils.newObject();
		ObjectNode resourceKeyNode = JsonUtils.newObject();
		// Name, adapter kind and resource kind come from the DTO key, while identifiers come from
		// identifierList, so identifiers added with setIdent are included.
		resourceKeyNode.put("name", apiResource.getResourceKey().getName());
		resourceKeyNode.put("adapterKindKey", apiResource.getResourceKey().getAdapterKindKey());
		resourceKeyNode.put("resourceKindKey", apiResource.getResourceKey().getResourceKindKey());
		ArrayNode resourceIdentifiers = JsonUtils.newArray();
		for(Map.Entry<String, String> entry : identifierList.entrySet()) {
			ObjectNode identifierTypeValues = JsonUtils.newObject();
			identifierTypeValues.put("name", entry.getKey());
			// Every identifier is written with type STRING and isPartOfUniqueness true, whatever
			// uniqueIdentifierList holds.
			identifierTypeValues.put("dataType", "STRING");
			identifierTypeValues.put("isPartOfUniqueness", true);
			ObjectNode identifierType = JsonUtils.newObject();
			// Each array element pairs an identifierType object with a value; for example, a HOST
			// entry yields identifierType name HOST with the stored value beside it.
			identifierType.set("identifierType", identifierTypeValues);
			identifierType.put("value", entry.getValue());
			resourceIdentifiers.add(identifierType);
		}
		resourceKeyNode.set("resourceIdentifiers", resourceIdentifiers);
		jsonNode.set("resourceKey", resourceKeyNode);
		return jsonNode;
	}
	
	public boolean addChild(ResourceDto resourceDto) {
		// Returns the result of List.add, which is true for an ArrayList.
		return children.add(resourceDto);
	}
	
	public List<ResourceDto> getChildren() {
		return children;
	}
	
	public String getPropertyPowerState() throws VropsSuiteApiException {
		return getProperty(PROP_POWER_STATE);
	}
}
