/*
 * Serves the REST operations for role-based access control on directory user groups (AD, VIDM and
 * VIDB): listing, fetching, adding, deleting and updating groups and their role assignments. Every
 * operation first resolves a per-type DAO through getAuthProviderDAO, which refuses a disabled
 * provider with UNPROCESSABLE_ENTITY, then reads or changes the group through
 * AuthProviderUserGroup. Lower-level failures become ApiProvidersException with an HTTP status:
 * Cassandra and RBAC errors become INTERNAL_ERROR with a generic message, missing groups
 * NOT_FOUND, duplicates CONFLICT. Adding a group can first check it against the live directory,
 * which may replace the requested name with the directory's own. Shared state is the lazily
 * created singleton plus the authentication config, which is fetched from RBACCommons on each
 * call.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.validator.VIDBUserGroupValidator;
import com.vmware.loginsight.aaa.vidm.VIDMValidator;
import com.vmware.loginsight.aaa.vidm.exception.GroupNotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.api.errors.rbac.UserGroupsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class UserGroupsProvider {

    /**
     * Single shared instance, set on the first getInstance call.
     */
    private static UserGroupsProvider instance = null;

    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static UserGroupsProvider getInstance() {
        if (instance == null) {
            instance = new UserGroupsProvider();
        }
        return instance;
    }

    /**
     * Fixed text for every INTERNAL_ERROR raised here; the underlying exception's details are not
     * passed into the response.
     */
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

    private static final Logger logger = CustomLogger.getLogger(UserGroupsProvider.class);

    /**
     * Concatenates the groups of every directory type, in the order
     * DirectoryType.directoryTypeNames() yields them. A disabled provider contributes an empty
     * list through getUserGroups, but any other failure for one type aborts the whole listing.
     */
    public List<RBACResponse.UserGroupResponse.SerializedUserGroup> getAllUserGroups() throws ApiProvidersException {
        List<RBACResponse.UserGroupResponse.SerializedUserGroup> allUserGroupsResponse = new ArrayList<>();
        for (String directoryType : DirectoryType.directoryTypeNames()) {
            allUserGroupsResponse.addAll(getUserGroups(directoryType));
        }
        return allUserGroupsResponse;
    }

    public List<RBACResponse.UserGroupResponse.SerializedUserGroup> getUserGroups(String provider)
            throws ApiProvidersException {
        // The provider name is checked first, so an unknown name fails before any DAO or database
        // access.
        RBACRequest.validateProviderType(provider);

        try {
            // getAuthProviderDAO raises UNPROCESSABLE_ENTITY for a disabled provider, which the
            // first catch below turns into an empty list.
            RBACADGroupDAO dao = getAuthProviderDAO(DirectoryType.fromName(provider));
            List<AuthProviderUserGroup> authProviderUserGroups = dao.getLocalGroups(DirectoryType.fromName(provider));
            return RBACResponse.UserGroupResponse.SerializedUserGroup.serialize(authProviderUserGroups);
        } catch (ApiProvidersException e) {
            // An unconfigured auth provider yields no groups rather than an error
            if (e.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY) {
                logger.warn("Auth provider isn't configured, returning empty list of user groups");
                return new ArrayList<>();
            }
            throw e;
        } catch (CassandraException ex) {
            // Database read failures are reported only as the generic 500 message.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Fetches one group by type, domain and name. A disabled provider surfaces from the lookup as
     * UNPROCESSABLE_ENTITY and is reported as NOT_FOUND instead, so callers see the same status as
     * for a group that does not exist.
     */
    public RBACResponse.UserGroupResponse.SerializedUserGroup getSpecificUserGroup(String type, String domain,
            String name) throws ApiProvidersException {
        RBACRequest.validateProviderType(type);
        try {
            AuthProviderUserGroup authProviderUserGroup = getSpecificAuthProviderUserGroup(type, domain, name);
            return new RBACResponse.UserGroupResponse.SerializedUserGroup(authProviderUserGroup);
        } catch (ApiProvidersException ex) {
            if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY) {
                // The message is chosen by comparing the type case-insensitively with AD; any
                // other type, VIDB included, gets the VIDM not-found message, e.g. "vidb" yields
                // VIDM_GROUP_DOES_NOT_EXIST.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        type
                                .equalsIgnoreCase(
                                        DirectoryType.AD.name())
                                                ? UserGroupsError.errorsMap
                                                        .get(UserGroupsError.ADGROUP_DOES_NOT_EXIST)
                                                : UserGroupsError.errorsMap
                                                        .get(UserGroupsError.VIDM_GROUP_DOES_NOT_EXIST));
            } else {
                // NOT_FOUND for a missing group and BAD_REQUEST for bad fields pass through
                // unchanged.
                throw ex;
            }
        }
    }

    /**
     * Adds a user group after checking it doesn't exist yet and validating it and its roles.
     */
    public RBACResponse.UserGroupResponse.SerializedUserGroup addUserGroup(
            RBACRequest.UpsertDirectoryGroupRequest request)
            throws ApiProvidersException {
        // Request-level checks run before any directory or database access.
        request.validateAddDirectoryGroupsRequest();

        try {
            DirectoryType directoryType = DirectoryType.fromName(request.getProvider());
            RBACADGroupDAO rbacUserGroupDAO = getAuthProviderDAO(directoryType);
            // Check if group already exists
            AuthProviderUserGroup existingGroup = rbacUserGroupDAO
                    .getGroup(directoryType, request.getDomain(),
                            request.getName());

            // The error code follows the stored group's own type, not the request's; any type
            // other than AD or VIDM is reported as a VIDB conflict.
            if (existingGroup != null) {
                ErrorBody.ErrorCode errCode = null;
                UserGroupsError innerErrCode = null;
                if (existingGroup.getType() == com.vmware.loginsight.commons.enums.DirectoryType.AD) {
                    errCode = ErrorBody.ErrorCode.RBAC_ADGROUPS_ERROR;
                    innerErrCode = UserGroupsError.ADGROUP_ALREADY_EXISTS;
                } else if (existingGroup.getType() == com.vmware.loginsight.commons.enums.DirectoryType.VIDM) {
                    errCode = ErrorBody.ErrorCode.RBAC_VIDM_GROUPS_ERROR;
                    innerErrCode = UserGroupsError.VIDM_GROUP_ALREADY_EXISTS;
                } else {
                    errCode = ErrorBody.ErrorCode.RBAC_VIDB_GROUPS_ERROR;
                    innerErrCode = UserGroupsError.VIDB_GROUP_ALREADY_EXISTS;
                }
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, errCode,
                        "Specified user group already exists", innerErrCode,
                        UserGroupsError.errorsMap);

            }
            // Built before validation because the directory check may overwrite this object's name
            // with the directory's spelling, and convertGroup below must see that name.
            Group group = new Group(directoryType, request.getDomain(), request.getName(),
                    null);
            // With skipValidation set, the directory is never contacted, so a group unknown to the
            // directory can still be added.
            if (!request.isSkipValidation()) {
                this.validateAuthProviderUserGroupAuthentication(group);
            }

            // Role ids are resolved and checked before convertGroup, so a request with an unknown
            // role id fails before the group is converted.
            Set<RBACGroup> validGroups = RBACCommons.getValidGroups(request.getRoleIds());
            RBACCommons.validateGroupIds(request.getRoleIds(), validGroups);
            AuthProviderUserGroup rbacAuthProviderUserGroup = rbacUserGroupDAO.convertGroup(group);
            // Roles are attached only when the request lists role ids; with null, the converted
            // group gets no roles added here.
            if (request.getRoleIds() != null) {

                rbacAuthProviderUserGroup.addGroups(validGroups);
            }

            return new RBACResponse.UserGroupResponse.SerializedUserGroup(rbacAuthProviderUserGroup);
        } catch (ApiProvidersException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Looks the group up and deletes it; a disabled provider is reported as NOT_FOUND with the AD
     * or VIDM message, as in getSpecificUserGroup.
     */
    public void deleteUserGroup(String type, String domain, String name) throws ApiProvidersException {
        RBACRequest.validateProviderType(type);

        try {
            AuthProviderUserGroup authProviderUserGroup = getSpecificAuthProviderUserGroup(type, domain, name);
            authProviderUserGroup.delete();
        } catch (ApiProvidersException ex) {
            if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        type
                                .equalsIgnoreCase(
                                        DirectoryType.AD.name())
                                                ? UserGroupsError.errorsMap
                                                        .get(UserGroupsError.ADGROUP_DOES_NOT_EXIST)
                                                : UserGroupsError.errorsMap
                                                        .get(UserGroupsError.VIDM_GROUP_DOES_NOT_EXIST));
            }
            throw ex;
        } catch (RBACException e) {
            // Failures inside delete() are reported only as the generic 500.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Replaces the role assignment of an existing group with the set resolved from the request's
     * role ids.
     */
    public RBACResponse.UserGroupResponse.SerializedUserGroup updateUserGroup(
            RBACRequest.UpsertDirectoryGroupRequest request) throws ApiProvidersException {
        request.validateUpdateDirectoryGroupsRequest();

        // Called outside the try, so a disabled provider surfaces here as UNPROCESSABLE_ENTITY,
        // unlike get and delete, which turn it into NOT_FOUND; a missing group is NOT_FOUND either
        // way.
        AuthProviderUserGroup authProviderUserGroup = getSpecificAuthProviderUserGroup(request.getProvider(),
                request.getDomain(), request.getName());

        try {
            Set<RBACGroup> validGroups = RBACCommons.getValidGroups(request.getRoleIds());
            RBACCommons.validateGroupIds(request.getRoleIds(), validGroups);
            // setGroups receives the set resolved from the request; an RBACException from
            // resolving or setting it becomes a 500.
            authProviderUserGroup.setGroups(validGroups);

            return new RBACResponse.UserGroupResponse.SerializedUserGroup(authProviderUserGroup);
        } catch (RBACException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Shared lookup for get, delete and update. A missing group is raised as NOT_FOUND with the AD
     * error code for type AD and the VIDM code for every other type, so only the disabled-provider
     * case from getAuthProviderDAO leaves as UNPROCESSABLE_ENTITY, which is the case the public
     * callers remap.
     */
    private AuthProviderUserGroup getSpecificAuthProviderUserGroup(String type, String domain, String name)
            throws ApiProvidersException {
        try {
            RBACADGroupDAO rbacUserGroupDAO = getAuthProviderDAO(DirectoryType.fromName(type));
            AuthProviderUserGroup directoryGroup = rbacUserGroupDAO.getGroup(DirectoryType.fromName(type),
                    domain, name);
            if (directoryGroup == null) {
                boolean isTypeAD = type.equalsIgnoreCase(DirectoryType.AD.name());
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        isTypeAD ? ErrorBody.ErrorCode.RBAC_ADGROUPS_ERROR
                                : ErrorBody.ErrorCode.RBAC_VIDM_GROUPS_ERROR,
                        null,
                        isTypeAD ? UserGroupsError.ADGROUP_DOES_NOT_EXIST
                                : UserGroupsError.VIDM_GROUP_DOES_NOT_EXIST,
                        UserGroupsError.errorsMap);
            }
            return directoryGroup;
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from type resolution or the DAO lookup is reported as a
            // field error with BAD_REQUEST.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, null,
                    "Some fields have incorrect values");
        } catch (CassandraException ex) {
            // Database failures during lookup become the generic 500.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Validates the group against its directory and updates the group name from it.
     */
    protected void validateAuthProviderUserGroupAuthentication(Group group) throws ApiProvidersException {
        // Types other than AD, VIDM and VIDB are left unchecked, and the group keeps the name it
        // was given.
        if (group.getDirectoryType() == com.vmware.loginsight.commons.enums.DirectoryType.AD) {
            validateAdGroupAuthentication(group);
        } else if (group.getDirectoryType() == com.vmware.loginsight.commons.enums.DirectoryType.VIDM) {
            validateVIDMGroupAuthentication(group);
        } else if (group.getDirectoryType() == com.vmware.loginsight.commons.enums.DirectoryType.VIDB) {
            validateVIDBGroupAuthentication(group);
        }
    }

    /**
     * Validates that the group exists in Active Directory and updates the group name from it.
     */
    protected void validateAdGroupAuthentication(Group group) throws ApiProvidersException {
        try {
            ActiveDirectoryValidator validator = new ActiveDirectoryValidator(
                    RBACCommons.getAuthenticationConfig().getADAuthConfig());
            // The validator's result supplies the name, so the caller's Group object is changed in
            // place and later steps use the directory's name.
            Group validated = validator.validateGroup(group);
            group.setName(validated.getName());
        } catch (AuthenticationException ex) {
            // Any AuthenticationException, whatever its cause, is reported as the group not
            // existing.
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.RBAC_ADGROUPS_ERROR, null,
                    UserGroupsError.ADGROUP_DOES_NOT_EXIST, UserGroupsError.errorsMap);
        }
    }

    /**
     * Checks the group against VIDM and copies the validated name onto the passed Group; a missing
     * group becomes NOT_FOUND, while validation or resource failures become INTERNAL_ERROR with
     * VIDM_RESOURCE_FAILURE.
     */
    protected void validateVIDMGroupAuthentication(Group group) throws ApiProvidersException {
        try {
            VIDMValidator validator = new VIDMValidator(
                    RBACCommons.getAuthenticationConfig().getVIDMAuthConfig());
            Group validated = validator.validateGroup(group);
            group.setName(validated.getName());
        } catch (GroupNotFoundException ex) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.RBAC_VIDM_GROUPS_ERROR, null,
                    UserGroupsError.VIDM_GROUP_DOES_NOT_EXIST, UserGroupsError.errorsMap);
        } catch (ValidationException | ResourceException e) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    ErrorBody.ErrorCode.RBAC_VIDM_GROUPS_ERROR, null,
                    UserGroupsError.VIDM_RESOURCE_FAILURE, UserGroupsError.errorsMap);
        }
    }

    /**
     * Checks the group against VIDB and copies the validated name onto the passed Group. A
     * rejected certificate is an INTERNAL_ERROR, while any VIDBCustomException is a BAD_REQUEST.
     */
    private void validateVIDBGroupAuthentication(Group group) throws ApiProvidersException {
        try {
            VIDBUserGroupValidator validator = new VIDBUserGroupValidator(
                    RBACCommons.getAuthenticationConfig().getVIDBAuthConfig());
            Group validated = validator.validateGroup(group);
            group.setName(validated.getName());
        } catch (CustomCertificateException e) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    ErrorBody.ErrorCode.RBAC_VIDB_GROUPS_ERROR, null,
                    UserGroupsError.VIDB_CERT_NOT_ACCEPTED,
                    UserGroupsError.errorsMap);
        } catch (VIDBCustomException e) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.RBAC_VIDB_GROUPS_ERROR, null,
                    UserGroupsError.VIDB_RESOURCE_FAILURE, UserGroupsError.errorsMap);
        }

    }

    /**
     * Builds a new DAO on every call, backed by the matching provider from DirectoryManager, after
     * checking that the provider is enabled in the current authentication config. A disabled
     * provider is raised as UNPROCESSABLE_ENTITY with AUTH_PROVIDER_ERROR, the status
     * getUserGroups treats as an empty result and get and delete turn into NOT_FOUND.
     */
    protected RBACADGroupDAO getAuthProviderDAO(DirectoryType type) throws ApiProvidersException {
        AuthenticationConfig authConfig = RBACCommons.getAuthenticationConfig();
        if (type == com.vmware.loginsight.commons.enums.DirectoryType.AD) {
            // AD checks the disabled case first and then builds the DAO, while VIDM and VIDB check
            // the enabled case first; both orders reject a disabled provider with the same status.
            if (!authConfig.getADAuthConfig().isEnabled()) {
                ApiProvidersHelper.raiseApiProvidersException(
                        ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY,
                        ErrorBody.ErrorCode.AUTH_PROVIDER_ERROR,
                        null, UserGroupsError.AD_NOT_CONFIGURED, UserGroupsError.errorsMap);
            }
            return new RBACADGroupDAO(DirectoryManager.getInstance().makeAdProvider());
        } else if (type == com.vmware.loginsight.commons.enums.DirectoryType.VIDM) {
            if (authConfig.getVIDMAuthConfig().isEnabled()) {
                return new RBACADGroupDAO(DirectoryManager.getInstance().makeVidmProvider());
            } else {
                ApiProvidersHelper.raiseApiProvidersException(
                        ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY,
                        ErrorBody.ErrorCode.AUTH_PROVIDER_ERROR,
                        null, UserGroupsError.VIDM_NOT_CONFIGURED,
                        UserGroupsError.errorsMap);
            }
        } else {
            // Every type other than AD and VIDM is treated as VIDB here.
            if (authConfig.getVIDBAuthConfig().isEnabled()) {
                return new RBACADGroupDAO(DirectoryManager.getInstance().makeVidbProvider());
            } else {
                ApiProvidersHelper.raiseApiProvidersException(
                        ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY,
                        ErrorBody.ErrorCode.AUTH_PROVIDER_ERROR,
                        null, UserGroupsError.VIDB_NOT_CONFIGURED,
                        UserGroupsError.errorsMap);
            }
        }
        return null;
    }
}
