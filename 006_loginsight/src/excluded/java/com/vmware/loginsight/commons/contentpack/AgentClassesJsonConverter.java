/*
 * Converts agent class configurations to and from a JSON array of objects with name, info and
 * agentConfig fields. On export, each item's INI config keeps only its namespaced sections, and
 * items that come out empty or fail to parse are dropped. On import, one AgentClassConfig is built
 * per array object under the given namespace, and items that fail to parse are skipped. Exporting
 * and then importing again re-stamps a list with a new namespace.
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
import org.apache.log4j.Logger;

public class AgentClassesJsonConverter {
    private static final Logger logger = CustomLogger.getLogger(AgentClassesJsonConverter.class);

    public static List<AgentClassConfig> fromJson(ArrayNode arr) {
        return fromJson(arr, null, null);
    }

    public static List<AgentClassConfig> fromJson(ArrayNode arr, String cpName, String namespace) {
        if (cpName == null) {
            cpName = "";
        }
        if (namespace == null) {
            namespace = "";
        }
        
        List<AgentClassConfig> agentClasses = new ArrayList<>();
        // A null array yields an empty list, not null.
        if (arr != null) {
            for (Object obj : arr) {
                // Each element must be a JSON object, or the cast throws.
                ObjectNode itemObj = (ObjectNode) obj;
                String config = JsonUtils.getString(itemObj, "agentConfig");
                // A missing agentConfig becomes an empty string, so the item is still built.
                if (config == null) {
                    config = "";
                }
                String info = JsonUtils.getString(itemObj, "info");
                try {
                	// A ParseError drops only this item and the loop goes on.
                	agentClasses.add(new AgentClassConfig(JsonUtils.getString(itemObj, "name"), "", config, info, namespace));
                } catch(ParseError ex) {
                	// ignore agent class with invalid config
                }
            }
        }
        return agentClasses;
    }
    
    /**
     * Parses the text as INI and removes every section that AgentClassManager does not treat as
     * namespaced, then renders what is left back to text.
     */
    private static String prefilterAgentConfig(String configStr) throws ConfigurationException {
    	AgentINIConfig config = new AgentINIConfig(configStr);
    	
    	for(String sectionName : config.getSections()) {
    		if (!AgentClassManager.isNamespacedSectionName(sectionName)) {
    			config.removeSection(sectionName);
    		}
    	}
    	
    	return config.GetAsText();
    }

    public static ArrayNode toJson(List<AgentClassConfig> items) {
        // A null or empty list gives null, which fromJson turns back into an empty list.
        if (items == null || items.size() == 0) {
            return null;
        }
        ArrayNode arr = JsonUtils.newArray();
        for (AgentClassConfig item : items) {
        	try {
	        	String configStr = prefilterAgentConfig(item.getAgentConfig());	
	            // Items left with no namespaced sections are left out of the array.
	            if (StringUtils.notEmpty(configStr)) {
	                ObjectNode agentClassObj = JsonUtils.newObject();
	                agentClassObj.put("name", item.getId().name);
	                agentClassObj.put("info", item.getInfo());
	                agentClassObj.put("agentConfig", configStr);
	                arr.add(agentClassObj);
	            }
        	}
        	catch(ConfigurationException e) {
        		logger.warn("Ignoring agent class " + item.getId().toPrintable() + " with invalid config", e);
        	}
        }
        return arr;
    }

    /**
     * Round-trips through JSON so each surviving item is rebuilt with the given namespace.
     */
    public static List<AgentClassConfig> resetAgentNamespace(List<AgentClassConfig> agents, String cpName, String namespace) {
        ArrayNode json = toJson(agents);
        return fromJson(json, cpName, namespace);
    }
}
