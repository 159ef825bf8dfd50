/*
 * Shared helpers for the RBAC API providers: they turn request id lists into stored RBAC objects,
 * check that every id resolved, and fetch configuration, mapping storage and configuration
 * failures to a generic internal-error ApiProvidersException. Callers pair each getValid lookup
 * with the matching validate check on the same list. The lookup silently drops ids it cannot
 * resolve, and the check catches that by comparing the requested count with the size of the
 * resolved set. The nested ConstraintDef parses data set constraint definitions from JSON and
 * validates each constraint's operator and value.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.rbac.DataSetsError;
import com.vmware.loginsight.api.errors.rbac.RBACCommonError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACDataSetDAO;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.search.FieldAutocompleteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class RBACCommons {
    /**
     * Used for every internal error raised here; the caught exception is not passed on, so only
     * this text reaches the ApiProvidersException.
     */
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

    /**
     * Null or empty input returns an empty mutable set without touching the database. Otherwise a
     * fresh RBACGroupDAO built from the current directory providers loads the groups, and the
     * result is copied into a HashSet. Any CassandraException becomes an INTERNAL_ERROR.
     */
    public static Set<RBACGroup> getValidGroups(List<UUID> groupIds) throws ApiProvidersException {
        if (groupIds == null || groupIds.isEmpty()) {
            return new HashSet<>();
        } else {
            try {
                return new HashSet<>(
                        new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getGroups(groupIds));
            } catch (CassandraException ex) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
        }
    }

    /**
     * Same pattern as getValidGroups, applied to data sets through RBACDataSetDAO;
     * validateDataSetIds relies on the returned set being smaller than the input when ids are
     * unknown.
     */
    public static Set<RBACDataSet> getValidDataSets(List<UUID> dataSets) throws ApiProvidersException {
        if (dataSets == null || dataSets.isEmpty()) {
            return new HashSet<>();
        } else {
            try {
                return new HashSet<>(
                        new RBACDataSetDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getDataSets(dataSets));
            } catch (CassandraException ex) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
        }
    }

    /**
     * Resolves capability ids locally through Capability.fromId, with no database access and no
     * checked exception.
     */
    public static Set<Capability> getValidCapabilities(List<String> capabilities) {
        if (capabilities == null || capabilities.isEmpty()) {
            return new HashSet<>();
        } else {
            Set<Capability> capabilitySet = new HashSet<>(capabilities.size());
            Capability checkedCap = null;
            for (String capabilityId: capabilities) {
                checkedCap = Capability.fromId(capabilityId);
                // Ids that fromId cannot map yield null and are skipped, not rejected: a list of
                // one known and one unknown id gives a one-element set, and validateCapabilityIds
                // then reports the 2 versus 1 mismatch.
                if (checkedCap != null) {
                    capabilitySet.add(checkedCap);
                }
            }
            return capabilitySet;
        }
    }

    /**
     * Loads users through RBACUserDAO with the same empty-input and error handling as
     * getValidGroups.
     */
    public static Set<RBACUser> getValidUsers(List<UUID> userIds) throws ApiProvidersException {
        if (userIds == null || userIds.isEmpty()) {
            return new HashSet<>();
        } else {
            try {
                return new HashSet<>(
                        new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUsers(userIds));
            } catch (CassandraException ex) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
        }
    }

    public static Set<AuthProviderUserGroup> getValidAuthProviderUserGroups(List<RBACRequest.DirectoryGroupID> directoryGroupIds, DirectoryType type) throws ApiProvidersException {
        if (directoryGroupIds == null || directoryGroupIds.isEmpty()) {
            return new HashSet<>();
        } else {
            try {
                // Only VIDM is looked up as VIDM; every other directory type, including null, is
                // queried as AD. The ids are first converted into domain and name pairs, and this
                // DAO is built without directory providers.
                if (type == DirectoryType.VIDM) {
                    return new HashSet<>(new RBACADGroupDAO().getGroups(DirectoryType.VIDM,
                            RBACRequest.DirectoryGroupID.asDomainNamePairs(directoryGroupIds)));
                } else {
                    return new HashSet<>(new RBACADGroupDAO().getGroups(DirectoryType.AD,
                            RBACRequest.DirectoryGroupID.asDomainNamePairs(directoryGroupIds)));
                }
            } catch (CassandraException ex) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
        }

    }


    /**
     * A null authentication config is raised as an internal error instead of being returned, so
     * callers can use the value without a null check.
     */
    public static AuthenticationConfig getAuthenticationConfig() throws ApiProvidersException {
        AuthenticationConfig authConfig = DirectoryManager.getInstance().getAuthConfig();
        if (authConfig == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        return authConfig;
    }

    /**
     * A MissingConfigurationException surfaces to API callers as a generic INTERNAL_ERROR.
     */
    public static ApiServerConfig getApiServerConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getApiConfig();
        } catch (MissingConfigurationException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public static void validateUserIds(List<UUID> userIds,
                                       Set<RBACUser> validUsers
    ) throws ApiProvidersException {

        // A null id list means the field was not supplied and passes. Otherwise the resolved set
        // must hold exactly as many entries as ids were requested, so an unknown id, or a repeated
        // id whose duplicates merged in the set, fails with NOT_FOUND. validUsers must be non-null
        // whenever userIds is.
        if ( userIds != null &&
                userIds.size() != validUsers.size()) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.RBAC_USERS_ERROR,
                    null,
                    RBACCommonError.WRONG_USER_ID_SPECIFIED,
                    RBACCommonError.errorsMap);
        }
    }

    public static void validateGroupIds(List<UUID> groupIds,
                                        Set<RBACGroup> validGroups
    ) throws ApiProvidersException {
        // Unlike the other checks, this one is also skipped when validGroups is null; a mismatch
        // is BAD_REQUEST with the role-id error.
        if ( groupIds != null && validGroups != null &&
            groupIds.size() != validGroups.size()) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.RBAC_COMMON_ERROR,
                    null,
                    RBACCommonError.WRONG_ROLE_ID_SPECIFIED,
                    RBACCommonError.errorsMap);
        }
    }

    public static void validateAuthProviderUserGroupIds(List<RBACRequest.DirectoryGroupID> userGroupIds,
                                        Set<AuthProviderUserGroup> validAuthProviderUserGroups
    ) throws ApiProvidersException {
        // Same count comparison, reported as BAD_REQUEST; the mismatch is the only signal that a
        // domain and name pair did not resolve.
        if ( userGroupIds != null &&
            userGroupIds.size() != validAuthProviderUserGroups.size()) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.RBAC_COMMON_ERROR,
                    null,
                    RBACCommonError.WRONG_AUTH_PROVIDER_GROUP_ID_SPECIFIED,
                    RBACCommonError.errorsMap);
        }
    }

    public static void validateDataSetIds(List<UUID> dataSetIds,
                                          Set<RBACDataSet> validDataSets
    ) throws ApiProvidersException {
        // Data set ids that did not resolve are reported as NOT_FOUND under the data sets error
        // code.
        if ( dataSetIds != null &&
                dataSetIds.size() != validDataSets.size()) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.RBAC_DATASETS_ERROR,
                    null,
                    RBACCommonError.WRONG_DATASET_ID_SPECIFIED,
                    RBACCommonError.errorsMap);
        }
    }

    public static void validateCapabilityIds(List<String> capabilitiyIds,
                                          Set<Capability> validCapabilities
    ) throws ApiProvidersException {
        // Because getValidCapabilities drops unknown ids, this size check is what turns an
        // unrecognised capability string into a BAD_REQUEST.
        if ( capabilitiyIds != null &&
                capabilitiyIds.size() != validCapabilities.size()) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.RBAC_COMMON_ERROR,
                    null,
                    RBACCommonError.WRONG_CAPABILITY_ID_SPECIFIED,
                    RBACCommonError.errorsMap);
        }
    }

    /**
     * One constraint of a data set definition: internal field name, operator string and value
     * string, all null until set.
     */
    public static class ConstraintDef {
        private String name;
        private String operator;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Collects, as plain strings, the internal names of the static faceting fields that
         * FieldAutocompleteHelper returns when given the names event_type and text.
         */
        public static List<String> getFieldsList() {
            List<FacetingField> fieldsList = FieldAutocompleteHelper.getStaticFields(Arrays.asList("event_type", "text"));
            List<String> fieldsStringList = new ArrayList<>();

            for (FacetingField field : fieldsList) {
                fieldsStringList.add(field.getInternalName());
            }

            return fieldsStringList;
        }

        /**
         * Expects a JSON object whose constraints array holds objects with internalName, operator
         * and value; internalName is copied into name.
         */
        public static List<ConstraintDef> constraintsFromDefinition(String definition) throws ApiProvidersException {
            ArrayList<ConstraintDef> constraints = new ArrayList<>();
            try {
                JsonNode json = JsonUtils.parseWithException(definition);
                ArrayNode constraintsArray = JsonUtils.getArray(json, "constraints");
                // A definition without a constraints array yields an empty list, not an error.
                if (constraintsArray != null) {
                    for (JsonNode node : JsonUtils.getArray(json, "constraints")) {
                        ConstraintDef constraint = new ConstraintDef();
                        constraint.setName(JsonUtils.getString(node, "internalName"));
                        constraint.setOperator(JsonUtils.getString(node, "operator"));
                        constraint.setValue(JsonUtils.getString(node, "value"));
                        constraints.add(constraint);
                    }
                }
                return constraints;
            } catch (JsonParsingException ex) {
                // Malformed JSON is reported as INTERNAL_ERROR rather than BAD_REQUEST, and the
                // parser's message is dropped.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
        }

        /**
         * Two stages run in order: field rules first, then the operator and value pairing. The
         * second stage therefore only runs once operator is in allowedOperators and value is
         * present.
         */
        public void validateConstraintDef(List<String> allowedOperators) throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isInSet("operator", allowedOperators, true, false)
                    .required("value")
                    .validate(this);

            if (!vErrors.getErrors().isEmpty()) {
                // All field errors collected by ValidationErrors are returned together in the
                // response body.
                throw new ApiProvidersException(
                        ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            } else if (ConstraintOperator.isNumericOnly(ConstraintOperator.valueOf(operator.toUpperCase())) && !LogStructUtility.fieldIsNumber(value)) {
                // Reached when the operator is numeric-only but LogStructUtility.fieldIsNumber
                // rejects the value. The operator is upper-cased before
                // ConstraintOperator.valueOf, so a lower-case string matches its upper-case
                // constant; a name that matches no constant makes valueOf throw
                // IllegalArgumentException.
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.FIELD_ERROR,
                        "The numerical constraint " + operator + " cannot be used with the string value " + value + ". The constraint requires a numeric value.",
                        DataSetsError.WRONG_PAIR_OF_FILED_AND_OPERATOR_SPECIFIED,
                        DataSetsError.errorsMap);
            }
        }

        /**
         * Equal when name, operator and value all match, nulls included; the exact class check
         * means a subclass instance never equals a ConstraintDef.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ConstraintDef that = (ConstraintDef) obj;
            return Objects.equals(name, that.name) &&
                    Objects.equals(operator, that.operator) &&
                    Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, operator, value);
        }
    }
}
