/*
 * Handles the user part of the RBAC API: listing, creating, updating and deleting users, and
 * managing each user's capabilities, groups (roles) and data sets. Most public methods follow the
 * same path: check the request object, turn ids into RBAC objects through RBACCommons, load the
 * target user through getRbacUser, then call mutators on the RBACUser. Failures become
 * ApiProvidersException with an HTTP code: 404 for an unknown user, 400/403/409 for bad input,
 * disabled providers or conflicts, and 500 with one fixed text for storage or RBAC errors.
 * Creating a user branches on the authentication type: local, VIDM, Active Directory or VIDB.
 * Directory users are first checked against the configured provider. The class keeps no
 * per-request state, so one shared instance serves every call.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.validator.VIDBUserGroupValidator;
import com.vmware.loginsight.aaa.vidm.VIDMValidator;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.rbac.RBACCommonError;
import com.vmware.loginsight.api.errors.rbac.UserGroupsError;
import com.vmware.loginsight.api.errors.rbac.UsersError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.authservice.AuthNotificationSender;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.DuplicateUserException;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class RBACUsersProvider {
    /**
     * Static and shared by all callers; methods log the RBACException cause here before replacing
     * it with the generic 500 message.
     */
    private static final Logger logger = CustomLogger.getLogger(RBACUsersProvider.class);
    /**
     * Shared audit sink; deleteUser is the only method that writes to it.
     */
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * The single client-facing text for every 500 raised here, so callers never receive storage or
     * RBAC exception details.
     */
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    /**
     * Set lazily by getInstance on its first call and reused after that.
     */
    private static RBACUsersProvider instance = null;

    public static RBACUsersProvider getInstance() {
        if (instance == null) {
            instance = new RBACUsersProvider();
        }
        return instance;
    }

    // Method returns all RBAC users.
    // userType parameter defines whether all users or only
    // users that have content creator capabilities (CONTENT_CREATOR) are returned.
    // showDetails parameter indicates whether the response should contain additional user elements.
    public List<RBACResponse.UserResponse.SerializedUser> getUsers(String userType, boolean showDetails) throws ApiProvidersException {
        try {
            // Builds a new DAO from the current directory providers on each call, so each listing
            // uses the provider set as it is now.
            List<RBACUser> allUsers = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getAllUsers();
            List<RBACResponse.UserResponse.SerializedUser> users = new ArrayList<>(allUsers.size());
            // The content-creator capability set; a user passes the filter if any of its
            // capabilities is in this set.
            Set<Capability> capability = Capability.getContentCreatorCapabilities();
            // The match ignores case and uses Locale.ROOT, so "content_creator" and
            // "CONTENT_CREATOR" both turn the filter on; any other value returns every user.
            boolean isContentCreator = userType.toUpperCase(Locale.ROOT).equals("CONTENT_CREATOR") ? true : false;

            for (RBACUser user : allUsers) {
                if (isContentCreator) {
                    Set<Capability> userCap = user.getCapabilities();
                    // Any overlap is enough. A user whose capabilities are {A, B} passes when B is
                    // a content-creator capability, even though A is not.
                    if (userCap.stream().anyMatch(capability::contains)) {
                        users.add(new RBACResponse.UserResponse.SerializedUser(user, showDetails));
                    }
                } else {
                    users.add(new RBACResponse.UserResponse.SerializedUser(user, showDetails));
                }
            }

            return users;
        } catch (CassandraException | RBACException ex) {
            // Both storage and RBAC failures give the same generic 500, and the cause is not
            // logged here.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method returns information for the specified RBAC user by user id.
    // showDetails parameter indicates whether the response should contain additional user elements.
    public RBACResponse.UserResponse.SerializedUser getUser(UUID aUser, boolean showDetails) throws ApiProvidersException {
        // getRbacUser raises 404 for an unknown id, so the serializer is only ever given a user
        // that was found.
        RBACUser user = getRbacUser(aUser);

        return new RBACResponse.UserResponse.SerializedUser(user, showDetails);
    }

    public RBACResponse.UserResponse.SerializedUser createUser(RBACRequest.UpsertUserRequest aUser) throws ApiProvidersException {
        String type = aUser.getType();
        // A missing type, or "default" in any case, means a local account. For example, type
        // "VIDM" makes local false and skips the password handling below.
        boolean local = type == null || AuthenticationMethod.DEFAULT.name().equalsIgnoreCase(type);
        boolean requirePassword = false;
        boolean requireEmail = false;
        // Read once and used both for the generated password and for the new local user's initial
        // status.
        boolean isDoDPasswordPolicyEnabled = RBACCommons.getAuthenticationConfig().getDodPasswordPolicyEnabled();
        String password = null;
        if (local) {
            // Should be valid password
            if (aUser.getPassword() == null) {
                // should be auto generated password - reset password logic is used
                password = SecurityUtil.generateRandomPassword(isDoDPasswordPolicyEnabled);
                requireEmail = true;
            } else {
                // validate
                requirePassword = true;
                password = aUser.getPassword();
            }

        }

        // The flags depend on the case. A local user with a password gives (true, true, false,
        // false, dod). A local user without one gives (true, false, true, false, dod). A directory
        // user gives (true, false, false, true, dod).
        aUser.validateUpsertUserRequest(true, requirePassword, requireEmail, !local, isDoDPasswordPolicyEnabled);

        try {
            // Role ids are resolved and checked before any user record is created, so invalid ids
            // fail the request without leaving a partly created user behind.
            Set<RBACGroup> groups = RBACCommons.getValidGroups(aUser.getRoleIds());
            RBACCommons.validateGroupIds(aUser.getRoleIds(), groups);

            RBACUserDAO userDAO = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders());

            RBACUser user;
            // The type is matched without regard to case against the enum names; VIDM,
            // ACTIVE_DIRECTORY and VIDB each have their own branch, and every other value takes
            // the local branch.
            if (AuthenticationMethod.VIDM.name().equalsIgnoreCase(type)) {
                VIDMAuthenticationConfig vidmConfig = RBACCommons.getAuthenticationConfig().getVIDMAuthConfig();

                if (!vidmConfig.isEnabled()) {
                    // A disabled VIDM configuration is reported as 403 before any attempt to
                    // contact the provider.
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                            ErrorCode.AUTH_PROVIDER_ERROR, null, UserGroupsError.VIDM_NOT_CONFIGURED,
                            UserGroupsError.errorsMap);
                }

                try {
                    VIDMValidator validator = new VIDMValidator(vidmConfig);
                    // VIDM takes (username, domain); the AD validator below takes (domain,
                    // username), so the argument order differs between providers.
                    User vidmUser = validator.validateUser(aUser.getUsername(), aUser.getDomain());
                    // The email from the request wins when it is non-empty; otherwise the address
                    // held in the directory is used.
                    String email = StringUtils.empty(aUser.getEmail()) ? vidmUser.getEmail() : aUser.getEmail();

                    // Name, domain and UPN come from the validated directory record, not from the
                    // request.
                    user = userDAO.createVidmUser(vidmUser.getUserName(), vidmUser.getDomain(), vidmUser.getUpn(), email);
                } catch (ResourceException | ValidationException ex) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorCode.RBAC_USERS_ERROR,
                            null, UsersError.INVALID_VIDM_USER, UsersError.errorsMap);
                    // Reached only if the helper returns; it completes the method's return path.
                    return null;
                }
            } else if (AuthenticationMethod.ACTIVE_DIRECTORY.name().equalsIgnoreCase(type)) {
                ADAuthenticationConfig adConfig = RBACCommons.getAuthenticationConfig().getADAuthConfig();

                if (!adConfig.isEnabled()) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                            ErrorCode.AUTH_PROVIDER_ERROR, null, UserGroupsError.AD_NOT_CONFIGURED,
                            UserGroupsError.errorsMap);
                }

                try {
                    ActiveDirectoryValidator validator = new ActiveDirectoryValidator(adConfig);
                    User adUser = validator.validateUser(aUser.getDomain(), aUser.getUsername());
                    String email = StringUtils.empty(aUser.getEmail()) ? adUser.getEmail() : aUser.getEmail();

                    // Unlike the VIDM branch, the stored username is the one from the request,
                    // while domain and UPN come from the AD lookup.
                    user = userDAO.createAdUser(aUser.getUsername(), adUser.getDomain(), adUser.getUpn(), email);
                } catch (AuthenticationException ex) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorCode.RBAC_USERS_ERROR,
                            null, UsersError.INVALID_AD_USER, UsersError.errorsMap);
                    return null;
                }
            } else if (AuthenticationMethod.VIDB.name().equalsIgnoreCase(type)) {
                VIDBAuthenticationConfig vidbConfig = RBACCommons.getAuthenticationConfig().getVIDBAuthConfig();

                if (!vidbConfig.isEnabled()) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN,
                            ErrorCode.AUTH_PROVIDER_ERROR, null, UserGroupsError.VIDB_NOT_CONFIGURED,
                            UserGroupsError.errorsMap);
                }

                try {
                    VIDBUserGroupValidator validator = new VIDBUserGroupValidator(vidbConfig);
                    User vidbUser = validator.validateUser(aUser.getUsername(), aUser.getDomain());
                    String email = StringUtils.empty(aUser.getEmail()) ? vidbUser.getEmail() : aUser.getEmail();

                    // The DAO takes the arguments in the order (name, email, domain), which
                    // differs from the VIDM and AD create calls.
                    user = userDAO.createVidbUser(vidbUser.getUserName(), email, vidbUser.getDomain());
                } catch (VIDBCustomException e) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorCode.RBAC_USERS_ERROR,
                            null, UsersError.INVALID_VIDB_USER, UsersError.errorsMap);
                    return null;
                }
            } else {
                // Under the DoD policy a new local user starts in PENDING_PASSWORD_CHANGE, so the
                // first login must set a new password; otherwise the user is ACTIVE at once.
                user = userDAO.createLocalUser(aUser.getUsername(), groups, aUser.getEmail(), password, isDoDPasswordPolicyEnabled ? UserAuthStatus.PENDING_PASSWORD_CHANGE : UserAuthStatus.ACTIVE);
                if (aUser.getPassword() == null) {
                    // automatically generated password should be reset
                    String token = user.resetPassword();
                    APIConfigManager configManager = APIConfigManager.getInstance();
                    AuthNotificationSender.sendCompleteRegistrationMessage(User.fromRBACUser(user), token, configManager.getLogUiConfig(),
                            configManager.getLoadBalancerConfig(), configManager.getSmtpConfig());
                }
            }

            // Runs for every user type, so directory users also get the requested roles after
            // creation; a null roleIds list skips it.
            if (aUser.getRoleIds() != null) {
                user.addGroups(groups);
            }

            // Dashboard creation errors are only logged. The user already exists at this point, so
            // the request still succeeds without a default dashboard.
            try {
                // create default dashboard for user.
                DashboardGroupDAO dashboardGroupDAO = new DashboardGroupDAO();
                dashboardGroupDAO.saveDashboardGroup(ContentPackUtil.defaultDashboardGroup(User.fromRBACUser(user)));
            } catch (Exception ex) {
                logger.error("Cannot create user dashboard for new created user " + user);
            }
            return new RBACResponse.UserResponse.SerializedUser(user);
        } catch (DuplicateUserException ex) {
            // An existing user with the same identity gives 409. The catch covers every branch,
            // local and directory alike.
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorCode.RBAC_USERS_ERROR,
                    null, UsersError.USER_ALREADY_EXISTS, UsersError.errorsMap);
            return null;
        } catch (RBACException | CassandraException | MissingConfigurationException ex) {
            // Storage, RBAC and missing-configuration errors all become the same generic 500.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public void updatePassword(UUID aUser, RBACRequest.UpdatePasswordRequest updatePasswordRequest) throws ApiProvidersException {
        if (updatePasswordRequest == null) {
            // A missing body is answered with the generic 500, not a 400.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        boolean dodPasswordPolicyEnabled = RBACCommons.getAuthenticationConfig().getDodPasswordPolicyEnabled();
        // The password is checked against the DoD rules before the user is loaded, so a weak
        // password fails even for an unknown user id.
        updatePasswordRequest.validateUpdateDataSetsRequest(dodPasswordPolicyEnabled);
        try {
            RBACUser user = getRbacUser(aUser);
            // A non-empty password takes precedence over unlock; a request with both only changes
            // the password, and one with neither changes nothing.
            if (StringUtils.notEmpty(updatePasswordRequest.getPassword())) {
                user.setPassword(updatePasswordRequest.getPassword(), dodPasswordPolicyEnabled);
            } else if (updatePasswordRequest.isUnlock()) {
                // Unlocking sets the status directly to ACTIVE, whatever status the user had
                // before.
                user.setAuthStatus(UserAuthStatus.ACTIVE);
            }
        } catch (RBACException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public RBACResponse.UserResponse.SerializedUser updateUser(UUID aUser, RBACRequest.UpsertUserRequest aUserRequest, RBACUser requester) throws ApiProvidersException {
        boolean isDoDPasswordPolicyEnabled = RBACCommons.getAuthenticationConfig().getDodPasswordPolicyEnabled();
        // All four requirement flags are false: on update, every field is optional and only the
        // fields present are applied.
        aUserRequest.validateUpsertUserRequest(false, false, false, false, isDoDPasswordPolicyEnabled);

        // Groups are resolved before the user is loaded, so bad role ids give an error even when
        // the user id is unknown.
        Set<RBACGroup> groups = RBACCommons.getValidGroups(aUserRequest.getRoleIds());
        RBACCommons.validateGroupIds(aUserRequest.getRoleIds(), groups);
        try {
            RBACUser user = getRbacUser(aUser);
            // An empty or missing email leaves the stored one as it is; an email can be set on
            // every user type.
            if (StringUtils.notEmpty(aUserRequest.getEmail())) {
                user.setEmail(aUserRequest.getEmail());
            }

            AuthenticationMethod type = user.getType();
            // A null type counts as local here and takes the else branch, the same as DEFAULT.
            if (type != null && type != AuthenticationMethod.DEFAULT) {
                // This is a third-party user, cannot change roles or update password.
                if (aUserRequest.hasRoles() || StringUtils.notEmpty(aUserRequest.getPassword())) {
                    // VIDM users get the VIDM-specific message; every other non-local type gets
                    // the AD message.
                    UsersError error = type == AuthenticationMethod.VIDM ?
                            UsersError.CANNOT_MAKE_SUCH_MODIFICATION_ON_VIDM_USER :
                            UsersError.CANNOT_MAKE_SUCH_MODIFICATION_ON_AD_USER;

                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorCode.RBAC_USERS_ERROR,
                            null, error, UsersError.errorsMap);
                }
            } else {
                // Local users' roles are replaced, not merged, and a null roleIds list leaves them
                // as they are.
                if (aUserRequest.getRoleIds() != null) {
                    user.setGroups(groups);
                }

                if (StringUtils.notEmpty(aUserRequest.getPassword())) {
                    user.setPassword(aUserRequest.getPassword(), isDoDPasswordPolicyEnabled);
                }
            }

            // Serialized without the showDetails flag, the same as in createUser.
            return new RBACResponse.UserResponse.SerializedUser(user);
        } catch (RBACException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public void deleteUser(UUID aUser, RBACUser requestor) throws ApiProvidersException {
        try {
            // The id check comes before the lookup, so a requester deleting itself gets 403 even
            // before the user record is read.
            if (requestor.getId().equals(aUser)) {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, ErrorCode.RBAC_USERS_ERROR,
                        null, UsersError.CANNOT_SELF_REMOVE, UsersError.errorsMap);
            }
            RBACUser user = getRbacUser(aUser);
            // The username is read before delete() is called; the audit entry is only written
            // after the delete has succeeded.
            String auditMessage = "User deleted: " + user.getUserName();
            user.delete();
            auditLogger.logAudit(auditMessage, requestor);
        } catch (RBACException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public RBACResponse.CapabilityResponse getCapabilities(UUID aUser) throws ApiProvidersException {
        // The lookup is outside the try, so an unknown user gives its 404 directly and not through
        // the RBACException handling.
        RBACUser user = getRbacUser(aUser);

        try {
            return RBACResponse.CapabilityResponse.listCapabilities(user);
        } catch (RBACException ex) {
            // Gives AD users whose directory authentication failed a 409; all other RBAC failures
            // continue to the logged generic 500.
            throwIfInvalidUser(user, ex);

            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method checks whether specified user has the specified capability.
    public RBACResponse.CapabilityResponse checkCapability(UUID aUser, String aCapability) throws ApiProvidersException {
        final RBACUser user = getRbacUser(aUser);

        // An unknown capability id yields null, which becomes a 400 before the capability check
        // runs.
        Capability capability = Capability.fromId(aCapability);

        if (capability == null) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorCode.RBAC_COMMON_ERROR,
                    null, RBACCommonError.WRONG_CAPABILITY_ID_SPECIFIED, RBACCommonError.errorsMap);
        }

        try {
            return RBACResponse.CapabilityResponse.checkCapability(user, capability);
        } catch (RBACException ex) {
            throwIfInvalidUser(user, ex);

            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to add and/or remove capabilities.
    public void updateCapabilities(UUID aUser, RBACRequest.UpdateCapabilitiesRequest caps) throws ApiProvidersException {
        // Request shape is checked first, then each id list is resolved and checked against what
        // was found, and only then is the user loaded.
        caps.validateUpdateCapabilitiesRequest();

        Set<Capability> capabilitiesToAdd = RBACCommons.getValidCapabilities(caps.getCapabilitiesToAdd());
        RBACCommons.validateCapabilityIds(caps.getCapabilitiesToAdd(), capabilitiesToAdd);
        Set<Capability> capabilitiesToRemove = RBACCommons.getValidCapabilities(caps.getCapabilitiesToRemove());
        RBACCommons.validateCapabilityIds(caps.getCapabilitiesToRemove(), capabilitiesToRemove);

        RBACUser user = getRbacUser(aUser);
        try {
            // Adds happen before removes, so a capability listed in both is added and then removed
            // in the same call.
            if (caps.hasCapabilitiesToAdd()) {
                user.addCapabilities(capabilitiesToAdd);
            }
            if (caps.hasCapabilitiesToRemove()) {
                user.removeCapabilities(capabilitiesToRemove);
            }
        } catch (RBACException ex) {
            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to REPLACE user's capabilities.
    // Existing capabilities not listed in the body are removed.
    public void setCapabilities(UUID aUser, RBACRequest.SetCapabilitiesRequest capabilities) throws ApiProvidersException {
        // Here the user is loaded before the capability ids are checked, so an unknown user gives
        // 404 even when the ids are also invalid.
        capabilities.validateSetCapabilitiesRequest();

        RBACUser user = getRbacUser(aUser);
        Set<Capability> caps = RBACCommons.getValidCapabilities(capabilities.getCapabilities());
        RBACCommons.validateCapabilityIds(capabilities.getCapabilities(), caps);

        try {
            // Replaces the whole capability set: existing capabilities that are not in caps are
            // removed.
            user.setCapabilities(caps);
        } catch (RBACException ex) {
            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method returns all meta-groups assigned to specified user.
    public RBACResponse.RoleResponse getGroups(UUID aUser) throws ApiProvidersException {
        RBACUser user = getRbacUser(aUser);

        try {
            Set<RBACGroup> groups = user.getGroups();
            // Non-local users, including those with a null type, also get their user-specific
            // groups as a second list; DEFAULT users get only their assigned groups.
            if (user.getType() != AuthenticationMethod.DEFAULT) {
                return new RBACResponse.RoleResponse(
                        RBACResponse.RoleResponse.SerializedRole.serialize(groups),
                        RBACResponse.RoleResponse.SerializedRole.serialize(user.getUserSpecificGroups()));
            } else {
                return new RBACResponse.RoleResponse(
                        RBACResponse.RoleResponse.SerializedRole.serialize(groups));
            }
        } catch (RBACException ex) {
            throwIfInvalidUser(user, ex);

            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to add and/or remove meta-groups to/from user.
    public void updateGroups(UUID aUser, RBACRequest.UpdateGroupMembershipRequest caps) throws ApiProvidersException {
        caps.validateUpdateGroupMembershipRequest();

        RBACUser user = getRbacUser(aUser);

        // Unlike updateCapabilities, the user is loaded before the ids are checked, so an unknown
        // user wins over bad group ids.
        Set<RBACGroup> toAdd = RBACCommons.getValidGroups(caps.getGroupsToAdd());
        RBACCommons.validateGroupIds(caps.getGroupsToAdd(), toAdd);
        Set<RBACGroup> toRemove = RBACCommons.getValidGroups(caps.getGroupsToRemove());
        RBACCommons.validateGroupIds(caps.getGroupsToRemove(), toRemove);

        try {
            // Adds happen before removes, so a group listed in both is added and then removed.
            if (caps.hasGroupsToAdd()) {
                user.addGroups(toAdd);
            }
            if (caps.hasGroupsToRemove()) {
                user.removeGroups(toRemove);
            }
        } catch (RBACException ex) {
            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to REPLACE user's meta-groups.
    // Existing meta-groups not listed in the body are removed.
    public void setGroups(UUID aUser, RBACRequest.SetGroupMembershipRequest rbacGroupRequest) throws ApiProvidersException {
        rbacGroupRequest.validateSetGroupMembershipRequest();

        RBACUser user = getRbacUser(aUser);
        try {
            // Resolution happens inside the try, so RBACExceptions raised during resolution also
            // go through the AD-user check before the generic 500.
            Set<RBACGroup> groupIds = RBACCommons.getValidGroups(rbacGroupRequest.getRoleIds());
            RBACCommons.validateGroupIds(rbacGroupRequest.getRoleIds(), groupIds);

            // Replaces the user's group set with exactly the groups that were resolved.
            user.setGroups(groupIds);
        } catch (RBACException ex) {
            throwIfInvalidUser(user, ex);

            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method returns data-sets of specified user.
    public RBACResponse.DataSetResponse getDataSets(UUID aUser) throws ApiProvidersException {
        RBACUser user = getRbacUser(aUser);

        try {
            // Errors are handled as in getCapabilities: 409 for an AD user whose authentication
            // failed, otherwise a logged 500.
            return RBACResponse.DataSetResponse.listDataSets(user);
        } catch (RBACException ex) {
            throwIfInvalidUser(user, ex);

            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to add and/or remove data-sets to/from user.
    public void updateDataSets(UUID aUser, RBACRequest.UpdateDataSetsRequest dataSet) throws ApiProvidersException {
        dataSet.validateUpdateDataSetsRequest();

        RBACUser user = getRbacUser(aUser);
        Set<RBACDataSet> add = RBACCommons.getValidDataSets(dataSet.getDataSetsToAdd());
        RBACCommons.validateDataSetIds(dataSet.getDataSetsToAdd(), add);
        Set<RBACDataSet> remove = RBACCommons.getValidDataSets(dataSet.getDataSetsToRemove());
        RBACCommons.validateDataSetIds(dataSet.getDataSetsToRemove(), remove);

        try {
            if (dataSet.hasDataSetsToAdd()) {
                // The data sets are copied into new HashSets so the user receives its own set
                // instead of the one returned by RBACCommons.
                user.addDataSets(new HashSet<>(add));
            }
            if (dataSet.hasDataSetsToRemove()) {
                user.removeDataSets(new HashSet<>(remove));
            }
        } catch (RBACException ex) {
            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    // Method is used to REPLACE user's data-sets.
    // Existing data-sets not listed in the body are removed.
    public void setDataSets(UUID aUser, RBACRequest.SetDataSetsRequest dataSetsRequest) throws ApiProvidersException {
        dataSetsRequest.validateSetDataSetsRequest();

        RBACUser user = getRbacUser(aUser);
        Set<RBACDataSet> dataSets = RBACCommons.getValidDataSets(dataSetsRequest.getDataSets());
        RBACCommons.validateDataSetIds(dataSetsRequest.getDataSets(), dataSets);

        try {
            // Replaces every data set of the user with the given set, using a fresh copy.
            user.setDataSets(new HashSet<>(dataSets));
        } catch (RBACException ex) {
            logger.error("Unable to perform request.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Shared lookup for every per-user method. Each call builds a new DAO and reports a missing
     * user as 404 with USER_DOES_NOT_EXIST.
     */
    private RBACUser getRbacUser(UUID aUser) throws ApiProvidersException {
        try {
            RBACUser user = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUser(aUser);

            if (user == null) {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorCode.RBAC_USERS_ERROR,
                        null, UsersError.USER_DOES_NOT_EXIST, UsersError.errorsMap);
            }

            return user;
        } catch (CassandraException ex) {
            // Storage failures during the lookup are logged with their cause and answered with the
            // generic 500.
            logger.error("Unable to perform connection test.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Raises 409 only when the user is an Active Directory user and the exception's direct cause
     * is an AuthenticationException. Otherwise it returns normally, so the caller goes on to its
     * own logging and 500.
     */
    private void throwIfInvalidUser(RBACUser user, Exception ex) throws ApiProvidersException {
        if (user.getType() == AuthenticationMethod.ACTIVE_DIRECTORY
                && ex.getCause() instanceof AuthenticationException) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorCode.RBAC_USERS_ERROR,
                    null, UsersError.INVALID_AD_USER, UsersError.errorsMap);
        }
    }
}
