/*
 * Holds one log masking rule: a filter expression that picks which logs it applies to, a field
 * name, a regex selector, the replacement value and an enabled flag. The id comes from the name as
 * a name-based UUID, so two rules with the same name always get the same id. Equality compares
 * every field and uses the selector's pattern text and flags. The hash mixes the filter's string
 * form with the selector's pattern text.
 */
package com.vmware.loginsight.config;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.expr.ExprNode;

import java.util.UUID;
import java.util.regex.Pattern;

public class LogMaskRuleDef {
    /**
     * Allows only ASCII letters, digits, underscore and hyphen; the star quantifier also lets an
     * empty name match.
     */
    public static final Pattern LOG_MASK_RULE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]*$");

    private String id;
    private String name;
    private boolean enabled;
    private ExprNode applyLogsFilter;
    private String fieldName;
    private Pattern selector;
    private String maskValue;

    /**
     * Leaves every object field null, and id and name have no setters. equals and hashCode
     * dereference all object fields, so they need the fields filled first.
     */
    public LogMaskRuleDef() {
    }

    public LogMaskRuleDef(
            String name,
            ExprNode applyLogsFilter,
            String fieldName,
            Pattern selector,
            String maskValue,
            boolean enabled) {
        // The name is checked before any field is set, so an invalid name leaves no partly built
        // object; a null name throws from matcher instead.
        Preconditions.checkArgument(LOG_MASK_RULE_NAME_PATTERN.matcher(name).matches(), "Invalid log mask rule name.");
        // nameUUIDFromBytes is deterministic on the default-charset bytes, so building "mask_ip"
        // twice gives equal ids.
        this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
        this.name = name;
        this.enabled = enabled;
        this.applyLogsFilter = applyLogsFilter;
        this.fieldName = fieldName;
        this.selector = selector;
        this.maskValue = maskValue;
    }

    /**
     * Copies references, not objects; the copy shares the same filter and Pattern instances with
     * the source.
     */
    public LogMaskRuleDef(LogMaskRuleDef dpd) {
        this.id = dpd.id;
        this.name = dpd.name;
        this.enabled = dpd.enabled;
        this.applyLogsFilter = dpd.applyLogsFilter;
        this.fieldName = dpd.fieldName;
        this.selector = dpd.selector;
        this.maskValue = dpd.maskValue;
    }

    @Override
    public boolean equals(Object rhs) {
        // instanceof is false for null, so null is rejected before the identity check.
        if (!(rhs instanceof LogMaskRuleDef)) {
            return false;
        }
        if (rhs == this) {
            return true;
        }

        LogMaskRuleDef that = (LogMaskRuleDef)rhs;

        // Pattern does not override equals, so selectors are compared by their regular expression
        // text and flags.
        return this.id.equals(that.id)
                && this.name.equals(that.name)
                && this.enabled == that.enabled
                && this.applyLogsFilter.equals(that.applyLogsFilter)
                && this.fieldName.equals(that.fieldName)
                && this.selector.pattern().equals(that.selector.pattern())
                && this.selector.flags() == that.selector.flags()
                && this.maskValue.equals(that.maskValue);
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 17;

        // Standard 17/31 accumulation; leaving out the selector flags keeps it consistent with
        // equals, because equal rules already have equal pattern text.
        result = result * prime + this.id.hashCode();
        result = result * prime + this.name.hashCode();
        result = result * prime + Boolean.valueOf(this.enabled).hashCode();
        result = result * prime + this.applyLogsFilter.toString().hashCode();
        result = result * prime + this.fieldName.hashCode();
        result = result * prime + this.selector.pattern().hashCode();
        result = result * prime + this.maskValue.hashCode();
        return result;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setApplyLogsFilter(ExprNode filter) {
        this.applyLogsFilter = filter;
    }

    public ExprNode getApplyLogsFilter() {
        return this.applyLogsFilter;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setSelector(Pattern selectorPattern) {
        this.selector = selectorPattern;
    }

    public Pattern getSelector() {
        return this.selector;
    }

    public void setMaskValue(String maskValue) {
        this.maskValue = maskValue;
    }

    public String getMaskValue() {
        return this.maskValue;
    }
}
