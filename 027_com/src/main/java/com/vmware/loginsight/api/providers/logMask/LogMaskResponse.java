/*
 * Outward view of one stored rule. The LogMaskRuleDef constructor copies each field and turns the
 * parsed filter and selector back into text with toString. toUIJson builds a UI object that adds
 * the field's display name beside its internal name. Through addFilterJsonInfo it parses the
 * filter text again to present it as constraint JSON plus a readable description.
 */
package com.vmware.loginsight.api.providers.logMask;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.config.LogMaskRuleDef;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.List;

/**
 * Represents the data model for LogMask configuration response (one mask rule)
 */
public class LogMaskResponse {
    private String id;
    private String name;
    private Boolean enabled;
    private String applyLogsFilter;
    private String fieldName;
    private String selector;
    private String maskValue;

    public LogMaskResponse() {

    }

    /**
     * toString is called on the rule's filter and selector, so the rule must have both set.
     */
    public LogMaskResponse(LogMaskRuleDef maskRule) {
        id = maskRule.getId();
        name = maskRule.getName();
        enabled = maskRule.getEnabled();
        applyLogsFilter = maskRule.getApplyLogsFilter().toString();
        fieldName = maskRule.getFieldName();
        selector = maskRule.getSelector().toString();
        maskValue = maskRule.getMaskValue();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setApplyLogsFilter(String applyLogsFilter) {
        this.applyLogsFilter = applyLogsFilter;
    }
    
    public String getApplyLogsFilter() {
        return applyLogsFilter;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public void setMaskValue(String value) {
        this.maskValue = value;
    }

    public String getMaskValue() {
        return maskValue;
    }

    /**
     * Throws ParseError when the stored filter text no longer parses.
     */
    public ObjectNode toUIJson() throws ParseError {
        ObjectNode targetObj = JsonUtils.newObject();
		targetObj.put("name", getName());
		targetObj.put("enabled", getEnabled());
		targetObj.put("id", getId());
		// The pair's second element is used as the display name, while the raw internal name is
		// kept in fieldInternalName.
		Pair<String, String> fieldName = LogStructUtility.internalNameToDisplayName(getFieldName());
        targetObj.put("fieldName", fieldName.second);
        targetObj.put("fieldInternalName", getFieldName());
		targetObj.put("selector", getSelector());
		targetObj.put("maskValue", getMaskValue());
		addFilterJsonInfo(targetObj);
        return targetObj;
    }

    private void addFilterJsonInfo(ObjectNode targetObj) throws ParseError {
        Parser filterParser = new Parser(new DefaultParserContext());
        ExprNode applyLogsFilterExpr = new EmptyFilterExpr();
        // Empty filter text yields an EmptyFilterExpr; otherwise the text is parsed with the
        // default parser context.
        if (StringUtils.notEmpty(getApplyLogsFilter())) {
        	applyLogsFilterExpr = filterParser.parse(getApplyLogsFilter());
        }
        // A match-everything filter gets empty constraints and an empty description.
        if (applyLogsFilterExpr instanceof MatchEverythingExpr) {
            targetObj.put("applyLogsFilterConstraints", "");
            targetObj.put("applyLogsFilterDescription", "");
        } else {
        	ObjectNode obj = ExprConstraintHelper.exprToConstraintsJson(applyLogsFilterExpr);
			// A null result means the expression has no constraint form, so the description falls
			// back to the expression's own text.
			if (obj != null) {
				targetObj.put("applyLogsFilterConstraints", obj.toString());
				// The description is HTML rendered from the "constraints" array of the same JSON.
				targetObj.put("applyLogsFilterDescription", getConstraintArrayDescriptionHtml(JsonUtils.getArray(obj, "constraints")));
			} else {
				targetObj.put("applyLogsFilterConstraints", "");
				targetObj.put("applyLogsFilterDescription", applyLogsFilterExpr.toString());
			}
        }
    }

    /**
     * Turns the JSON array into Constraint objects and renders them as read-only HTML.
     */
    static private String getConstraintArrayDescriptionHtml(ArrayNode constraintsArr) {
		List<Constraint> constraints = Constraint.constraintListFromJson(constraintsArr);
        return Constraint.getConstraintListReadOnlyHtml(constraints);
    }
}
