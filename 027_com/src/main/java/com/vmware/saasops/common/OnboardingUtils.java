/*
 * Bootstraps identity documents for one user as a chain of asynchronous Xenon operations: start()
 * first finds or creates the user document, then finds or creates each configured tenant and hands
 * each tenant link to a subclass hook that sets up roles and groups. Host, username, tenants and a
 * per-operation timeout are set beforehand through chained setters and are read by every request
 * the chain sends. Lookups use a direct query limited to one result, and a non-null next-page link
 * is taken to mean a match exists. Subclasses supply the user's group links and the per-tenant
 * setup, and can use three builder methods that return role, resource group and user group POSTs
 * unsent, each with a completion that only logs.
 */
package com.vmware.saasops.common;

import com.vmware.xenon.common.AuthUtils;
import com.vmware.xenon.common.DeferredResult;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.Service;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.UriUtils;
import com.vmware.xenon.common.Utils;
import com.vmware.xenon.services.common.QueryTask;
import com.vmware.xenon.services.common.ResourceGroupService;
import com.vmware.xenon.services.common.RoleService;
import com.vmware.xenon.services.common.ServiceUriPaths;
import com.vmware.xenon.services.common.TenantService;
import com.vmware.xenon.services.common.UserGroupService;
import com.vmware.xenon.services.common.UserService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base that is to bootstrap identity information for the user.
 * <p>1). The user is created, or updated if it already exists.
 * <p>2). For each of the user's tenants that does not exist, the tenant gets created.
 * <p>3). For each of the user's tenants, the associated roles and groups get created.
 */
public abstract class OnboardingUtils {

    private static final Logger logger = LoggerFactory.getLogger(OnboardingUtils.class);

    public static final String ORGMEMBER_NORMAL_USERGROUP_SUFFIX = "-normal-users";
    public static final String ORGMEMBER_ADMIN_USERGROUP_SUFFIX = "-admin-users";
    public static final String ORGMEMBER_ALL_RESOURCEGROUP_SUFFIX = "-all-resources";
    public static final String ORGMEMBER_ALL_RESOURCE_EXCLUDING_TENANT_GROUP_SUFFIX = "-all-resources-excl-tenant";
    public static final String ORGMEMBER_READ_ONLY_ROLE_FOR_NORMAL_USERS_ON_ALL_RESOURCES_SUFFIX
        = "-read-only-for-normal-users-on-all-resources";
    public static final String ORGMEMBER_READ_ONLY_ROLE_FOR_ADMIN_USERS_ON_ALL_RESOURCES_SUFFIX
        = "-read-only-for-admin-users-on-all-resources";
    public static final String ORGMEMBER_READ_WRITE_ROLE_FOR_ADMIN_USERS_ON_ALL_RESOURCES_EXCL_TENANT_SUFFIX
        = "-read-write-for-admin-users-on-all-resources-excl-tenant";
    /**
     * Resolves to /core/tenants/global-content, since buildUriPath joins the two segments into one
     * path.
     */
    public static final String TENANT_LINK_FOR_GLOBAL_DATA
        = UriUtils.buildUriPath("/core/tenants", "global-content");

    /**
     * Protected so that only subclasses, which must supply constructUserGroupLinks and
     * createTenantRolesAndGroups, can create instances; all configuration then comes through the
     * setters.
     */
    protected OnboardingUtils() {
    }

    protected ServiceHost getHost() {
        return host;
    }
    private ServiceHost host;

    /**
     * Setters return this so they can be chained before start(); the host is needed by every step,
     * because each operation builds its URI and referer from it.
     */
    public OnboardingUtils setHost(ServiceHost host) {
        this.host = host;
        return this;
    }

    protected String getUsername() {
        return username;
    }
    private String username;

    /**
     * The username is matched against the email field of user documents, and its hash becomes the
     * self link of a newly created user.
     */
    public OnboardingUtils setUsername(String username) {
        this.username = username;
        return this;
    }

    protected Collection<Tenant> getTenants() {
        return tenants;
    }
    /**
     * Stored as given; each element becomes one find-or-create chain, and createTenants starts all
     * of them at once.
     */
    private Collection<Tenant> tenants;

    /**
     * Default timeout in seconds; each operation's expiration is set that many seconds from now in
     * microseconds, e.g. 5 s gives now plus 5,000,000 µs.
     */
    private static final long OPERATION_EXPIRATION_TIME_SECONDS = 5;
    private long operationTimeoutSecs = OPERATION_EXPIRATION_TIME_SECONDS;

    public OnboardingUtils setTenants(Collection<Tenant> tenants) {
        this.tenants = tenants;
        return this;
    }

    /**
     * A zero or negative timeout is ignored, so the previous value stays in force, which is 5
     * seconds unless changed.
     */
    public OnboardingUtils setOperationTimeout(long timeout) {
        if(timeout > 0) {
            this.operationTimeoutSecs = timeout;
        }
        return this;
    }

    /**
     * One tenant the user belongs to; the id is kept hashed, and that hash is both the value
     * createTenant queries on and the self link of a newly created tenant document.
     */
    public static class Tenant {
        public String id;
        public String name;
        public boolean isAdmin;

        public Tenant(String id, String name, boolean isAdmin) {
            // Because hashing happens here, callers pass the raw id; passing an id that is already
            // hashed would hash it a second time and never match the existing tenant.
            this.id = Utils.computeHash(id);
            this.name = name;
            this.isAdmin = isAdmin;
        }
    }

    /**
     * Runs the whole flow: the user step completes with the user document link, which
     * createTenants passes through unchanged once every tenant is handled; a failure at any step
     * fails the returned result.
     */
    public DeferredResult<String> start() {
        Validate.notNull(this.host, "host");
        Validate.notNull(this.username, "username");
        return createUser()
                .thenCompose(this::createTenants);
    }

    /**
     * Finds an existing user by email and replaces it with a PUT, or creates one with a POST when
     * none is found; completes with the user document link.
     */
    protected DeferredResult<String> createUser() {
        Validate.notEmpty(username, "username");
        // First, attempt to query for the user by their username.

        QueryTask.Query userQuery = QueryTask.Query.Builder.create()
                .addKindFieldClause(UserService.UserState.class)
                .addFieldClause(UserService.UserState.FIELD_NAME_EMAIL, username)
                .build();
        // With a result limit set, the code does not read documentLinks from this response; it
        // expects a match to sit on a separate page and follows nextPageLink to reach it.
        QueryTask q = QueryTask.Builder.createDirectTask()
                .setQuery(userQuery)
                .setResultLimit(1)
                .build();
        final Operation queryOp = Operation
                .createPost(AuthUtils.buildAuthProviderHostUri(host, ServiceUriPaths.CORE_LOCAL_QUERY_TASKS))
                .addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(host.getUri())
                .setBody(q);
        return host.sendWithDeferredResult(queryOp, QueryTask.class)
                .exceptionally(f -> {
                    // Logs, then rethrows wrapped in CompletionException so the failure still
                    // reaches later stages instead of turning into a normal value; every
                    // exceptionally stage in this class uses this pattern.
                    logger.error("Failed to query for user {}: {}", this.username, f.getMessage(), f);
                    throw new CompletionException(f);
                })
                .thenCompose(queryTask -> {
                    // A null next-page link is read as no user with this email, which leads to
                    // creating a new user.
                    if (queryTask.results.nextPageLink != null) {
                        // Get the first page of results and check for a matching user.
                        Operation get = Operation.createGet(AuthUtils.buildAuthProviderHostUri(host, queryTask.results.nextPageLink))
                                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                                .setReferer(host.getUri());
                        return host.sendWithDeferredResult(get, QueryTask.class)
                                .exceptionally(f -> {
                                    logger.error("Failed to GET first query page for user {}: {}", this.username, f.getMessage(), f);
                                    throw new CompletionException(f);
                                })
                                .thenCompose(userPage -> {
                                    // A next-page link that leads to an empty page is treated as
                                    // an error, not as a missing user, so the whole start() chain
                                    // fails.
                                    if (userPage.results.documentLinks == null || userPage.results.documentLinks.isEmpty()) {
                                        logger.error("User query page is empty for user {}", this.username);
                                        throw new CompletionException(new RuntimeException("User query page is empty"));
                                    }

                                    // There should only really be one user returned by this query...
                                    String userLink = userPage.results.documentLinks.get(0);
                                    // Reusing the found link makes the PUT overwrite that
                                    // document, so the user's previous group links are replaced by
                                    // whatever constructUserGroupLinks() returns now.
                                    logger.debug("User already exists, but will be updated: {}", userLink);
                                    return handleCreateWithUserLink(userLink);
                                });
                    } else {
                        // If the user was not found, we will create the user with a locally-generated user link.
                        return handleCreateWithUserLink(null);
                    }
                });
    }

    /**
     * Builds the full user state and sends either a PUT to the given link or, when the link is
     * null, a POST to the users factory; completes with the self link from the response.
     */
    private DeferredResult<String> handleCreateWithUserLink(String userLink) {
        boolean userExists = true;
        if (userLink == null) {
            // There does not exist a link to the user doc.
            userExists = false;
            // The hash of the username is used as the new self link, so onboarding the same
            // username again computes the same link.
            userLink = Utils.computeHash(this.username);
            logger.info("User will be created: {}", userLink);
        }

        final UserService.UserState userState = new UserService.UserState();
        userState.email = this.username;
        // The user group queries built by createUserGroupOperation match on these links, so this
        // set decides which groups the user falls into.
        userState.userGroupLinks = constructUserGroupLinks();
        userState.documentSelfLink = userLink;

        Operation operation;
        if (userExists) {
            operation = Operation
                    .createPut(AuthUtils.buildAuthProviderHostUri(host, userLink));
        } else {
            operation = Operation
                    .createPost(AuthUtils.buildAuthProviderHostUri(host, ServiceUriPaths.CORE_AUTHZ_USERS));
        }
        // Final copies are needed because the lambdas below capture them, while userExists and
        // userLink are reassigned above.
        final boolean finalUserExists = userExists;
        final String finalUserLink = userLink;
        operation = operation.addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(host.getUri())
                .setBody(userState);
        return host.sendWithDeferredResult(operation, UserService.UserState.class)
                .exceptionally(f -> {
                    if (finalUserExists) {
                        logger.error("Failed to update user {}: {}", finalUserLink, f.getMessage(), f);
                    } else {
                        logger.error("Failed to create user {}: {}", finalUserLink, f.getMessage(), f);
                    }
                    throw new CompletionException(f);
                })
                .thenApply(response -> {
                    if (finalUserExists) {
                        logger.debug("Updated user {}", finalUserLink);
                    } else {
                        logger.debug("Created user {}", finalUserLink);
                    }

                    // Returns the link reported in the response rather than the locally computed
                    // one, so later steps get the link in the form the service stored it.
                    return response.documentSelfLink;
                });
    }

    /**
     * Override to generate whatever user group links are necessary.
     **/
    protected abstract Set<String> constructUserGroupLinks();

    /**
     * Starts one chain per tenant, all at once, and waits for all of them; with a null or empty
     * tenant collection it completes at once with userLink.
     */
    protected DeferredResult<String> createTenants(String userLink) {
        if (this.tenants == null || this.tenants.isEmpty()) {
            return DeferredResult.completed(userLink);
        }

        List<DeferredResult<String>> deferredResults = this.tenants.stream()
                .map(this::createTenant)
                .collect(Collectors.toList());
        // allOf fails if any tenant chain fails; the tenant links it collects are discarded, and
        // the user link is returned instead.
        return DeferredResult.allOf(deferredResults)
                .exceptionally(f -> {
                    logger.error("Failed to create one or more tenant for user {}: {}", userLink, f.getMessage(), f);
                    throw new CompletionException(f);
                })
                .thenApply(tenantLinks -> {
                    return userLink;
                });
    }

    /**
     * Finds a tenant by its hashed id or creates it, then runs the subclass role and group setup
     * on the resulting tenant link, for existing and new tenants alike.
     */
    protected DeferredResult<String> createTenant(Tenant tenant) {
        // Query for the tenant by id.
        QueryTask.Query tenantQuery = QueryTask.Query.Builder.create()
                .addKindFieldClause(TenantService.TenantState.class)
                .addFieldClause("id", tenant.id)
                .build();
        QueryTask q = QueryTask.Builder.createDirectTask()
                .setQuery(tenantQuery)
                .setResultLimit(1)
                .build();
        final Operation queryOp = Operation
                .createPost(AuthUtils.buildAuthProviderHostUri(host, ServiceUriPaths.CORE_LOCAL_QUERY_TASKS))
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(host.getUri())
                .setBody(q);
        return host.sendWithDeferredResult(queryOp, QueryTask.class)
                .exceptionally(f -> {
                    logger.error("Failed to query for tenant id {}: {}", tenant.id, f.getMessage(), f);
                    throw new CompletionException(f);
                })
                .thenCompose(queryTask -> {
                    // Same one-result paging as the user lookup: a next-page link means the tenant
                    // exists, and a null one means it has to be created.
                    if (queryTask.results.nextPageLink != null) {
                        Operation get = Operation.createGet(AuthUtils.buildAuthProviderHostUri(host, queryTask.results.nextPageLink))
                                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                                .setReferer(host.getUri());
                        return host.sendWithDeferredResult(get, QueryTask.class)
                                .exceptionally(f -> {
                                    logger.error("Failed to GET first query page for tenant id {}: {}", tenant.id, f.getMessage(), f);
                                    throw new CompletionException(f);
                                })
                                .thenCompose(tenantPage -> {
                                    // As for users, an empty page after a next-page link fails
                                    // this tenant's chain and with it the whole allOf in
                                    // createTenants.
                                    if (tenantPage.results.documentLinks == null || tenantPage.results.documentLinks.isEmpty()) {
                                        logger.error("Tenant query page is empty for tenant id {}", tenant.id);
                                        throw new CompletionException(new RuntimeException("Tenant query page is empty"));
                                    } else {
                                        String tenantLink = tenantPage.results.documentLinks.get(0);
                                        logger.debug("Tenant already exists: {}", tenantLink);
                                        return DeferredResult.completed(tenantLink);
                                    }
                                });
                    } else {
                        logger.info("Tenant to be created: {}", tenant.id);

                        // Else no tenant exists, so create one.
                        TenantService.TenantState tenantState = new TenantService.TenantState();
                        tenantState.id = tenant.id;
                        tenantState.name = tenant.name;
                        // Using the hashed id as the self link keeps id and link in step; e.g.
                        // Tenant("t1", ...) is posted with both its id field and its self link set
                        // to the hash of "t1", the value a later query searches for.
                        tenantState.documentSelfLink = tenant.id;
                        Operation post = Operation
                                .createPost(AuthUtils.buildAuthProviderHostUri(host, "/core/tenants"))
                                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                                .addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                                .setReferer(host.getUri())
                                .setBody(tenantState);
                        return host.sendWithDeferredResult(post, TenantService.TenantState.class)
                                .exceptionally(f -> {
                                    logger.error("Failed to create tenant: {}", f.getMessage(), f);
                                    throw new CompletionException(f);
                                })
                                .thenApply(response -> {
                                    logger.debug("Created tenant: {}", response.documentSelfLink);
                                    return response.documentSelfLink;
                                });
                    }
                })
                .thenCompose(this::createTenantRolesAndGroups);
    }

    /**
     * Override to create whatever roles and groups are necessary for a tenant.
     */
    protected abstract DeferredResult<String> createTenantRolesAndGroups(String tenantLink);

    /**
     * Only builds the role POST and does not send it; the role grants ALLOW on the given verbs to
     * the user group over the resource group, duplicate verbs collapse in the set, and no verbs
     * give an empty set.
     */
    protected Operation createRoleOperation(String userGroupLink, String resourceGroupLink,
                                            String roleLink, Service.Action... verbs) {
        RoleService.RoleState roleState = new RoleService.RoleState();
        roleState.documentSelfLink = roleLink;
        roleState.userGroupLink = userGroupLink;
        roleState.resourceGroupLink = resourceGroupLink;
        roleState.verbs = new HashSet<>(Arrays.asList(verbs));
        roleState.policy = RoleService.Policy.ALLOW;

        return Operation.createPost(this.host, ServiceUriPaths.CORE_AUTHZ_ROLES)
                .addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(this.host.getUri())
                .setBody(roleState)
                .setCompletion((op, ex) -> {
                    // Only logs the outcome, as a warning here and as an error in the other two
                    // builders; nothing is rethrown from this handler.
                    if (ex != null) {
                        logger.warn("Failed to create role: {}. {}", op.getUri(), ex.getMessage(), ex);
                    } else {
                        logger.info("Role created: {}", op.getUri());
                    }
                });
    }

    /**
     * Builds, without sending, a POST that creates a resource group whose members are the
     * documents matched by the given query.
     */
    protected Operation createResourceGroupOperation(String resourceGroupLink, QueryTask.Query resourceGroupQuery) {
        ResourceGroupService.ResourceGroupState resourceGroupState = new ResourceGroupService.ResourceGroupState();
        resourceGroupState.documentSelfLink = resourceGroupLink;
        resourceGroupState.query = resourceGroupQuery;

        return Operation.createPost(this.host, ServiceUriPaths.CORE_AUTHZ_RESOURCE_GROUPS)
                .addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(this.host.getUri())
                .setBody(resourceGroupState)
                .setCompletion((op, ex) -> {
                    if (ex != null) {
                        logger.error("Failed to create resource group: {}. {}", op.getUri(), ex.getMessage(), ex);
                    } else {
                        logger.info("Resource group created: {}", op.getUri());
                    }
                });
    }

    /**
     * Builds, without sending, a POST for a user group whose membership is defined by a query
     * rather than a member list.
     */
    protected Operation createUserGroupOperation(String userGroupLink) {
        UserGroupService.UserGroupState userGroupState = new UserGroupService.UserGroupState();
        userGroupState.documentSelfLink = userGroupLink;

        // The query matches users whose userGroupLinks collection contains this group's own self
        // link, exactly as a string; e.g. a group created with link "x-admin-users" contains only
        // users whose links, set in createUser, hold that same string.
        userGroupState.query = new QueryTask.Query();
        userGroupState.query.setTermPropertyName(QueryTask.QuerySpecification.buildCollectionItemName("userGroupLinks"));
        userGroupState.query.setTermMatchType(QueryTask.QueryTerm.MatchType.TERM);
        userGroupState.query.setTermMatchValue(userGroupState.documentSelfLink);

        return Operation.createPost(AuthUtils.buildAuthProviderHostUri(this.host, ServiceUriPaths.CORE_AUTHZ_USER_GROUPS))
                .addRequestHeader(Operation.REPLICATION_QUORUM_HEADER, Operation.REPLICATION_QUORUM_HEADER_VALUE_ALL)
                .setExpiration(Utils.fromNowMicrosUtc(TimeUnit.SECONDS.toMicros(this.operationTimeoutSecs)))
                .setReferer(this.host.getUri())
                .setBody(userGroupState)
                .setCompletion((op, ex) -> {
                    if (ex != null) {
                        logger.error("Failed to create user group: {}. {}", op.getUri(), ex.getMessage(), ex);
                    } else {
                        logger.info("User group created: {}", op.getUri());
                    }
                });
    }
}
