/*
 * Support bundle error codes, which Jackson serializes through toValue as the lowercased package
 * name and constant name, e.g. "...support.file_not_found".
 */
package com.vmware.loginsight.api.errors.support;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SupportBundleError {

    FILE_NOT_FOUND,
    DOWNLOAD_FAILED,
    INVALID_PARAM_ID,
    INVALID_PARAM_TIMEOUT,
    INVALID_PARAM_NODES,
    REQUEST_CONFLICT;

    @JsonValue
    public String toValue() {
        return String.format("%s.%s", SupportBundleError.class.getPackage().getName(), this.toString()).toLowerCase();
    }
}
