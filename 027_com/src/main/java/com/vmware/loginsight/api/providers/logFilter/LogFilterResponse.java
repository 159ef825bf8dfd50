/*
 * Presents a stored log filter rule to clients. The constructor copies the id, name, enabled flag,
 * expression text and processing stage from the rule, and setters let it be filled field by field.
 * toUIJson builds a UI view that reparses the filter text and, where possible, turns it into
 * constraint JSON plus an HTML description.
 */
package com.vmware.loginsight.api.providers.logFilter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.List;

public class LogFilterResponse
{
    private String id;
    private String name;
    private Boolean enabled;
    private String filter;
    private int processingStage;
    
    /**
     * Leaves all fields at their defaults, to be filled through the setters.
     */
    public LogFilterResponse() {
    }
    
    public LogFilterResponse(LogFilterRuleDef logFilterRule) {
        id = logFilterRule.getId();
        name = logFilterRule.getName();
        enabled = logFilterRule.getEnabled();
        // The expression is kept as text, and addFilterJsonInfo parses it back when building the
        // UI view.
        filter = logFilterRule.getFilter().toString();
        processingStage = logFilterRule.getProcessingStage();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Boolean getEnabled() {
        return enabled;
    }
    
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getFilter() {
        return filter;
    }
    
    public void setFilter(String filter) {
        this.filter = filter;
    }
    
    public int getProcessingStage() {
        return processingStage;
    }

    public void setProcessingStage(int processingStage) {
        this.processingStage = processingStage;
    }

    /**
     * ParseError propagates if the stored filter text cannot be reparsed.
     */
    public ObjectNode toUIJson() throws ParseError {
        ObjectNode targetObj = JsonUtils.newObject();
        
        targetObj.put("name", getName());
        targetObj.put("enabled", getEnabled());
        targetObj.put("id", getId());
        targetObj.put("processingStage", getProcessingStage());
        addFilterJsonInfo(targetObj);
        return targetObj;
    }
    
    /**
     * There are three outcomes. A match-everything expression gives an empty constraints string
     * and an empty description. An expression with a constraint form gives that JSON text and an
     * HTML description. Otherwise the constraints are empty and the description is the raw
     * expression text.
     */
    private void addFilterJsonInfo(ObjectNode targetObj) throws ParseError {
        Parser filterParser = new Parser(new DefaultParserContext());
        ExprNode filterExpr = new EmptyFilterExpr();

        // Null or empty filter text is not parsed and leaves the EmptyFilterExpr.
        if (StringUtils.notEmpty(this.getFilter())) {
            filterExpr = filterParser.parse(getFilter());
        }

        if (filterExpr instanceof MatchEverythingExpr) {
        	targetObj.put("filterConstraints", "");
        	targetObj.put("filterDescription", "");
        } else {
        	// A null result means the expression has no constraint form.
        	ObjectNode obj = ExprConstraintHelper.exprToConstraintsJson(filterExpr);
	        if (obj != null) {
	            targetObj.put("filterConstraints", obj.toString());
	            targetObj.put("filterDescription", getConstraintArrayDescriptionHtml(JsonUtils.getArray(obj, "constraints")));
	        } else {
	        	targetObj.put("filterConstraints", "");
	            targetObj.put("filterDescription", filterExpr.toString());
	        }
        }
    }
    
    /**
     * Rebuilds Constraint objects from the constraints array and renders them as read-only HTML.
     */
    private static String getConstraintArrayDescriptionHtml(ArrayNode constraintsArr) {
        List<Constraint> constraints = Constraint.constraintListFromJson(constraintsArr);
        return Constraint.getConstraintListReadOnlyHtml(constraints);
    }
}
