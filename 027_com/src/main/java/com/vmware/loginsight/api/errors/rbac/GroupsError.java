/*
 * Lists group error codes with one message each in errorsMap, and Jackson serializes each code as
 * the lowercased package name and constant name joined by a dot.
 */
package com.vmware.loginsight.api.errors.rbac;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum GroupsError {
    GROUP_DOES_NOT_EXIST,
    GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS,
    GROUP_IS_REQUIRED,
    GROUP_IS_NOT_EDITABLE;

    /**
     * The anonymous subclass declares its own serialVersionUID because EnumMap is Serializable.
     */
    public static EnumMap<GroupsError, String> errorsMap = new EnumMap<GroupsError, String>(GroupsError.class) {
        private static final long serialVersionUID = -2970951538792266879L;

        {
            put(GROUP_DOES_NOT_EXIST, "Specified role does not exist.");
            put(GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS, "Another role with specified name already exists.");
            put(GROUP_IS_REQUIRED, "Specified role is required.");
            put(GROUP_IS_NOT_EDITABLE, "Specified role is not editable.");
        }
    };

    @JsonValue
    public String toValue() {
        // GROUP_IS_REQUIRED yields "...rbac.group_is_required".
        return String.format("%s.%s", GroupsError.class.getPackage().getName(), this.toString()).toLowerCase();
    }
}
