/*
 * Holds one agent class: a namespaced name, a criteria expression parsed from text, an agent
 * configuration string and free-form info. The constructor validates its input and parses the
 * criteria once. The getters and toJson then read only that parsed state, and toJson flattens the
 * criteria's constraints into the same JSON object as the fixed fields.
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

public class AgentClassConfig
{
    private AgentClassId id;
    private ExprNode criteria;

    private String agentConfig;
    private String info;
    private final UUID uuid;

    /**
     * Shared by the constructor of every instance for parsing criteria text.
     */
    private static final AgentAttrParserContext parserContext = new AgentAttrParserContext();

    public AgentClassConfig(String name, String criteria, String agentConfig, String info, String cpNamespace)
            throws ParseError
    {
        // info and cpNamespace are not checked here and may be null.
        if (name == null || criteria == null || agentConfig == null)
        {
            throw new IllegalArgumentException("null argument is not allowed");
        }
        if (name.equals(""))
        {
            throw new IllegalArgumentException("empty class name is not allowed");
        }

        this.id = new AgentClassId(name, cpNamespace);
        // Empty criteria text becomes a match-nothing expression instead of being parsed;
        // malformed text throws ParseError out of the constructor, so no half-built object exists.
        this.criteria = criteria.isEmpty() ? new MatchNothingExpr() : ExprNode.parse(criteria, parserContext);
        this.agentConfig = agentConfig;
        this.info = info;
        this.uuid = UUID.randomUUID();
    }

    public AgentClassId getId()
    {
        return id;
    }

    public String getName()
    {
        return this.id.getName();
    }

    public String getFullName()
    {
        return this.id.getFullName();
    }

    // Random per instance, not persisted.
    public String getUUID()
    {
        return this.uuid.toString();
    }

    public String getInfo()
    {
        return this.info;
    }

    public String getAgentConfig()
    {
        return agentConfig;
    }

    public String getCriteriaText()
    {
        return this.criteria.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o != null && o instanceof AgentClassConfig) {
            AgentClassConfig that = (AgentClassConfig) o;
            // Equality ignores info and uuid, so two instances built from the same name,
            // namespace, criteria and config are equal even though their UUIDs differ.
            return (this.id.equals(that.id) && this.agentConfig.equals(that.agentConfig)
                    && this.criteria.equals(that.criteria));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashing agentConfig alone stays consistent with equals, because equal objects always
        // share agentConfig.
        return this.agentConfig.hashCode();
    }

    public ObjectNode toJson()
    {
        ObjectNode constraints = ExprConstraintHelper.exprToConstraintsJson(this.criteria);
        ObjectNode jsonObj = JsonUtils.newObject();
        jsonObj.put("name", getName());
        jsonObj.put("namespace", getId().cpNamespace);
        jsonObj.put("fullName", getFullName());
        jsonObj.put("uuid", getUUID());
        jsonObj.put("criteria", getCriteriaText());
        jsonObj.put("info", getInfo());
        // Constraint keys are copied after the fixed fields and can overwrite any fixed field with
        // the same name; "config" is written afterwards, so it always holds the agent config.
        if (constraints != null) {
            jsonObj.putAll(constraints);
        }
        jsonObj.put("config", getAgentConfig());
        return jsonObj;
    }
}
