/*
 * Upgrade outcome codes that Jackson writes as lowercase, package-qualified strings.
 */
package com.vmware.loginsight.api.providers.upgrade;

import com.fasterxml.jackson.annotation.JsonValue;

public enum UpgradeError
{
    MALFORMED_URL,
    NOT_FOUND,
    CANCELLED,
    STARTED,
    NO_UPGRADE_IN_PROGRESS;

    @JsonValue
    public String toValue()
    {
        // For example, NOT_FOUND becomes the package name followed by ".not_found", all
        // lowercased.
        return String.format("%s.%s", UpgradeError.class.getPackage().getName(), toString()).toLowerCase();
    }
}
