/*
 * Limit error codes that Jackson writes as the lowercased package name, a dot, and the constant
 * name.
 */
package com.vmware.loginsight.api.errors.limits;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LimitsError {
    ALREADY_EXISTS,
    NOT_EXISTS,
    EMPTY_NAME,
    BAD_REQUEST;

    public @JsonValue
    String toValue() {
        return String.format("%s.%s", LimitsError.class.getPackage().getName(), this.toString()).toLowerCase();
    }

}
