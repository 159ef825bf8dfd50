/*
 * Describes one agent class: a name within a namespace, a selection criteria expression parsed
 * once at construction, agent config text and free info, plus a random UUID per instance. Equality
 * uses the id, config text and criteria but not the UUID, auto-update flag or info. The hash is
 * built from the config text only, which equal instances always share. toJson puts these fields
 * and the constraints derived from the criteria into one flat JSON object.
 */
package com.vmware.loginsight.config;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentAttrParserContext;
import com.vmware.loginsight.agents.AgentClassId;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchNothingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.UUID;

public class AgentClassConfig {
    
    protected static final Boolean AGENT_CLASS_AUTO_UPDATE_DEFAULT = Boolean.FALSE;
    
    private AgentClassId id;
    private ExprNode criteria;
    private boolean autoUpdate;
    private String agentConfig;
    private String info;
    private final UUID uuid;

    private final static AgentAttrParserContext parserContext = new AgentAttrParserContext();
    
    /**
     * Name, criteria and agentConfig must be non-null and name non-empty; info and cpNamespace are
     * not checked. Invalid non-empty criteria text throws ParseError from the shared static parser
     * context.
     */
    public AgentClassConfig(String name, 
                            String criteria, 
                            String agentConfig, 
                            String info,
                            String cpNamespace,
                            Boolean autoUpdate) throws ParseError {
        if (name == null || criteria == null || agentConfig == null) {
            throw new IllegalArgumentException("null argument is not allowed");
        }
        if (name.equals("")) {
            throw new IllegalArgumentException("empty class name is not allowed");
        }
        this.id = new AgentClassId(name, cpNamespace);
        // An empty criteria string skips parsing and yields an expression that matches nothing.
        this.criteria = criteria.isEmpty() ? new MatchNothingExpr() : ExprNode.parse(criteria, parserContext);
        // A null autoUpdate falls back to the class default, false.
        if (autoUpdate == null) {
            this.autoUpdate = AGENT_CLASS_AUTO_UPDATE_DEFAULT;
        } else {
            this.autoUpdate = autoUpdate;
        }
        this.agentConfig = agentConfig;
        this.info = info;
        // Built fresh each time, so two instances made from the same arguments have different
        // UUIDs yet still compare equal.
        this.uuid = UUID.randomUUID();
    }

    public AgentClassId getId() {
        return id;
    }

    public boolean getAutoUpdate() {
        return autoUpdate;
    }

    public String getName() {
        return id.getName();
    }

    public String getFullName() {
        return id.getFullName();
    }

    public String getUUID() {
        return uuid.toString();
    }

    public String getInfo() {
        return info;
    }

    public String getAgentConfig() {
        return agentConfig;
    }

    public String getCriteriaText() {
        return criteria.toString();
    }

    @Override
    public boolean equals(Object o) {
    	if ( o != null && o instanceof AgentClassConfig  )
    	{
    		AgentClassConfig that = (AgentClassConfig) o;
    		
    		return 	id.equals(that.id) &&
    				agentConfig.equals(that.agentConfig) &&
    				criteria.equals(that.criteria);
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	return agentConfig.hashCode();
    }
    
    public ObjectNode toJson()
    {
    	// May be null; then only the fixed fields below are written.
    	ObjectNode constraints = ExprConstraintHelper.exprToConstraintsJson(this.criteria) ;

        final ObjectNode jsonObj = JsonUtils.newObject();

        jsonObj.put("name", getName());
        jsonObj.put("namespace", getId().cpNamespace);
        jsonObj.put("fullName", getFullName());
        jsonObj.put("uuid", getUUID());
        jsonObj.put("criteria", getCriteriaText());
        jsonObj.put("autoupdate", getAutoUpdate());
        jsonObj.put("info", getInfo());
        
        // Constraint keys with the same names as fields written above replace them.
        if (constraints != null)
        	jsonObj.putAll(constraints);
        
        // Written last, so a constraint key named config cannot replace it.
        jsonObj.put("config", getAgentConfig());
                
        return jsonObj;
    }
}
