/*
 * Holds shared access-control error codes for request IDs that match nothing that exists, each
 * with a message in errorsMap. Jackson writes a constant as the string from toValue, built from
 * this enum's package and its constant name, all lowercased.
 */
package com.vmware.loginsight.api.errors.rbac;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum RBACCommonError {

    WRONG_USER_ID_SPECIFIED,
    WRONG_CAPABILITY_ID_SPECIFIED,
    WRONG_DATASET_ID_SPECIFIED,
    WRONG_AD_GROUP_ID_SPECIFIED,
    WRONG_AUTH_PROVIDER_GROUP_ID_SPECIFIED,
    WRONG_ROLE_ID_SPECIFIED;

    public static EnumMap<RBACCommonError, String> errorsMap = new EnumMap<RBACCommonError, String>(
            RBACCommonError.class) {
        private static final long serialVersionUID = -1003069532340044455L;

        {
            // EnumMap iterates in declaration order, so this put order, which differs from the
            // constant order, changes nothing.
            put(WRONG_CAPABILITY_ID_SPECIFIED, "Non existing capability ID is specified in request.");
            put(WRONG_DATASET_ID_SPECIFIED, "Non existing data set ID is specified in request.");
            put(WRONG_ROLE_ID_SPECIFIED, "Non existing role ID is specified in request.");
            put(WRONG_AD_GROUP_ID_SPECIFIED, "Non existing active directory group ID is specified in request.");
            put(WRONG_AUTH_PROVIDER_GROUP_ID_SPECIFIED,
                    "Non existing authentication provider group ID is specified in request.");
            put(WRONG_USER_ID_SPECIFIED, "Non existing user ID is specified in request.");
        }
    };

    @JsonValue
    public String toValue() {
        // WRONG_ROLE_ID_SPECIFIED yields "...rbac.wrong_role_id_specified".
        return String.format("%s.%s", RBACCommonError.class.getPackage().getName(), this.toString()).toLowerCase();
    }
}
