/*
 * Creates, reads, updates and deletes cloud channel entries kept in a CloudChannelConfig, through
 * one lazily built shared instance. Each call loads the config with loadConfig, finds a channel by
 * name or ID, edits the channel list, and writes the config back with
 * ApiProvidersHelper.saveConfig. Adding a channel also creates or reuses an internal RBAC user
 * whose name is the API username prefix plus the channel ID, and deleting a channel removes that
 * user after the save. Results come back as message replies or response views, and add, update and
 * delete each write an audit entry naming the executor.
 */
package com.vmware.loginsight.api.providers.cloudChannel;

import com.vmware.loginsight.api.errors.cloudChannel.CloudChannelError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.config.CloudChannelConfig;
import com.vmware.loginsight.config.CloudChannelDTO;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

/**
 * This is a CRUD provider for the {@link CloudChannelConfig} class instances.
 * 
 */
public class CloudChannelsProvider {

    private static final Logger logger = CustomLogger.getLogger(CloudChannelsProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    /**
     * Null until the first getInstance call, then set once and returned from then on.
     */
    private static CloudChannelsProvider instance = null;

    /**
     * Deletes the wrapped RBAC user on close unless it was detached first.
     */
    private static class RBACUserCloseable implements AutoCloseable {

        /**
         * The user to delete on close; null after detach, which makes close do nothing.
         */
        private RBACUser rbacUser;

        RBACUserCloseable(RBACUser rbacUser) {
            this.rbacUser = rbacUser;
        }

        @Override
        public void close() {
            // Any Throwable from delete is logged and swallowed, so closing never throws.
            try {
                if (this.rbacUser != null) {
                    this.rbacUser.delete();
                }
            } catch (Throwable e) {
                logger.warn(String.format("Failed to delete RBAC user: '%s'.", this.rbacUser.getUserName()), e);
            }
        }

        /**
         * Called once the guarded work has succeeded, so the user survives close.
         */
        public void detach() {
            this.rbacUser = null;
        }

    }

    /**
     * @return {@link CloudChannelsProvider} instance
     */
    public static synchronized CloudChannelsProvider getInstance() {
        // The method is synchronized, so concurrent first calls still build only one instance.
        if (instance == null) {
            instance = new CloudChannelsProvider();
        }
        return instance;
    }

    /**
     * A method that adds a new cloud channel configuration
     * 
     * @param request {@link CloudChannelRequest}
     * @param executor - {@link RBACUser} object
     * @return {@link CloudChannelConfigResponse}
     * @throws ApiProvidersException
     */
    public CloudChannelConfigResponse add(CloudChannelRequest request, RBACUser executor) throws ApiProvidersException {
        // Validation runs first, so a bad request fails with BAD_REQUEST before the config is
        // loaded.
        validateRequest(request);
        CloudChannelConfig config = loadConfig();
        List<CloudChannelDTO> channelDtos = config.getChannelDTOs();
        // At most one channel may exist: with one already stored the size is 1, and any further
        // add fails with LIMIT_ERROR.
        if (channelDtos.size() >= 1) {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.LIMIT_ERROR,
                null,
                String.format("The number of channels should not exceed %s.", 1)
            );
        }
        CloudChannelDTO srcChannelDto = request.toDto();
        // Names are compared with equals, so matching is case-sensitive; a match becomes a
        // CONFLICT with a field error on name.
        CloudChannelDTO channelDto = channelDtos.stream()
            .filter(dto -> dto.getName().equals(srcChannelDto.getName()))
            .findFirst()
            .orElse(null);
        if (channelDto != null) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", CloudChannelError.CLOUD_CHANNEL_ALREADY_EXISTS);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.CONFLICT,
                ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails,
                String.format("A duplicate channel name was encountered: '%s'.", srcChannelDto.getName())
            );
        }
        // The API user is removed again unless the config was saved successfully
        try (RBACUserCloseable rbacUserApiCloseable = new RBACUserCloseable(createApiUser(srcChannelDto))) {
            // The channel is added and saved while the user is held by the closeable; if anything
            // here throws, try-with-resources runs close, deleting the user, before the catch
            // below runs.
            channelDtos.add(srcChannelDto);
            ApiProvidersHelper.saveConfig(config);
            // Reached only after a successful save, so the user is kept.
            rbacUserApiCloseable.detach();
        } catch (CassandraException | RBACException e) {
            // A CassandraException or RBACException from creating the user or from the save
            // becomes an INTERNAL_ERROR with RBAC_USERS_ERROR; by this point close has already
            // run.
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", CloudChannelError.CLOUD_CHANNEL_API_USER_FAILS);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                ErrorBody.ErrorCode.RBAC_USERS_ERROR,
                errorDetails,
                String.format("Failed to create the RBAC user used to provide API access to SaaS command executor.")
            );
        }
        // The audit line uses the DTO's full toString, while the reply names only the channel.
        auditLogger.logAudit(String.format("Added new cloud channel '%s'.", srcChannelDto.toString()), executor);
        return new CloudChannelConfigResponse(String.format("Added new cloud channel '%s'.", srcChannelDto.getName()));
    }

    /**
     * A method that retrieves a list of configured cloud channels
     * 
     * @return a list of {@link CloudChannelResponse} objects
     * @throws ApiProvidersException
     */
    public List<CloudChannelResponse> getAll() throws ApiProvidersException {
        // One response per stored channel in list order; an empty config gives an empty list, not
        // an error.
        List<CloudChannelResponse> result = new ArrayList<>();
        for (CloudChannelDTO channelDTO : loadConfig().getChannelDTOs()) {
            result.add(new CloudChannelResponse(channelDTO));
        }
        return result;
    }

    /**
     * This method retrieves a cloud channel by the unique ID
     * 
     * @param channelId - the unique channel identifier
     * @return a {@link CloudChannelResponse} object
     * @throws ApiProvidersException
     */
    public CloudChannelResponse get(String channelId) throws ApiProvidersException {
        // Looks up by exact ID match; if IDs repeat, the first match in list order wins.
        CloudChannelDTO channelDTO = loadConfig()
            .getChannelDTOs()
            .stream()
            .filter(dto -> dto.getId().equals(channelId))
            .findFirst()
            .orElse(null);
        // An unknown ID becomes NOT_FOUND with a field error on id.
        if (channelDTO == null) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudChannelError.CLOUD_CHANNEL_NOT_FOUND);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.NOT_FOUND,
                ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails,
                String.format("No cloud channel with ID '%s' was found.", channelId)
            );
        }
        return new CloudChannelResponse(channelDTO);
    }

    /**
     * A method that updates selected parameters of the cloud channel identified by the channelId
     * 
     * @param request - {@link CloudChannelRequest} object
     * @param channelId - the unique channel identifier
     * @param executor - {@link RBACUser} object
     * @return {@link CloudChannelConfigResponse}
     * @throws ApiProvidersException
     */
    public CloudChannelConfigResponse update(CloudChannelRequest request, String channelId, RBACUser executor)
            throws ApiProvidersException {
        // Validation depends on the request's method field: with PATCH, name, cloudUrl and
        // cloudKey are optional, otherwise all three are required.
        validateRequest(request);
        CloudChannelConfig config = loadConfig();
        List<CloudChannelDTO> channelDTOs = config.getChannelDTOs();
        // Finds the index rather than the element so the replacement goes into the same slot;
        // because equals is called on channelId, stored entries whose ID is null simply do not
        // match.
        OptionalInt posToBeUpdated = IntStream.range(0, channelDTOs.size())
            .filter(i -> channelId.equals(channelDTOs.get(i).getId()))
            .findFirst();
        if (!posToBeUpdated.isPresent()) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudChannelError.CLOUD_CHANNEL_NOT_FOUND);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.NOT_FOUND,
                ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails,
                String.format("No cloud channel with ID '%s' was found.", channelId)
            );
        }
        CloudChannelDTO dstChannelDTO = channelDTOs.get(posToBeUpdated.getAsInt());
        // A null name leaves the name as it is, but any other value must equal the stored one; for
        // example, renaming 'a' to 'b' fails with BAD_REQUEST.
        if (request.getName() != null && !request.getName().equals(dstChannelDTO.getName())) {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR,
                "Cloud channel name cannot be changed."
            );
        }
        // Fields left null or empty in the request are taken from the stored channel, so a partial
        // update keeps the rest.
        CloudChannelDTO srcChannelDTO = request.toDtoCompensated(dstChannelDTO);
        // Replaced in place, keeping the channel's position; no RBAC user is touched on update.
        channelDTOs.set(posToBeUpdated.getAsInt(), srcChannelDTO);
        ApiProvidersHelper.saveConfig(config);
        // The audit entry and the reply describe the channel as it was before the change, taken
        // from dstChannelDTO.
        auditLogger.logAudit(String.format("Updated cloud channel '%s'.", dstChannelDTO.toString()), executor);
        return new CloudChannelConfigResponse(String.format("Updated cloud channel '%s'.", dstChannelDTO.getName()));
    }

    /**
     * A method that deletes the cloud channel identified by the channelId
     * 
     * @param channelId - the unique channel identifier
     * @param executor - {@link RBACUser} object
     * @return {@link CloudChannelConfigResponse}
     * @throws ApiProvidersException
     */
    public CloudChannelConfigResponse delete(String channelId, RBACUser executor) throws ApiProvidersException {
        CloudChannelConfig config = loadConfig();
        CloudChannelDTO dstChannelDTO = config.getChannelDTOs()
            .stream()
            .filter(dto -> dto.getId().equals(channelId))
            .findFirst()
            .orElse(null);
        // When no channel matched, dstChannelDTO is null and indexOf gives -1 unless the list
        // holds a null entry; -1 becomes NOT_FOUND.
        int pos = config.getChannelDTOs().indexOf(dstChannelDTO);
        if (pos == -1) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudChannelError.CLOUD_CHANNEL_NOT_FOUND);
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.NOT_FOUND,
                ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails,
                String.format("No cloud channel with ID '%s' was found.", channelId)
            );
        }
        // Order is remove, save, then delete the user, so the user is removed only after the saved
        // config no longer lists the channel; a CassandraException or RBACException from these
        // steps is logged rather than thrown, and the audit entry and reply below still follow.
        try {
            config.getChannelDTOs().remove(pos);
            ApiProvidersHelper.saveConfig(config);
            deleteApiUser(dstChannelDTO);
        } catch (CassandraException | RBACException e) {
            logger.warn("Failed to delete the RBAC user used to provide API access to SaaS command executor.", e);
        }
        auditLogger.logAudit(String.format("Removed cloud channel '%s'.", dstChannelDTO.toString()), executor);
        return new CloudChannelConfigResponse(String.format("Removed cloud channel '%s'.", dstChannelDTO.getName()));
    }

    /**
     * Protected, so a subclass can supply the config another way; every public method here calls
     * it anew instead of keeping a config between calls.
     */
    protected CloudChannelConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(CloudChannelConfig.class);
    }

    /**
     * Turns any collected validation errors into one BAD_REQUEST carrying the full error map.
     */
    private void validateRequest(CloudChannelRequest request) throws ApiProvidersException {
        ValidationErrors vErrors = request.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR,
                vErrors.getErrors(),
                "Invalid request parameters."
            );
        }
    }

    /**
     * Looks for a user named with the API prefix followed by the channel ID and returns it
     * unchanged if found, so repeated adds for one channel reuse one user.
     */
    private static RBACUser createApiUser(CloudChannelDTO ccdto) throws CassandraException, RBACException {
        String username = String.format("%s%s", CloudChannelDTO.API_USERNAME_PREFIX, ccdto.getId());
        RBACUser rbacUserApi = new RBACUserDAO()
            .getAllUsers()
            .stream()
            .filter(user -> user.getUserName() != null && user.getUserName().equals(username))
            .findFirst()
            .orElse(null);
        if (rbacUserApi != null) {
            return rbacUserApi;
        }
        // The new user takes the prefixed name and the channel ID, with DEFAULT authentication,
        // three empty strings, a null value and ACTIVE status.
        User userApi = new User(
            AuthenticationMethod.DEFAULT,
            username,
            ccdto.getId(),
            "",
            "",
            "",
            null,
            UserAuthStatus.ACTIVE
        );
        // Collects every group, fetched with getAllGroups(false), whose isViewAdminRole is true;
        // the new user joins all of them.
        Set<RBACGroup> groups = new RBACGroupDAO().getAllGroups(false)
            .stream()
            .filter(role -> role.isViewAdminRole())
            .collect(Collectors.toSet());
        // The returned user is the one that add's closeable deletes if the config save does not
        // succeed.
        rbacUserApi = new RBACUserDAO().convertUser(userApi, false);
        rbacUserApi.addGroups(groups);
        rbacUserApi.setInternal(true);
        rbacUserApi.generateApiKey();
        return rbacUserApi;
    }

    private static void deleteApiUser(CloudChannelDTO ccdto) throws CassandraException, RBACException {
        // Uses the same prefixed name as createApiUser, so it finds the user made for this
        // channel; with no match it does nothing.
        String username = String.format("%s%s", CloudChannelDTO.API_USERNAME_PREFIX, ccdto.getId());
        RBACUser rbacUserApi = new RBACUserDAO()
            .getAllUsers(true)
            .stream()
            .filter(user -> user.getUserName() != null && user.getUserName().equals(username))
            .findFirst()
            .orElse(null);
        if (rbacUserApi != null) {
            rbacUserApi.delete();
        }
    }

}
