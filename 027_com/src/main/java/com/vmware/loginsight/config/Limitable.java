/*
 * Config sections whose count can be checked against LimitsConfig limits.
 */
package com.vmware.loginsight.config;

public interface Limitable {
    LimitCheckResult checkLimit(LimitsConfig limitsConfig, Limit limit, int count);

    int getValue();
}
