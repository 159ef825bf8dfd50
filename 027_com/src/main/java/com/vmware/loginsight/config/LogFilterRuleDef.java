/*
 * Holds one log filter rule: a name, an enabled flag, a filter expression, a processing stage and
 * an id derived from the name. The full constructor checks the name against the pattern and
 * computes the id; the no-argument constructor leaves every field unset, and the copy constructor
 * copies the fields one by one, sharing the same ExprNode. setName changes the name but not the
 * id.
 */
package com.vmware.loginsight.config;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.commons.expr.ExprNode;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A class representing a single log filter rule.
 */
public class LogFilterRuleDef
{
    /**
     * Letters, digits, underscore and hyphen only; the empty string also matches.
     */
    public static final Pattern LOG_FILTER_RULE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]*$");

    private String id;
    private String name;
    private boolean enabled;
    private ExprNode filter;
    private int processingStage;

    public LogFilterRuleDef()
    {
    }

    public LogFilterRuleDef(String name, ExprNode filter, boolean enabled, int processingStage)
    {
        Preconditions.checkArgument(LOG_FILTER_RULE_NAME_PATTERN.matcher(name).matches(),
            "Invalid log filter rule name.");
        // A type 3 name-based UUID built from the name's bytes in the platform default charset, so
        // the same name always yields the same id across loads.
        this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
        this.name = name;
        this.enabled = enabled;
        this.filter = filter;
        this.processingStage = processingStage;
    }

    /**
     * Shallow copy: the filter expression object is shared with the source.
     */
    public LogFilterRuleDef(LogFilterRuleDef dpd)
    {
        this.id = dpd.id;
        this.name = dpd.name;
        this.enabled = dpd.enabled;
        this.filter = dpd.filter;
        this.processingStage = dpd.processingStage;
    }

    @Override
    public boolean equals(Object rhs)
    {
        // Also returns false for null, because instanceof is false for null.
        if (!(rhs instanceof LogFilterRuleDef))
        {
            return false;
        }
        if (rhs == this)
        {
            return true;
        }
        LogFilterRuleDef that = (LogFilterRuleDef) rhs;
        return this.id.equals(that.id) && this.name.equals(that.name)
                && this.enabled == that.enabled && this.filter.equals(that.filter)
                && this.processingStage == that.processingStage;
    }

    @Override
    public int hashCode()
    {
        int prime = 31;
        int result = 17;
        // Folds each field in with the multiplier 31 from a seed of 17, hashing the filter through
        // its toString text.
        result = prime * result + id.hashCode();
        result = prime * result + name.hashCode();
        result = prime * result + Boolean.valueOf(enabled).hashCode();
        result = prime * result + filter.toString().hashCode();
        result = prime * result + processingStage;
        return result;
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * The id is not recomputed, so it keeps reflecting the name given at construction or copied
     * in.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getEnabled()
    {
        return this.enabled;
    }

    public void setFilter(ExprNode filter)
    {
        this.filter = filter;
    }

    public ExprNode getFilter()
    {
        return this.filter;
    }

    public void setProcessingStage(int processingStage)
    {
        this.processingStage = processingStage;
    }

    public int getProcessingStage()
    {
        return this.processingStage;
    }
}
