/*
 * Converts agent class configurations to and from a JSON array of objects with name, info and
 * agentConfig keys. It can also rebuild a list under a new namespace by serializing the list and
 * parsing it back. Parsing keeps only the items whose AgentClassConfig constructor succeeds.
 * Serializing first removes each INI section that is not namespaced, then drops items whose
 * remaining config is empty or cannot be parsed. autoUpdate is read but never written, so items
 * that pass through a round trip come back with autoUpdate null.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentClassManager;
import com.vmware.loginsight.agents.AgentINIConfig;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.logging.log4j.Logger;

public class AgentClassesJsonConverter {

	private static final Logger logger =
            CustomLogger.getLogger(AgentClassesJsonConverter.class);

    /**
     * Delegates with null name and namespace, which the three-argument overload turns into empty
     * strings.
     */
    public static List<AgentClassConfig> fromJson(ArrayNode arr) {
    	return fromJson(arr, null, null);
    } //End of fromJson(ArrayNode arr)

    public static List<AgentClassConfig> fromJson(ArrayNode arr, String cpName, String namespace) {
        if(cpName==null) {
            cpName = "";
        }
    	if(namespace==null) {
            namespace = "";
        }

        // A null arr yields this empty list, never null.
        List<AgentClassConfig> agentClasses = new ArrayList<>();
        if (arr != null) {
            for (Object node : arr) {
                // Each array element must be a JSON object, or the cast throws ClassCastException.
                ObjectNode itemObj = (ObjectNode) node;

                // A missing agentConfig becomes the empty string, so the constructor always
                // receives a non-null config.
                String config = JsonUtils.getString(itemObj, "agentConfig");
                if(config==null) {
                    config = "";
                }

                String info = JsonUtils.getString(itemObj, "info");
                // autoUpdate stays null when the key is absent. Otherwise Boolean.parseBoolean
                // gives true only for "true" in any letter case, so values such as "yes" or "1"
                // become false.
                Boolean autoUpdate = null;
                String autoUpdateStr = JsonUtils.getString(itemObj, "autoUpdate");
                if(autoUpdateStr != null) {
                    autoUpdate = Boolean.parseBoolean(autoUpdateStr);
                }
                try {
                    AgentClassConfig item = new AgentClassConfig(JsonUtils.getString(itemObj, "name"), "", config, info, namespace, autoUpdate);
                    agentClasses.add(item);
                }
                catch(ParseError e) {/* agent classes that fail to parse are skipped */}
            }
        }

        return agentClasses;
    }	//End of fromJson(ArrayNode arr, String cpName, String namespace)

    /**
     * Parses the text as INI and removes each named section that AgentClassManager does not treat
     * as namespaced, then returns the rest as text. Null section names are left in place. A
     * malformed config propagates ConfigurationException to the caller.
     */
    private static String prefilterAgentConfig(String configStr) throws ConfigurationException
    {
        AgentINIConfig config = new AgentINIConfig(configStr);
        for (String sectionName : config.getSections())
            if (sectionName != null && !AgentClassManager.isNamespacedSectionName(sectionName)) {
                config.removeSection(sectionName);
            }
        return config.GetAsText();
    }

    /**
     * this will write AgentClassConfigList in one json node.
     * if the list is null or the size is zero, it will return null
     */
    public static ArrayNode toJson(List<AgentClassConfig> items) {
        if (items != null && items.size() != 0){
            ArrayNode arr = JsonUtils.newArray();

            for (AgentClassConfig item : items) {
                try {
                    String configStr = prefilterAgentConfig(item.getAgentConfig());
                    // Items whose filtered config is null or empty are left out, so the returned
                    // array can be empty even when the input list was not.
                    if (!StringUtils.notEmpty(configStr))
                        continue;
                    ObjectNode agentClassObj = JsonUtils.newObject();
                    agentClassObj.put("name", item.getId().name);
                    agentClassObj.put("info", item.getInfo());
                    agentClassObj.put("agentConfig", configStr);
                    arr.add(agentClassObj);
                } catch (ConfigurationException e) {
                    // A config that fails to parse skips only that item; the rest of the list is
                    // still serialized.
                    logger.warn("Ignoring agent class " + item.getId().toPrintable() + " with invalid config", e);
                }
            }
            return arr;
        }
        return null;
    }

    /**
     * Moves agents into namespace through a JSON round trip, which also strips non-namespaced
     * sections. A null or empty list makes toJson return null, and fromJson turns that into an
     * empty list.
     */
    public static List<AgentClassConfig> resetAgentNamespace(List<AgentClassConfig> agents, String cpName, String namespace)
    {
        ArrayNode json = toJson(agents);
        return fromJson(json, cpName, namespace);
    }
}
