/*
 * Models one monitored resource: a name, an adapter kind key, a resource kind key and a sorted
 * identifier map with optional per-key uniqueness flags. It is built from parsed "key=value&..."
 * text, from an API resource object, or by hand, and is rendered back into request strings:
 * query-style action parameters, a comma-separated property row, and a parent/child relationship
 * request. Static helpers turn a multi-line response into resource arrays and cut a list into
 * pages. Equality, hashing and ordering use the name, both kind keys and only those identifiers
 * counted as unique. A key with no flag counts as unique.
 */
package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class VropsResource implements Comparable<VropsResource>  {

    private static final Logger logger = CustomLogger.getLogger(VropsResource.class);

    /**
     * Constant names are sent verbatim through toString as the value of the action parameter, so
     * renaming one changes the request text.
     */
    public enum Action {
        removeResourceFromAdapterInstance, addPropertyData, lookupResource, addNotificationEvent, openResource,
        getRelationships
    }

    private String resourceName;
    private String adapterKindKey;
    private String resourceKindKey;
    /**
     * TreeMap keeps keys sorted, so every rendered identifier string lists entries in key order,
     * e.g. {b=2, a=1} always renders "a::1$$b::2".
     */
    private TreeMap<String, String> identifiers = new TreeMap<>();
    /**
     * Maps identifier key to a flag string read with Boolean.parseBoolean; only keys also present
     * in identifiers matter, and a key missing here counts as unique.
     */
    private TreeMap<String, String> identifiersUnique = new TreeMap<>();
    /**
     * Defaults to construction time and is sent as epoch milliseconds only by
     * addNotificationEvent.
     */
    private Date date = new Date();

    /**
     * Written only into the addPropertyData row.
     */
    private int monitoringInterval = 5;

    private String description = "";

    private String sourceAdapter = "";

    private boolean disableResourceCreation = false;

    private VropsSuiteApiRequest.Criticality criticality = VropsSuiteApiRequest.Criticality.info;
    private boolean managedExternally = true;

    /**
     * Holds the trimmed input line when built by the parsing constructor; stays empty for every
     * other constructor.
     */
    private String rawResource = "";

    /**
     * These names serve both as keys read by the parsing constructor and as parameter names
     * written by the render methods.
     */
    public static final String RESOURCE_NAME = "resourceName";
    public static final String RESOURCE_KIND_KEY = "resourceKindKey";
    public static final String ADAPTER_KIND_KEY = "adapterKindKey";
    public static final String SOURCE_ADAPTER = "sourceAdapter";
    public static final String MESSAGE = "message";
    public static final String CRITICALITY = "criticalityLevel";
    public static final String MANAGED_EXTERNALLY = "managedExternally";
    public static final String DISABLE_RESOURCE_CREATION = "disableResourceCreation";
    public static final String IDENTIFIERS = "identifiers";
    public static final String DATE = "time";

    private static final String PARAM_SEP = "&";
    private static final String PARAM_DEF_SEP = "=";
    /**
     * Joins identifier entries; parsing splits on the escaped form because String.split takes a
     * regex and '$' is a regex anchor.
     */
    private static final String IDENTIFIER_SEP = "$$";
    /**
     * Separates key, value and the optional uniqueness flag inside one identifier entry.
     */
    private static final String IDENTIFIER_DEF_SEP = "::";
    /**
     * Separates child entries in the childResources parameter of a relationship request.
     */
    private static final String RESOURCE_DEF_SEP = ";";

    /**
     * UTF-8 support is required of every JVM, so the catch is not expected to run; if it did, the
     * input would come back unencoded. URLEncoder turns spaces into '+', e.g. "web 1" becomes
     * "web+1".
     */
    private String urlEncoded(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            // can't happen.
            logger.error("cannot encode", ex);
        }
        return s;
    }

    /**
     * Only resource lines inside a "Children" block are parsed; a "Parents" header closes the
     * block. For "Parents / resourceName=a... / Children / resourceName=b..." only b is returned.
     * Lines that fail to parse are logged and skipped.
     */
    public static VropsResource[] getChildren(String result){
        result = result.trim(); // trim the input string

        // Splits on the JVM's line.separator property, so the input must use that same line ending
        // to be broken into lines.
        String[] lines = result.split(System.getProperty("line.separator"));

        ArrayList<VropsResource> resources = new ArrayList<VropsResource>();
        boolean children = false;
        for(String line : lines){
            // The else-if chain attaches to this if because its body is a single try statement; a
            // resource line seen outside a Children block matches no branch and is ignored.
            if(children && line.startsWith(RESOURCE_NAME))
                try {
                    VropsResource resource = new VropsResource(line);
                    resources.add(resource);
                } catch (ParsingException e) {
                    logger.error("Could not parse resource [ " + line + " ]", e);
                } catch (NotFoundException e) {
                    logger.error("Resource not found [ " + line + " ]", e);
                }
            else if(line.startsWith("Children"))
                children = true;
            else if(line.startsWith("Parents"))
                children = false;
        }

        return resources.toArray(new VropsResource[0]);
    }

    /**
     * A "Not Found" anywhere in the text yields an empty array. Unparsable lines are logged and do
     * not count toward maxResults.
     */
    public static VropsResource[] getResources(String result, int maxResults) {
        if (result.contains("Not Found")){
            return new VropsResource[0];
        }

        String[] rawResources = result.split(System.getProperty("line.separator"));

        ArrayList<VropsResource> resources = new ArrayList<VropsResource>();
        for(String rawResource : rawResources) {
            try {
                VropsResource resource = new VropsResource(rawResource);
                resources.add(resource);
                // The check runs after adding, so with maxResults 0 or below the first parsed
                // resource is still returned: size 1 >= 0 stops the loop with one element.
                if(resources.size() >= maxResults){
                    break;
                }
            } catch (Exception e) {
                logger.error("Could not parse resource from vRealize Operations HTTP Post Adapter: (" + rawResource + ")", e);
            }
        }
        return resources.toArray(new VropsResource[0]);
    }

    /**
     * Leaves all three keys null; getResourceString and createAction call isEmpty on the kind
     * keys, so those must be set before rendering.
     */
    public VropsResource() {}

    public VropsResource(String resourceName, String adapterKindKey, String resourceKindKey)
    {
        this.resourceName = resourceName;
        this.adapterKindKey = adapterKindKey;
        this.resourceKindKey = resourceKindKey;

        // Replaces the field's initial map with a fresh empty one; identifiersUnique keeps its
        // initial empty map, so every identifier added later counts as unique until flagged.
        identifiers = new TreeMap<String, String>();
    }

    /**
     * Both maps are stored as passed, so later changes made through the caller's references show
     * up in this resource and in its equality and hash.
     */
    public VropsResource(String resourceName, String adapterKindKey, String resourceKindKey, TreeMap<String, String> identifiers, TreeMap<String, String> identifiersUnique)
    {
        this.resourceName = resourceName;
        this.adapterKindKey = adapterKindKey;
        this.resourceKindKey = resourceKindKey;
        this.identifiers = identifiers;
        this.identifiersUnique = identifiersUnique;
    }

    /**
     * \G anchors each match where the previous one ended, so parsing stops at the first piece that
     * does not fit. Each value extends lazily up to the end or to the next "&word=". Example:
     * "a=1&b=x&y&c=3" gives a=1, b="x&y", c=3, because "&y&" is not a name followed by '='. Values
     * are not URL-decoded, and a repeated name keeps its last value.
     */
    public static HashMap<String, String> getKeyValuePairs(String raw){
        Pattern pattern = Pattern.compile("\\G&?(\\w+)=(.*?(?=$|&\\w+=))");
        Matcher matcher = pattern.matcher(raw);

        HashMap<String, String> parameters = new HashMap<String, String>();
        while (matcher.find())
        {
            parameters.put(matcher.group(1), matcher.group(2));
        }
        return parameters;
    }

    /**
     * The "Not Found" test runs on the untrimmed text, so leading whitespace bypasses it.
     * Identifiers are parsed before the required fields are checked, and ParsingException is
     * thrown when the name or either kind key is absent.
     */
    public VropsResource(String raw) throws ParsingException, NotFoundException{

        if(raw.startsWith("Not Found"))
            throw new NotFoundException("Resource [" + raw + "] not found");
        raw = raw.trim(); // trim the input string
        this.rawResource = raw;

        HashMap<String, String> parameters = VropsResource.getKeyValuePairs(raw);

        this.resourceName = parameters.get(RESOURCE_NAME);
        this.resourceKindKey = parameters.get(RESOURCE_KIND_KEY);
        this.adapterKindKey = parameters.get(ADAPTER_KIND_KEY);

        if(parameters.containsKey(IDENTIFIERS)){
            // Each entry such as "host::h1::false" splits into key, value and flag;
            // "host::h1::false$$id::7" gives identifiers {host=h1, id=7} and identifiersUnique
            // {host=false}.
            String[] rawIdentifiers = parameters.get(IDENTIFIERS).split("\\$\\$");
            for(String rawIdentifier : rawIdentifiers){
                String[] splitIdentifier = rawIdentifier.split(IDENTIFIER_DEF_SEP);
                // String.split drops trailing empty parts, so "k::" yields one part and an empty
                // value, while "k::::true" yields ["k","","true"]: an empty value flagged unique.
                // With four or more parts the value is kept and no flag is stored.
                if(splitIdentifier.length == 3) {
                    identifiersUnique.put(splitIdentifier[0], splitIdentifier[2]);
                }
                if(splitIdentifier.length >= 2) {
                    identifiers.put(splitIdentifier[0], splitIdentifier[1]);
                } else if(splitIdentifier.length == 1){
                    identifiers.put(splitIdentifier[0], "");
                }
            }
        }
        if(resourceName == null || resourceKindKey == null || adapterKindKey == null)
            throw new ParsingException("Could not parse required fields from raw body");
    }

    /**
     * Identifiers are copied into this resource's own map, and no uniqueness flags are set, so all
     * of them count as unique.
     */
    public VropsResource(VropsSuiteApiResource vropsSuiteApiResource){
        this(vropsSuiteApiResource.getApiResource().getResourceKey().getName(), vropsSuiteApiResource.getApiResource().getResourceKey().getAdapterKindKey(), vropsSuiteApiResource.getApiResource().getResourceKey().getResourceKindKey());
        for(Map.Entry<String,String> entry : vropsSuiteApiResource.getIdentifierList().entrySet())
            this.identifiers.put(entry.getKey(), entry.getValue());
    }

    /**
     * Returns the value previously stored under the key, or null if there was none.
     */
    public String putIdentifier(String key, String value) {
        return identifiers.put(key, value);
    }

    public Set<String> keySet() {
        return identifiers.keySet();
    }

    public String getIdentifier(Object key) {
        return identifiers.get(key);
    }

    /**
     * A key absent from identifiers is never unique, even when flagged. A present key with no flag
     * is unique. Otherwise any flag text other than a case-insensitive "true" means not unique.
     */
    public boolean getIdentifierUniqueness(Object key) {
        String identifierUniqueness = identifiersUnique.get(key);
        if(!identifiers.containsKey(key)) {
            return false;
        }
        if(identifierUniqueness != null) {
            return Boolean.parseBoolean(identifierUniqueness);
        } else {
            return true;
        }
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String name) {
        resourceName = name;
    }

    public String getAdapterKindKey() {
        return adapterKindKey;
    }

    public void setAdapterKindKey(String name) {
        this.adapterKindKey = name;
    }

    public String getResourceKindKey() {
        return resourceKindKey;
    }

    public void setResourceKindKey(String name) {
        this.resourceKindKey = name;
    }

    /**
     * Returns the live map; changes made through it affect rendering, equals and hashCode.
     */
    public TreeMap<String, String> getIdentifiers() {
        return this.identifiers;
    }

    public void setIdentifiers(TreeMap<String, String> identifiers) {
        this.identifiers = identifiers;
    }

    public TreeMap<String, String> getIdentifiersUnique() {
        return identifiersUnique;
    }

    public void setIdentifiersUnique(TreeMap<String, String> identifiersUnique) {
        this.identifiersUnique = identifiersUnique;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMonitoringInterval(int monitoringInterval) {
        this.monitoringInterval = monitoringInterval;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSourceAdapter(String sourceAdapter) {
        this.sourceAdapter = sourceAdapter;
    }

    public void setManagedExternally(boolean managedExternally) {
        this.managedExternally = managedExternally;
    }

    public void setCriticality(VropsSuiteApiRequest.Criticality criticality) {
        this.criticality = criticality;
    }

    public void setDisableResourceCreation(boolean disableResourceCreation) {
        this.disableResourceCreation = disableResourceCreation;
    }

    public String getRawResource() {
        return rawResource;
    }

    /**
     * Uses the same "name=value&" layout the parsing constructor reads, but without URL encoding,
     * and lists only unique identifiers with their flags dropped. Parsing and then rendering
     * therefore loses non-unique identifiers: "identifiers=a::1::false$$b::2" comes back as
     * "identifiers=b::2".
     */
    public String getResourceString(){
        StringBuilder sb = new StringBuilder("");
        sb.append(RESOURCE_NAME).append(PARAM_DEF_SEP).append(resourceName);
        if (!this.adapterKindKey.isEmpty()){
            sb.append(PARAM_SEP).append(ADAPTER_KIND_KEY).append(PARAM_DEF_SEP).append(adapterKindKey);
        }
        if (!this.resourceKindKey.isEmpty()){
            sb.append(PARAM_SEP).append(RESOURCE_KIND_KEY).append(PARAM_DEF_SEP).append(resourceKindKey);
        }

        if(!identifiers.isEmpty()) {
            String identifiersString = getIdentifiersUniqueString(false);
            // If every identifier is flagged non-unique, the joined string is empty and the
            // parameter is left out entirely.
            if(!identifiersString.isEmpty()) {
                sb.append(PARAM_SEP).append(IDENTIFIERS).append(PARAM_DEF_SEP).append(identifiersString);
            }
        }

        return sb.toString();
    }

    /**
     * Writes every identifier as key::value::flag, leaving the flag empty when none is stored. For
     * example, {a=1, b=2} with flags {a=false} gives "a::1::false$$b::2::". Only values are
     * encoded, never keys. The map must not be empty, because the two trailing deletions then
     * throw StringIndexOutOfBoundsException. createAction calls this only for a non-empty map.
     */
    public String getIdentifiersString(boolean encode) {
        StringBuilder sb = new StringBuilder("");
        for(Map.Entry<String, String> identifierEntry : identifiers.entrySet()){
            String key = identifierEntry.getKey();
            sb.append(key).append(IDENTIFIER_DEF_SEP);
            if(encode) {
                sb.append(urlEncoded(identifierEntry.getValue()));
            } else {
                sb.append(identifierEntry.getValue());
            }
            sb.append(IDENTIFIER_DEF_SEP);
            if(this.identifiersUnique.containsKey(key)) {
                sb.append(this.identifiersUnique.get(key));
            }
            sb.append(IDENTIFIER_SEP);
        }
        // remove last two chars
        sb.deleteCharAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Writes only identifiers counted as unique, as key::value, without flags. For example, {a=1,
     * b=2} with flags {b=false} gives "a::1".
     */
    public String getIdentifiersUniqueString(boolean encode) {
        StringBuffer sb = new StringBuffer("");
        boolean createdLastIdentifierSep = false;
        for(Map.Entry<String, String> identifierEntry : identifiers.entrySet()){
            String key = identifierEntry.getKey();
            boolean isPartOfUniqueness = true;
            if(this.identifiersUnique.containsKey(key)) {
                String uniqueString = this.identifiersUnique.get(key);
                isPartOfUniqueness = Boolean.parseBoolean(uniqueString);
            }
            if(isPartOfUniqueness) {
                sb.append(key).append(IDENTIFIER_DEF_SEP);
                if(encode) {
                    sb.append(urlEncoded(identifierEntry.getValue()));
                } else {
                    sb.append(identifierEntry.getValue());
                }
                createdLastIdentifierSep = true;
                sb.append(IDENTIFIER_SEP);
            }
        }
        // The flag guards the trailing-separator removal, so an empty result is returned when no
        // entry qualifies instead of failing on deletion.
        if(createdLastIdentifierSep) {
            // remove last two chars
            for(int i=0; i<IDENTIFIER_SEP.length(); i++) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        return sb.toString();
    }

    public String createAction(Action actionEnum){
        return createAction(actionEnum, false);
    }

    /**
     * Example for lookupResource with name "web 1", keys A and K and identifiers {id=7}:
     * "action=lookupResource&resourceName=web+1&adapterKindKey=A&resourceKindKey=K&identifiers=id::7".
     * Only the name and identifier values are URL-encoded; the kind keys are appended as stored.
     */
    public String createAction(Action actionEnum, boolean verbose){
        StringBuilder sb = new StringBuilder("");
        sb.append("action").append(PARAM_DEF_SEP).append(actionEnum.toString()).append(PARAM_SEP);
        if(actionEnum != Action.addPropertyData) {
            sb.append(RESOURCE_NAME).append(PARAM_DEF_SEP).append(urlEncoded(resourceName));
            if (!this.adapterKindKey.isEmpty()) {
                sb.append(PARAM_SEP).append(ADAPTER_KIND_KEY).append(PARAM_DEF_SEP).append(adapterKindKey);
            }
            if (!this.resourceKindKey.isEmpty()) {
                sb.append(PARAM_SEP).append(RESOURCE_KIND_KEY).append(PARAM_DEF_SEP).append(resourceKindKey);
            }

            if (!identifiers.isEmpty()) {
                sb.append(PARAM_SEP).append(IDENTIFIERS).append(PARAM_DEF_SEP);
                // openResource sends all identifiers with their flags; every other action sends
                // only the unique ones. When none qualify, "identifiers=" is still sent with an
                // empty value.
                if (actionEnum == Action.openResource) {
                    sb.append(getIdentifiersString(true));
                } else {
                    sb.append(getIdentifiersUniqueString(true));
                }
            }

            // Response Get Children and Parents Only
            if(actionEnum.equals(Action.getRelationships)){
                sb.append(PARAM_SEP).append("getChildren").append(PARAM_DEF_SEP).append(Boolean.toString(true));
                sb.append(PARAM_SEP).append("getParents").append(PARAM_DEF_SEP).append(Boolean.toString(false));
            }

            // The date is sent as epoch milliseconds. The description, criticality and source
            // adapter are appended without URL encoding, and the source adapter is sent only when
            // it is non-empty.
            if (actionEnum.equals(Action.addNotificationEvent)){
                sb.append(PARAM_SEP).append(DATE).append(PARAM_DEF_SEP).append(date.getTime());
                sb.append(PARAM_SEP).append(MESSAGE).append(PARAM_DEF_SEP).append(description);
                sb.append(PARAM_SEP).append(CRITICALITY).append(PARAM_DEF_SEP).append(criticality.toString());
                sb.append(PARAM_SEP).append(MANAGED_EXTERNALLY).append(PARAM_DEF_SEP).append(Boolean.toString(managedExternally));
                if (!this.sourceAdapter.isEmpty())
                    sb.append(PARAM_SEP).append(SOURCE_ADAPTER).append(PARAM_DEF_SEP).append(sourceAdapter);
            }

            if(verbose)
                sb.append(PARAM_SEP).append("verbose").append(PARAM_DEF_SEP).append(Boolean.toString(true));
        } else {
            // For addPropertyData the "action=addPropertyData&" prefix is followed by one
            // comma-joined row in fixed column order: name, adapter kind, resource kind, unique
            // identifiers, description, monitoring interval, source adapter, disable flag. Only
            // the identifier values are URL-encoded.
            sb.append(this.resourceName);
            sb.append(",");

            sb.append(this.adapterKindKey);
            sb.append(",");

            sb.append(this.resourceKindKey);
            sb.append(",");

            sb.append(this.getIdentifiersUniqueString(true));
            sb.append(",");

            sb.append(description);
            sb.append(",");

            sb.append(monitoringInterval);
            sb.append(",");

            sb.append(sourceAdapter);
            sb.append(",");

            sb.append(disableResourceCreation);
        }

        return sb.toString();
    }


    /**
     * Children are joined with ';', each as "name,adapterKind,resourceKind,uniqueIdentifiers". For
     * one child c1/A/K with {id=7} and addflag true, the tail is
     * "childResources=c1,A,K,id::7&addFlag=true&clearFirst=true". An empty list sends an empty
     * childResources value. The parent's name is not encoded.
     */
    public String createRelationshipAction(List<VropsResource> children, boolean addflag){
        StringBuilder sb = new StringBuilder("");
        sb.append("action").append(PARAM_DEF_SEP).append("addRemoveParentChildRelationship").append(PARAM_SEP);
        sb.append("parentResource").append(PARAM_DEF_SEP).append(resourceName).append(PARAM_SEP);
        sb.append(ADAPTER_KIND_KEY).append(PARAM_DEF_SEP).append(adapterKindKey).append(PARAM_SEP);
        sb.append(RESOURCE_KIND_KEY).append(PARAM_DEF_SEP).append(resourceKindKey).append(PARAM_SEP);
        sb.append("childResources").append(PARAM_DEF_SEP);
        String resourceSep = "";
        for(VropsResource child : children) {
            sb.append(resourceSep);
            resourceSep = RESOURCE_DEF_SEP;
            sb.append(child.getResourceName()).append(",");
            sb.append(child.getAdapterKindKey()).append(",");
            sb.append(child.getResourceKindKey()).append(",");
            sb.append(child.getIdentifiersUniqueString(true));
        }
        sb.append(PARAM_SEP).append("addFlag").append(PARAM_DEF_SEP).append(addflag);
        if(addflag){
            sb.append(PARAM_SEP).append("clearFirst").append(PARAM_DEF_SEP).append("true");
        }
        return sb.toString();
    }

    public String toStringSummary(){
        return "ResourceName [ " + this.getResourceName() + " ]" + "AdapterKindKey [" + this.getAdapterKindKey() + " ]" + "ResourceKindKey [" + this.getResourceKindKey() + " ]";
    }

    @Override
    public boolean equals(Object obj){
        if(obj != null && obj instanceof VropsResource) {
            if(obj == this) {
                return true;
            } else {
                VropsResource another = (VropsResource) obj;
                EqualsBuilder equalsBuilder = new EqualsBuilder()
                        .append(adapterKindKey, another.getAdapterKindKey())
                        .append(resourceKindKey, another.getResourceKindKey())
                        .append(resourceName, another.getResourceName());

                // The identifier keys of both objects are walked. A key that either side treats as
                // unique must be unique on both sides and have equal values.
                for(Map.Entry<String, String> entry : identifiers.entrySet()) {
                    String key = entry.getKey();
                    if(getIdentifierUniqueness(key) || another.getIdentifierUniqueness(key)) {
                        equalsBuilder.append(getIdentifierUniqueness(key), another.getIdentifierUniqueness(key));
                        equalsBuilder.append(entry.getValue(), another.getIdentifier(key));
                    } else {
                        continue;
                    }
                }
                // This second pass covers keys present only in the other resource, which the first
                // loop never visits.
                for(String key : another.keySet()) {
                    if(getIdentifierUniqueness(key) || another.getIdentifierUniqueness(key)) {
                        equalsBuilder.append(getIdentifierUniqueness(key), another.getIdentifierUniqueness(key));
                        equalsBuilder.append(getIdentifier(key), another.getIdentifier(key));
                    }
                }

                return equalsBuilder.isEquals();
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Only values of unique identifiers are hashed, in sorted key order and without their
        // keys. This matches equals, which compares exactly those identifiers, so equal resources
        // hash alike.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(11, 31)
                .append(adapterKindKey)
                .append(resourceKindKey)
                .append(resourceName);
        for(Map.Entry<String, String> entry : identifiers.entrySet()) {
            String key = entry.getKey();
            if(getIdentifierUniqueness(key)) {
                hashCodeBuilder.append(entry.getValue());
            } else {
                continue;
            }
        }
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public int compareTo(VropsResource o) {
        // Orders by hash code only, not by any field. Two resources whose hash codes coincide
        // compare as 0, and sorted sets or maps then treat them as one element.
        return Integer.compare(this.hashCode(), o.hashCode());
    }

    /**
     * Pages are numbered from zero, and a negative pageSize returns the list as given. With 25
     * items and pageSize 10, page 2 spans 20 to 30, clipped to 25, giving 5 items. Page 3 starts
     * at 30, which is past 25, so the result is empty. A non-empty page is a subList view backed
     * by allItems. A negative pageNumber makes subList throw.
     */
    public static List<VropsResource> paginatedResponse(List<VropsResource> allItems, int pageSize, int pageNumber) {
        // No paging is requested
        if(pageSize < 0) {
            return allItems;
        }

        int totalItems = allItems.size();
        // pageNumber starts at 0
        int fromIndex = pageNumber * pageSize;
        int toIndex = fromIndex + pageSize;

        // When fromIndex equals totalItems, the subList is empty rather than an error, so the page
        // just after the last one returns an empty list.
        if(fromIndex <= totalItems) {
            if(toIndex > totalItems) {
                toIndex = totalItems;
            }
            return allItems.subList(fromIndex, toIndex);
        } else {
            // Return an empty list
            return Collections.<VropsResource>emptyList();
        }
    }
}
