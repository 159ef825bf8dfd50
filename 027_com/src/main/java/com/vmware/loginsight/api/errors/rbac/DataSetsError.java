/*
 * Names the errors a data set request can raise and maps each one to a readable message in
 * errorsMap; Jackson serializes a constant through toValue as a qualified, lowercased code.
 */
package com.vmware.loginsight.api.errors.rbac;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum DataSetsError {
    DATASET_DOES_NOT_EXIST,
    DATASET_WITH_SPECIFIED_NAME_ALREADY_EXISTS,
    WRONG_PAIR_OF_FILED_AND_OPERATOR_SPECIFIED,
    INVALID_DATASET_DEFINITION_SPECIFIED;

    /**
     * The instance initializer of an anonymous EnumMap subclass fills in one message per constant
     * when the enum loads.
     */
    public static EnumMap<DataSetsError, String> errorsMap = new EnumMap<DataSetsError, String>(DataSetsError.class) {
        private static final long serialVersionUID = 7062241348537285448L;

        {
            put(DATASET_DOES_NOT_EXIST, "Specified data set does not exist.");
            put(DATASET_WITH_SPECIFIED_NAME_ALREADY_EXISTS, "Data set with specified name already exists.");
            put(WRONG_PAIR_OF_FILED_AND_OPERATOR_SPECIFIED,
                    "Specified in constraints operator can not be used with specified field.");
            put(INVALID_DATASET_DEFINITION_SPECIFIED, "Missing definiton of the dataset.");
        }
    };

    @JsonValue
    public String toValue() {
        // For example, DATASET_DOES_NOT_EXIST becomes "...rbac.dataset_does_not_exist": the
        // package name and the constant name joined by a dot, then lowercased.
        return String.format("%s.%s", DataSetsError.class.getPackage().getName(), this.toString()).toLowerCase();
    }
}
