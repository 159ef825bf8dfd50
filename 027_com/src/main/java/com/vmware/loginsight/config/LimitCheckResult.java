/*
 * Describes a failed limit check: the limit's name, the count that would result and the configured
 * maximum. EventForwardingConfig fills it through the setters, while the three-argument
 * constructor sets the same fields at once. The fields are package-private, so classes in this
 * package can also read them directly.
 */
package com.vmware.loginsight.config;

public class LimitCheckResult {
    String limitName;
    int currentValue;
    int maximumLimitValue;

    public LimitCheckResult() {
    }

    public LimitCheckResult(String limitName, int currentValue, int maximumLimitValue) {
        this.limitName = limitName;
        this.currentValue = currentValue;
        this.maximumLimitValue = maximumLimitValue;
    }

    public String getLimitName() {
        return this.limitName;
    }

    public void setLimitName(String limitName) {
        this.limitName = limitName;
    }

    public int getCurrentValue() {
        return this.currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public int getMaximumLimitValue() {
        return this.maximumLimitValue;
    }

    public void setMaximumLimitValue(int maximumLimitValue) {
        this.maximumLimitValue = maximumLimitValue;
    }
}
