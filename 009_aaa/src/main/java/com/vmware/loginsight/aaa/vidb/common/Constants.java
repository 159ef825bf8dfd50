/*
 * Holds shared constants for talking to vIDB and the vCenter identity broker: REST path templates,
 * header values, log message patterns and time and port defaults. It also defines enums whose
 * lowercase or uppercase wire strings can be listed in declaration order for building OAuth client
 * requests.
 */
package com.vmware.loginsight.aaa.vidb.common;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Common Constants used at various places.
 *
 **/
public class Constants {

    public static final String GET_SESSION_ENDPOINT = "/rest/com/vmware/cis/session";
    /**
     * Each %s in these path templates is filled with the tenant name through String.format-style
     * formatting, for example "/usergroup/t/acme/scim/v2/Users" for tenant acme.
     */
    public static final String OAUTH2_CLIENT_ENDPOINT = "/acs/t/%s/broker/oauth2-clients";

    public static final String GET_SEARCH_GROUP_ENDPOINT = "/usergroup/t/%s/scim/v2/Groups";
    public static final String GET_SEARCH_USER_ENDPOINT = "/usergroup/t/%s/scim/v2/Users";
    public static final String OIDC_CONFIGURATION_ENDPOINT = "/acs/t/%s/.well-known/openid-configuration";
    public static final String TENANT_ADMIN_TOKEN_ENDPOINT = "/api/vcenter/identity/broker/tenants/%s/admin-client";
    public static final String LOGIN_REDIRECT_PATH = "/login?authMethod=VIDB";
    public static final String HEADER_VMWARE_API_SESSION_ID = "vmware-api-session-id";
    public static final String HEADER_CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
    /**
     * The two literals join at compile time into one media type string, so the split across lines
     * adds no characters.
     */
    public static final String HEADER_MEDIA_TYPE_OAUTH2_CLIENT = "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with"
            + ".rule.sets+json";
    /**
     * The {} markers are log4j parameter placeholders, so these strings are meant as logger
     * patterns rather than for String.format.
     */
    public static final String ERROR_RESPONSE_MESSAGE = "Received Error response from vIDB {}";
    public static final String UNEXPECTED_RESPONSE_MESSAGE = "Received unexpected response from VIDB, Domain {} {}";

    /**
     * The L suffix makes the multiplication long: 86400 * 1000 gives 86,400,000 milliseconds.
     */
    public static final long MILLI_SECONDS_IN_ONE_DAY = 86400 * 1000L;
    public static final int DEFAULT_PORT = 443;

    public enum OAuthScopes {
        ADMIN("admin"),
        GROUP("group"),
        OPENID("openid"),
        PROFILE("profile"),
        USER("user");

        private final String value;

        OAuthScopes(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Returns a new list in declaration order: ["admin", "group", "openid", "profile",
         * "user"].
         */
        public static List<String> getAllScopeValues() {
            return Arrays.stream(OAuthScopes.values()).map(OAuthScopes::getValue).collect(Collectors.toList());
        }
    }

    public enum AuthGrantTypes {
        AUTHORIZATION_CODE("authorization_code"),
        CLIENT_CREDENTIALS("client_credentials"),
        PASSWORD("password"),
        REFRESH_TOKEN("refresh_token");

        private final String value;

        AuthGrantTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Yields ["authorization_code", "client_credentials", "password", "refresh_token"], in
         * declaration order.
         */
        public static List<String> getAllAuthGrantTypes() {
            return Arrays.stream(AuthGrantTypes.values()).map(AuthGrantTypes::getValue).collect(Collectors.toList());
        }
    }

    public enum RuleSetEnum {
        IDP_AND_DIRECTORY_ADMIN("IDP_AND_DIRECTORY_ADMIN"),
        READ_ONLY_TENANT_ADMIN("READ_ONLY_TENANT_ADMIN"),
        TENANT_ADMIN("TENANT_ADMIN");

        private final String value;

        RuleSetEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Each value string equals the constant's own name, so the list reads
         * ["IDP_AND_DIRECTORY_ADMIN", "READ_ONLY_TENANT_ADMIN", "TENANT_ADMIN"].
         */
        public static List<String> getAllRuleSetEnum() {
            return Arrays.stream(RuleSetEnum.values()).map(RuleSetEnum::getValue).collect(Collectors.toList());
        }
    }

    /**
     * Unlike the other enums, this one offers no list-all helper; getValue gives the lowercase
     * state name.
     */
    public enum ConnectionState {
        CONNECTED("connected"),
        DISCONNECTED("disconnected"),
        UNCONFIGURED("unconfigured");

        private final String value;

        ConnectionState(String value) {

            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

}
