// Stand-in for the Xenon service framework's ServiceUriPaths (the framework is not on Maven Central):
// paths of the host's core services.
package com.vmware.xenon.services.common;

public class ServiceUriPaths {
    public static final String CORE = "/core";
    public static final String CORE_AUTHZ = CORE + "/authz";
    public static final String CORE_AUTHZ_USERS = CORE_AUTHZ + "/users";
    public static final String CORE_AUTHZ_USER_GROUPS = CORE_AUTHZ + "/user-groups";
    public static final String CORE_AUTHZ_RESOURCE_GROUPS = CORE_AUTHZ + "/resource-groups";
    public static final String CORE_AUTHZ_ROLES = CORE_AUTHZ + "/roles";
    public static final String CORE_TENANTS = CORE + "/tenants";
    public static final String CORE_LOCAL_QUERY_TASKS = CORE + "/local-query-tasks";
    public static final String CORE_QUERY_PAGE = CORE + "/query-page";
}
