/*
 * Creates and names per-tenant authorization documents on a Xenon host: two user groups, two
 * resource groups and three roles that bind them. createTenantRolesAndGroups builds all seven
 * operations first, then sends them strictly one after another, so both kinds of group exist
 * before any role that names them is sent. The static link getters derive every link from the
 * tenant id alone, so other code can compute the same links without a lookup.
 * constructUserGroupLinks lists one group per tenant, chosen by its admin flag. Tenants, the host,
 * the operation builders and TENANT_LINK_FOR_GLOBAL_DATA come from OnboardingUtils.
 */
package com.vmware.saasops.common;

import com.vmware.xenon.common.DeferredResult;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.Service;
import com.vmware.xenon.common.UriUtils;
import com.vmware.xenon.services.common.QueryTask;
import com.vmware.xenon.services.common.ServiceUriPaths;
import com.vmware.xenon.services.common.TenantService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class
 * <ol>
 *    <li> extends {@link OnboardingUtils} to
 *      <ol>
 *         <li> create User Groups, Resource Groups and 3 Roles for each tenant </li>
 *         <li> Provide APIs in lookup and access of these links. </li>
 *      </ol>
 *    </li>
 * </ol>
 */
public class CommonOnboardingUtils extends OnboardingUtils {
    private static final Logger logger = LoggerFactory.getLogger(CommonOnboardingUtils.class);
    /**
     * Protected, so instances come from create() or from subclasses.
     */
    protected CommonOnboardingUtils() {
    }

    /**
     * Static factory method
     */
    public static CommonOnboardingUtils create() {
        return new CommonOnboardingUtils();
    }

    @Override
    protected Set<String> constructUserGroupLinks() {
        Collection<OnboardingUtils.Tenant> tenants = getTenants();
        if (tenants == null || tenants.isEmpty()) {
            // No tenants, null or empty, gives an empty set rather than null.
            return new HashSet<>();
        }

        // Each tenant contributes one link: an admin tenant "t1" maps to "t1-admin-users" under
        // the user-groups path, and any other tenant to "t1-normal-users". These suffixes must
        // match getAdminUserGroupLink and getNormalUserGroupLink.
        return tenants.stream()
                .map(tenant ->
                        UriUtils.buildUriPath(
                                ServiceUriPaths.CORE_AUTHZ_USER_GROUPS,
                                tenant.id + (tenant.isAdmin ? "-admin-users" : "-normal-users")))
                .collect(Collectors.toSet());
    }

    /**
     * Creates several resources for each tenant based on their tenantLink.
     */
    @Override
    protected DeferredResult<String> createTenantRolesAndGroups(String tenantLink) {
        // The tenant id is the link's last segment, e.g. "/tenants/t1" gives "t1"; every link
        // below is derived from it.
        String tenantId = UriUtils.getLastPathSegment(tenantLink);

        // Create User Groups.
        String normalUserGroupLink = getNormalUserGroupLink(tenantId);
        Operation normalUserGroupOp = createUserGroupOperation(normalUserGroupLink);

        String adminUserGroupLink = getAdminUserGroupLink(tenantId);
        Operation adminUserGroupOp = createUserGroupOperation(adminUserGroupLink);

        // Create Resource Groups.
        String allResourceGroupLink = getAllResourceGroupLink(tenantId);
        // This group covers documents tagged with this tenant or with global data, the tenant's
        // own document and QueryTasks.
        Operation allResourceGroupOp = createResourceGroupOperation(
                allResourceGroupLink, createAllResourceGroupQuery(tenantLink));

        String allResourceExcludingTenantGroupLink = getAllResourceExcludingTenantGroupLink(tenantId);
        // This group covers only documents tagged with this tenant, plus QueryTasks.
        Operation allResourceExcludingTenatGroupOp = createResourceGroupOperation(
                allResourceExcludingTenantGroupLink, createAllResourceExcludingTenantGroupQuery(tenantLink));

        // Create 3 Roles based on user group, resource group, and actions.
        String readOnlyRoleLinkForNormalUsersOnAllResources = getReadOnlyRoleLinkForNormalUsersOnAllResources(tenantId);
        // Normal users get GET only, on the wider all-resources group.
        Operation readOnlyRoleOpForNormalUsersOnAllResources = createRoleOperation(
                normalUserGroupLink, allResourceGroupLink, readOnlyRoleLinkForNormalUsersOnAllResources,
                Service.Action.GET);

        String readOnlyRoleLinkForAdminUsersOnAllResources = getReadOnlyRoleLinkForAdminUsersOnAllResources(tenantId);
        // Admins also get only GET on the wider group, which includes global data and the tenant
        // document.
        Operation readOnlyRoleOpForAdminUsersOnAllResources = createRoleOperation(
                adminUserGroupLink, allResourceGroupLink, readOnlyRoleLinkForAdminUsersOnAllResources,
                Service.Action.GET);

        String readWriteRoleLinkForAdminUsersOnAllResourcesExcluding = getReadWriteRoleLinkForAdminUsersOnAllResourcesExcludingTenant(tenantId);
        // Full write access for admins is limited to the narrower group. The chain below sends the
        // seven operations in the order built here, each only after the previous completes. A
        // failure skips the remaining sends and fails the result; on success it completes with
        // tenantLink.
        Operation readWriteRoleOpForAdminUsersOnAllResourcesExcludingTenant = createRoleOperation(
                adminUserGroupLink, allResourceExcludingTenantGroupLink, readWriteRoleLinkForAdminUsersOnAllResourcesExcluding,
                Service.Action.GET, Service.Action.POST, Service.Action.PATCH, Service.Action.PUT, Service.Action.DELETE);

        // Use sequential creation instead of bulk creation.
        return getHost()
                .sendWithDeferredResult(normalUserGroupOp)
                .thenCompose(o -> getHost().sendWithDeferredResult(adminUserGroupOp))
                .thenCompose(o -> getHost().sendWithDeferredResult(allResourceGroupOp))
                .thenCompose(o -> getHost().sendWithDeferredResult(allResourceExcludingTenatGroupOp))
                .thenCompose(o -> getHost().sendWithDeferredResult(readOnlyRoleOpForNormalUsersOnAllResources))
                .thenCompose(o -> getHost().sendWithDeferredResult(readOnlyRoleOpForAdminUsersOnAllResources))
                .thenCompose(o -> getHost().sendWithDeferredResult(readWriteRoleOpForAdminUsersOnAllResourcesExcludingTenant))
                .thenApply(response -> tenantLink);
    }

    /**
     * Get known user group links
     */
    public static String getNormalUserGroupLink(String tenantId) {
        // The user-group links differ only in suffix and must match the strings built in
        // constructUserGroupLinks.
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_USER_GROUPS,
                tenantId + "-normal-users");
    }

    public static String getAdminUserGroupLink(String tenantId) {
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_USER_GROUPS,
                tenantId + "-admin-users");
    }

    /**
     * Get known resource group links
     */
    public static String getAllResourceGroupLink(String tenantId) {
        // The resource-group links are the ones the three roles reference; renaming one changes
        // which group a role points to.
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_RESOURCE_GROUPS,
                tenantId + "-all-resources");
    }

    public static String getAllResourceExcludingTenantGroupLink(String tenantId) {
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_RESOURCE_GROUPS,
                tenantId + "-all-resources-excl-tenant");
    }

    /**
     * Get known role links
     */
    public static String getReadOnlyRoleLinkForNormalUsersOnAllResources(String tenantId) {
        // The role links are fixed per tenant, so rerunning onboarding for a tenant targets the
        // same documents.
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_ROLES,
                tenantId + "-read-only-for-normal-users-on-all-resources");
    }

    public static String getReadOnlyRoleLinkForAdminUsersOnAllResources(String tenantId) {
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_ROLES,
                tenantId + "-read-only-for-admin-users-on-all-resources");
    }

    public static String getReadWriteRoleLinkForAdminUsersOnAllResourcesExcludingTenant(String tenantId) {
        return UriUtils.buildUriPath(
                ServiceUriPaths.CORE_AUTHZ_ROLES,
                tenantId + "-read-write-for-admin-users-on-all-resources-excl-tenant");
    }

    protected QueryTask.Query createAllResourceGroupQuery(String tenantLink) {
        // Every top-level clause is SHOULD_OCCUR, so a document matches if any one holds. Those
        // clauses are: tenantLinks containing the global link or tenantLink; the TenantState whose
        // id is the tenant id; or any QueryTask. Example: "/tenants/t1" also admits the
        // TenantState with id "t1".
        return QueryTask.Query.Builder.create()
                .addInCollectionItemClause(
                        // Include global data too.
                        "tenantLinks",
                        Arrays.asList(TENANT_LINK_FOR_GLOBAL_DATA, tenantLink),
                        QueryTask.Query.Occurance.SHOULD_OCCUR)
                .addClause(
                        QueryTask.Query.Builder.create()
                                .addFieldClause("id", UriUtils.getLastPathSegment(tenantLink))
                                .addKindFieldClause(TenantService.TenantState.class, QueryTask.Query.Occurance.MUST_OCCUR)
                                .build()
                                .setOccurance(QueryTask.Query.Occurance.SHOULD_OCCUR)
                )
                // Also allow QueryTask documents.
                .addClause(
                        QueryTask.Query.Builder.create()
                                .addKindFieldClause(QueryTask.class, QueryTask.Query.Occurance.SHOULD_OCCUR)
                                .build()
                                .setOccurance(QueryTask.Query.Occurance.SHOULD_OCCUR)
                )
                .build();
    }

    protected QueryTask.Query createAllResourceExcludingTenantGroupQuery(String tenantLink) {
        // Unlike the all-resources query, this omits global data and the tenant's own document, so
        // the admin read-write role reaches neither.
        return QueryTask.Query.Builder.create()
                .addCollectionItemClause("tenantLinks", tenantLink, QueryTask.Query.Occurance.SHOULD_OCCUR)
                // Also allow QueryTask documents.
                .addClause(
                        QueryTask.Query.Builder.create()
                                .addKindFieldClause(QueryTask.class, QueryTask.Query.Occurance.SHOULD_OCCUR)
                                .build()
                                .setOccurance(QueryTask.Query.Occurance.SHOULD_OCCUR)
                )
                .build();
    }
}
