/*
 * Pairs a class identity with a parsed matching rule and a raw agent config text. matches()
 * evaluates the parsed criteria against an agent's status attributes, and getAgentConfig and
 * getNamespace supply the text and namespace to merge for each matching class.
 */
package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchNothingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.config.AgentClassConfig;

public class AgentClass {

    private final AgentClassId id;
    private final ExprNode criteria;
    private final String agentConfig;
    /**
     * One parser context is shared by all instances.
     */
    private static final AgentAttrParserContext parserContext = new AgentAttrParserContext();

    public AgentClass(String name, String criteria, String agentConfig, String cpNamespace) throws ParseError {
        // A null cpNamespace is not checked here, but AgentClassId rejects it.
        if (name == null || criteria == null || agentConfig == null) {
            throw new IllegalArgumentException("null argument is not allowed");
        }
        if (name.equals("")) {
            throw new IllegalArgumentException("empty class name is not allowed");
        }
        id = new AgentClassId(name, cpNamespace);
        // Empty criteria gives a MatchNothingExpr, so the class matches no agent. Non-empty text
        // is parsed immediately, so a bad expression throws ParseError from the constructor.
        this.criteria = criteria.isEmpty() ? new MatchNothingExpr() : ExprNode.parse(criteria,
                parserContext);
        this.agentConfig = agentConfig;
    }

    public AgentClass(String name, String criteria, String agentConfig) throws ParseError {
        this(name, criteria, agentConfig, "");
    }

    public AgentClass(AgentClassConfig clsConfig) throws ParseError {
        this(clsConfig.getId().name, clsConfig.getCriteriaText(), clsConfig.getAgentConfig(),
                clsConfig.getId().cpNamespace);
    }

    public AgentClassId getId() {
        return id;
    }

    public boolean isNamespaced() {
        // True for any namespace other than the empty string, which the three-argument constructor
        // passes.
        return !id.cpNamespace.isEmpty();
    }

    public String getAgentConfig() {
        return agentConfig;
    }

    public boolean matches(AgentStatusData agentStatus) {
        return criteria.eval(agentStatus);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AgentClass)) {
            return false;
        }

        AgentClass that = (AgentClass) o;
        // Equality requires the same id, config text and criteria expression.
        return id.equals(that.id) && agentConfig.equals(that.agentConfig) && criteria.equals(that.criteria);
    }

    @Override
    public int hashCode() {
        // The hash omits criteria; objects that are equal still hash alike, because equality also
        // requires the same id and config.
        return 31 * id.hashCode() + agentConfig.hashCode();
    }

    /**
     * Get the content pack namespace for this agent class
     *
     * @return content pack namespace
     */
    public String getNamespace() {
        return id.cpNamespace;
    }
}
