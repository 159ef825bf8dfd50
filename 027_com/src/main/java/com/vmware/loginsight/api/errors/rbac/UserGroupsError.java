/*
 * Group error codes for Active Directory, Workspace ONE Access and VMware SSO lookups, each paired
 * with a customer-facing message in errorsMap. Jackson writes a constant through toValue rather
 * than its bare name. The map lets callers such as ApiProvidersHelper.raiseApiProvidersException
 * fill in a message when none is given.
 */
package com.vmware.loginsight.api.errors.rbac;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

/*
   Each error is mapped to a descriptive message for the end customer in errorsMap.
 */
public enum UserGroupsError {
    ADGROUP_DOES_NOT_EXIST,
    ADGROUP_ALREADY_EXISTS,
    AD_NOT_CONFIGURED,
    VIDM_GROUP_DOES_NOT_EXIST,
    VIDM_GROUP_ALREADY_EXISTS,
    VIDM_NOT_CONFIGURED,
    UNTRUSTED_VIDM_CERTIFICATE,
    VIDM_RESOURCE_FAILURE,
    VIDB_GROUP_DOES_NOT_EXIST,
    VIDB_GROUP_ALREADY_EXISTS,
    VIDB_RESOURCE_FAILURE,
    VIDB_CERT_NOT_ACCEPTED,
    VIDB_NOT_CONFIGURED;

    /**
     * Example: ADGROUP_DOES_NOT_EXIST becomes
     * "com.vmware.loginsight.api.errors.rbac.adgroup_does_not_exist"; toLowerCase runs on the
     * whole string, so the package part is lowercased too.
     */
    public @JsonValue String toValue() {
        return String.format("%s.%s", UserGroupsError.class.getPackage().getName(), this.toString()).toLowerCase();
    }

    /**
     * The instance initializer of this anonymous EnumMap subclass fills the map once. Every
     * constant has an entry, so a lookup by any constant returns a message. Iteration follows
     * declaration order, not the order of the put calls.
     */
    public static EnumMap<UserGroupsError, String> errorsMap = new EnumMap<UserGroupsError, String>(UserGroupsError.class) {
        private static final long serialVersionUID = 7830480341403346812L;

        {
            put(ADGROUP_DOES_NOT_EXIST, "Specified active directory group does not exist.");
            put(AD_NOT_CONFIGURED, "Active directory configuration is not set.");
            put(ADGROUP_ALREADY_EXISTS, "Specified active directory group already exists.");
            put(VIDM_GROUP_DOES_NOT_EXIST, "Specified Workspace ONE Access group does not exist.");
            put(VIDM_GROUP_ALREADY_EXISTS, "Specified Workspace ONE Access group already exists.");
            put(UNTRUSTED_VIDM_CERTIFICATE, "Workspace ONE Access instance provided untrusted ssl certificate.");
            put(VIDM_NOT_CONFIGURED, "Workspace ONE Access configuration is not set.");
            put(VIDM_RESOURCE_FAILURE, "Workspace ONE Access resource info retrieval failure.");
            put(VIDB_NOT_CONFIGURED, "VMWare SSO is not configured properly.");
            put(VIDB_GROUP_ALREADY_EXISTS, "Specified VMWare SSO group already exists");
            put(VIDB_GROUP_DOES_NOT_EXIST, "Specified VMware SSO group does not exist.");
            put(VIDB_RESOURCE_FAILURE, "VMWare SSO resource info retrieval failure.");
            put(VIDB_CERT_NOT_ACCEPTED, "VMWare SSO certificate is not accepted.");
        }
    };


}
