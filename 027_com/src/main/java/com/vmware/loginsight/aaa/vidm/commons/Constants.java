/*
 * Holds the relative REST paths, media types and header values used to call the identity service,
 * plus enums whose constants carry the exact strings those calls send. The paths have no root;
 * getRootPath supplies the prefix, either the shared SAAS root or a tenant-scoped one. Some paths
 * already include a query string that fixes the grant type or token attribute they request.
 */
package com.vmware.loginsight.aaa.vidm.commons;

import com.vmware.loginsight.commons.StringUtils;

public class Constants {
	public static final String LOGIN_PATH = "API/1.0/REST/auth/system/login";
	public static final String LOGIN_CONTENT_TYPE = "application/json";
	public static final String LOGIN_ACCEPT = "application/json;" + " charset=utf-8";
	
	public static final String OAUTH_PATH = "jersey/manager/api/oauth2clients";
	public static final String OAUTH_CONTENT_TYPE = "application/vnd.vmware.horizon.manager.oauth2client+json";
	public static final String OAUTH_ACCEPT = "application/vnd.vmware.horizon.manager.oauth2client+json";
	
	public static final String OAUTH_NAME_PREFIX = "LI_OAUTH_CLIENT_";

	public static final String OAUTH_ACCESS_TOKEN = "access_token";
	public static final String ID_TOKEN = "id_token";
	public static final String ACCESS_TOKEN_PATH = "API/1.0/oauth2/token";
	
	/**
	 * grant_type=password is part of the path itself and matches the text of
	 * AuthGrantTypes.PASSWORD.
	 */
	public static final String VALIDATION_CREDENTIALS_PATH="API/1.0/oauth2/token?grant_type=password";
    public static final String VALIDATION_CREDENTIALS_CONTENT_TYPE="application/x-www-form-urlencoded";
    public static final String VALIDATION_PUBLIC_KEY_PATH = "SAAS/API/1.0/REST/auth/token?attribute=publicKey";
    public static final String VALIDATION_REVOKATION_CHECK_PATH = "SAAS/API/1.0/REST/auth/token?attribute=isRevoked";

    public static final String VERSION_PATH = "jersey/manager/api/systeminfo";
    public static final String VERSION_ACCEPT = "application/vnd.vmware.horizon.manager.service.info+json";

    public static final String USERS_PATH="jersey/manager/api/scim/Users";
    public static final String GROUPS_PATH="jersey/manager/api/scim/Groups";
	
	/**
	 * A tenant that StringUtils.notEmpty accepts is inserted into ROOT_EMBEDDED_PATH, so tenant
	 * "acme" yields "SAAS/t/acme"; otherwise the plain "SAAS" root is returned.
	 */
	public static final String getRootPath(String tenant) {
		if (StringUtils.notEmpty(tenant)) {
			return String.format(ROOT_EMBEDDED_PATH, tenant);
		}
		return ROOT_PATH;
	}
	
	/**
	 * Each constant carries its exact scheme text, case included; the trailing comma before the
	 * semicolon is legal and adds no constant.
	 */
	public static enum AuthorizationTypes {
		BASIC("Basic"),
		HZN("HZN"),
		BEARER("Bearer"),;

		private final String value;

		private AuthorizationTypes(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	/**
	 * getValue gives the lower-case grant_type string, e.g. CLIENT_CREDENTIALS gives
	 * "client_credentials".
	 */
	public static enum AuthGrantTypes {
		CLIENT_CREDENTIALS("client_credentials"),
		AUTHORIZATION_CODE("authorization_code"),
		PASSWORD("password");
		
		private final String value;
		private AuthGrantTypes(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	
    /**
     * Unlike the other enums here, these constants carry no string value of their own.
     */
    public static enum OAuth_Scopes {
        OPENID,
        ADMIN,
        USER;
    }
    
    public static enum VIDMConnectionState {
    	CONNECTED("connected"),
    	DISCONNECTED("disconnected"),
    	UNCONFIGURED("unconfigured");
    	
    	private final String value;
		private VIDMConnectionState(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
    }

	/**
	 * Read by getRootPath even though it is declared last; a method body may use static fields
	 * declared anywhere in the class.
	 */
	private static final String ROOT_PATH = "SAAS";
	/**
	 * The %s receives the tenant through String.format.
	 */
	private static final String ROOT_EMBEDDED_PATH = "SAAS/t/%s";
}
