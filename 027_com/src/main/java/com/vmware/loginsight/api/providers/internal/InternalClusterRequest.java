/*
 * Holds a cluster request's action name and node token and checks them: getValidationErrors
 * requires nodeToken as a String, limits action to the restart and checkNode values, then
 * validates this object. SupportedActions maps a name to its constant case-insensitively.
 */
package com.vmware.loginsight.api.providers.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CollectionUtils;

public class InternalClusterRequest {
    public enum SupportedActions {
        RESTART("restart"),
        CHECK_NODE("checkNode"),
        UNKNOWN("unknown");

        private final String value;

        SupportedActions(String value) {
            this.value = value;
        }

        /**
         * Scans constants in declaration order, so "RESTART" matches restart; a null or unmatched
         * name such as "stop" falls back to UNKNOWN.
         */
        public static SupportedActions getTypeByName(String name) {
            for (SupportedActions type : SupportedActions.values()) {
                if (type.value.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public String getValue() {
            return value;
        }
    }

    public String action;
    public String nodeToken;

    /**
     * Keeps Jackson from treating this getter as a JSON property.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        // UNKNOWN is left out of the allowed set, so only restart and checkNode pass.
        return new ValidationErrors()
                .requiredOf("nodeToken", String.class, false)
                .isInSet("action", CollectionUtils.toList(SupportedActions.RESTART.getValue(),
                        SupportedActions.CHECK_NODE.getValue()), true, false)
                .validate(this);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNodeToken() {
        return nodeToken;
    }

    public void setNodeToken(String nodeToken) {
        this.nodeToken = nodeToken;
    }
}
