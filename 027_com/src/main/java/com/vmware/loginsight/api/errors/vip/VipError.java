/*
 * Error codes for the vip package, which Jackson writes through toValue, such as
 * "...vip.ip_unavailable" for IP_UNAVAILABLE.
 */
package com.vmware.loginsight.api.errors.vip;

import com.fasterxml.jackson.annotation.JsonValue;

public enum VipError {

    NOT_FOUND,
    HAS_DEPENDENCY,
    EXISTS,
    IP_UNAVAILABLE,
    ADD_NETWORK,
    TAGGING_ADD;

    @JsonValue
    public String toValue() {
        return String.format("%s.%s", VipError.class.getPackage().getName(), this.toString()).toLowerCase();
    }
}
