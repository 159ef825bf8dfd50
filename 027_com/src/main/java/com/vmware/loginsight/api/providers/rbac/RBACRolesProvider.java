/*
 * Handles the API operations on RBAC roles: listing, reading, creating, updating and deleting
 * roles, and changing a role's users, capabilities and data sets. Each per-role method first loads
 * the role through getRbacRole. It then checks the requested ids against what RBACCommons
 * resolves, and only after that changes the RBACGroup and returns it serialized. Storage and RBAC
 * exceptions become a generic INTERNAL_ERROR ApiProvidersException. A missing role maps to
 * NOT_FOUND, and a role that is not editable, is required or has a clashing name maps to CONFLICT,
 * each with a GroupsError code. Only createRole, deleteRole and updateRole write audit entries
 * naming the executing user.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.api.errors.rbac.GroupsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.SetCapabilitiesRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.SetDataSetsRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.UpdateCapabilitiesRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.UpdateDataSetsRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.UpdateRoleUsersRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRequest.UpsertRoleRequest;
import com.vmware.loginsight.api.providers.rbac.RBACResponse.CapabilityResponse;
import com.vmware.loginsight.api.providers.rbac.RBACResponse.DataSetResponse;
import com.vmware.loginsight.api.providers.rbac.RBACResponse.RoleResponse;
import com.vmware.loginsight.api.providers.rbac.RBACResponse.UserResponse;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implements RBAC roles api provider.
 */
public class RBACRolesProvider {

	/**
	 * Shared by every call; each audit message is passed together with the RBACUser who performed
	 * the action.
	 */
	private static final AuditLogger auditLogger = new AuditLogger();

	/**
	 * One fixed message is used for every wrapped CassandraException or RBACException, so the
	 * cause's own text never reaches the response.
	 */
	private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

	/**
	 * Holds the lazily created shared provider; the class keeps no per-request state in fields.
	 */
	private static RBACRolesProvider instance = null;

	/**
	 * Creates the provider on the first call and hands the same object to every later caller.
	 */
	public static RBACRolesProvider getInstance() {
		if (instance == null) {
			instance = new RBACRolesProvider();
		}
		return instance;
	}

	/**
	 * @return a list of all available roles.
	 * @throws ApiProvidersException
	 */
	public List<RoleResponse.SerializedRole> getAllRoles() throws ApiProvidersException {
		try {
			// A new RBACGroupDAO is built from the directory providers on each call rather than
			// being kept in a field.
			List<RBACGroup> rbacGroups = new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getAllGroups();
			return RoleResponse.SerializedRole.serialize(rbacGroups);
		} catch (CassandraException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param roleId role id
	 * @return a role instance.
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole getRole(UUID roleId) throws ApiProvidersException {
		// Lookup and the NOT_FOUND case are handled in getRbacRole, so a storage failure there is
		// the only source of INTERNAL_ERROR.
		return new RoleResponse.SerializedRole(getRbacRole(roleId));
	}


	/**
	 * @param roleId role Id
	 * @param request request instance
	 * @param executor the user that does this action
	 * @return new role data after update
	 */
	public RoleResponse.SerializedRole updateRole(UUID roleId, UpsertRoleRequest request, RBACUser executor) throws ApiProvidersException {
		// Request-level checks run before the role is loaded, so a malformed body fails without
		// reading storage; createRole calls the same check with its first flag set to true.
		request.validateUpsertGroupRequest(false, false);
		RBACGroup group = getRbacRole(roleId);
		// The non-editable check comes before any capability or data set lookup, so such a role
		// gets CONFLICT even when the request ids are also invalid.
		if (!group.getEditable()) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_NOT_EDITABLE, GroupsError.errorsMap);
		}

		try {
			// All capability and data set ids are resolved and checked before any field of the
			// group is touched, so an unknown id fails the whole request with nothing changed.
			Set<Capability> validCapabilities = RBACCommons.getValidCapabilities(request.getCapabilities());
			RBACCommons.validateCapabilityIds(request.getCapabilities(), validCapabilities);

			Set<RBACDataSet> validDataSets = RBACCommons.getValidDataSets(request.getDataSets());
			RBACCommons.validateDataSetIds(request.getDataSets(), validDataSets);

			// Collects labels for the fields other than the name that actually changed, in the
			// fixed order description, capabilities, data sets, for the audit message.
			LinkedList<String> changes = new LinkedList<>();

			// Read before setName so that the audit message names the role as it was before the
			// rename.
			String oldName = group.getName();
			boolean nameChanged = false;
			boolean otherChanged = false;
			// A null or empty name keeps the current one. The uniqueness check runs even when the
			// name is unchanged, but it skips this role's own id, so resubmitting the current name
			// passes.
			if (!StringUtils.empty(request.getName())) {
				validateNameUpdateRequest(roleId, request.getName());
				if (!group.getName().equals(request.getName())) {
					group.setName(request.getName());
					nameChanged = true;
				}
			}
			// A null field means leave it as it is. A field is applied and recorded only if it
			// differs, so a request that echoes the current values writes no audit entry.
			if (request.getDescription() != null && !group.getDescription().equals(request.getDescription())) {
				group.setDescription(request.getDescription());
				changes.add("description");
				otherChanged = true;
			}
			// Compares against the resolved set, not the raw id list, so the same capabilities in
			// another order or with repeated ids count as unchanged under Set equality.
			if (request.getCapabilities() != null && !group.getCapabilities().equals(validCapabilities)) {
				group.setCapabilities(validCapabilities);
				changes.add("capabilities");
				otherChanged = true;
			}
			if (request.getDataSets() != null && !group.getDataSets().equals(validDataSets)) {
				group.setDataSets(validDataSets);
				changes.add("data sets");
				otherChanged = true;
			}

			// Example: renaming "Ops" to "Ops2" and changing its description logs "Updated role
			// 'Ops'. Name changed to 'Ops2'. Updated description".
			if (nameChanged || otherChanged) {
				String logMessage = "Updated role '" + oldName + "'";
				if (nameChanged) {
					logMessage += ". Name changed to '" + group.getName() + "'";
				}
				if (otherChanged) {
					logMessage += ". Updated " + String.join(", ", changes);
				}
				auditLogger.logAudit(logMessage, executor);
			}

			return new RoleResponse.SerializedRole(group);
		} catch (RBACException | CassandraException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param roleId role id whose users to be return
	 * @return a list of {@code SerializedUser} instances representing users associated with the role
	 * @throws ApiProvidersException
	 */
	public List<UserResponse.SerializedUser> getUsers(UUID roleId) throws ApiProvidersException {
		RBACGroup role = getRbacRole(roleId);

		// Declared outside the try so the loop below can use it after the RBACException path has
		// been turned into an ApiProvidersException.
		Set<RBACUser> roleUsers = null;
		try {
			roleUsers = role.getUsers();
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
		// Sized to the membership count; a role with no users gives an empty list.
		List<UserResponse.SerializedUser> users = new ArrayList<>(roleUsers.size());
		for (RBACUser user : roleUsers) {
			users.add(new UserResponse.SerializedUser(user, false));
		}
		return users;
	}


	/**
	 * @param roleId role id whose users to be changed
	 * @return a list of {@code SerializedUser} instances representing users associated with the role
	 * @throws ApiProvidersException
	 */
	public List<UserResponse.SerializedUser> updateUsers(UUID roleId, UpdateRoleUsersRequest request)
	throws ApiProvidersException {
		// Unlike the capability and data set methods, no editability check is made before
		// membership changes.
		request.validateUpdateGroupUsersRequest();
		RBACGroup role = getRbacRole(roleId);
		try {
			// Ids are resolved and checked even when there is nothing to add. Additions are
			// applied before removals are resolved, so a user listed in both ends up removed.
			Set<RBACUser> validUsersToAdd = RBACCommons.getValidUsers(request.getUsersToAdd());
			RBACCommons.validateUserIds(request.getUsersToAdd(), validUsersToAdd);
			if (request.hasUsersToAdd()) {
				role.addUsers(validUsersToAdd);
			}
			Set<RBACUser> validUsersToRemove = RBACCommons.getValidUsers(request.getUsersToRemove());
			RBACCommons.validateUserIds(request.getUsersToRemove(), validUsersToRemove);
			if (request.hasUsersToRemove()) {
				role.removeUsers(validUsersToRemove);
			}
			List<UserResponse.SerializedUser> roleUsers = new ArrayList<>();
			// Re-reads the membership after both changes, so the response shows the final set of
			// users rather than the request.
			for (RBACUser user : role.getUsers()) {
				roleUsers.add(new UserResponse.SerializedUser(user, false));
			}
			return roleUsers;
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param roleId role id
	 * @return a list of {@code SerializedCapability} instances representing a list of capabilities associated with this role
	 * @throws ApiProvidersException
	 */
	public List<CapabilityResponse.SerializedCapability> getCapabilities(UUID roleId) throws ApiProvidersException {
		RBACGroup role = getRbacRole(roleId);
		try {
			// Serialization reads the role's capabilities, which may throw RBACException; this
			// becomes INTERNAL_ERROR.
			return CapabilityResponse.listCapabilities(role);
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param roleId role id
	 * @return new role data
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole setCapabilities(UUID roleId, SetCapabilitiesRequest request)
	throws ApiProvidersException {
		// Replaces the whole capability set with the resolved one rather than merging it; the ids
		// are validated first, so an unknown id leaves the old set in place.
		request.validateSetCapabilitiesRequest();
		RBACGroup role = getRbacRole(roleId);
		if (!role.getEditable()) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_NOT_EDITABLE, GroupsError.errorsMap);
		}
		try {
			Set<Capability> validCapabilities = RBACCommons.getValidCapabilities(request.getCapabilities());
			RBACCommons.validateCapabilityIds(request.getCapabilities(), validCapabilities);
			role.setCapabilities(validCapabilities);
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
		return new RoleResponse.SerializedRole(role);
	}


	/**
	 * @param roleId role id
	 * @return new role data
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole updateCapabilities(UUID roleId, UpdateCapabilitiesRequest request)
	throws ApiProvidersException {
		request.validateUpdateCapabilitiesRequest();
		RBACGroup role = getRbacRole(roleId);
		if (!role.getEditable()) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_NOT_EDITABLE, GroupsError.errorsMap);
		}
		try {
			// Additions are applied before removals are resolved, so a capability named in both
			// lists ends up removed from the role.
			Set<Capability> validCapabilitiesToAdd = RBACCommons.getValidCapabilities(request.getCapabilitiesToAdd());
			RBACCommons.validateCapabilityIds(request.getCapabilitiesToAdd(), validCapabilitiesToAdd);
			if (request.hasCapabilitiesToAdd()) {
				role.addCapabilities(validCapabilitiesToAdd);
			}
			Set<Capability> validCapabilitiesToRemove = RBACCommons.getValidCapabilities(request.getCapabilitiesToRemove());
			RBACCommons.validateCapabilityIds(request.getCapabilitiesToRemove(), validCapabilitiesToRemove);
			if (request.hasCapabilitiesToRemove()) {
				role.removeCapabilities(validCapabilitiesToRemove);
			}
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
		return new RoleResponse.SerializedRole(role);
	}


	/**
	 * @param request request instance
	 * @param executor the user that does this action
	 * @return a SerializedRole instance that represents the newly created new role
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole createRole(UpsertRoleRequest request, RBACUser executor)
	throws ApiProvidersException {
		// Passing true as the first flag gives creation its own request checks, which differ from
		// the checks updateRole runs on the same request type.
		request.validateUpsertGroupRequest(true, false);
		try {
			// Runs before any id resolution, so a duplicate name is reported as CONFLICT even when
			// the capability or data set ids are also bad.
			validateNameCreateRequest(request.getName());
			Set<Capability> validCapabilities = RBACCommons.getValidCapabilities(request.getCapabilities());
			RBACCommons.validateCapabilityIds(request.getCapabilities(), validCapabilities);
			Set<RBACDataSet> validDataSets = RBACCommons.getValidDataSets(request.getDataSets());
			RBACCommons.validateDataSetIds(request.getDataSets(), validDataSets);
			// The group is created only after every id has been validated, so a failed request
			// creates no partial role.
			RBACGroup group = new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).createGroup(request.getName(), request.getDescription(), validCapabilities, validDataSets);
			// The capability list in the audit text is read from the created group, so it shows
			// the resolved capabilities.
			auditLogger.logAudit("Role '" + group.getName() + "' created [RBAC Capabilities: " + group.getCapabilitiesAsCsv() + "]", executor);
			return new RoleResponse.SerializedRole(group);
		} catch (CassandraException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * Deletes a specified role.
	 * @param roleId role id to be deleted
	 * @param executor the user that does this action
	 * @throws ApiProvidersException
	 */
	public void deleteRole(UUID roleId, RBACUser executor)
	throws ApiProvidersException {
		// Roles marked required cannot be deleted. A role that is only non-editable is not blocked
		// here.
		try {
			RBACGroup group = getRbacRole(roleId);
			if (group.getRequired()) {
				ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_REQUIRED, GroupsError.errorsMap);
			}
			// The message is built before delete(), so the name and capabilities are read while
			// the group still holds them.
			String logMessage = "Role '" + group.getName() + "' deleted [RBAC Capabilities: "+group.getCapabilitiesAsCsv()+"]";
			group.delete();
			auditLogger.logAudit(logMessage, executor);
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @return list of {@code SerializedDataSet} instances that represent Data Sets that associated with this Role.
	 * @throws ApiProvidersException
	 */
	public List<DataSetResponse.SerializedDataSet> getDataSets(UUID groupId) throws ApiProvidersException {
		RBACGroup group = getRbacRole(groupId);
		try {
			// Wraps the RBACException that reading the data sets can throw; an empty set
			// serializes to an empty list.
			return DataSetResponse.SerializedDataSet.serialize(group.getDataSets());
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param groupId role id
	 * @return new role data
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole setDataSets(UUID groupId, SetDataSetsRequest request)
	throws ApiProvidersException {
		request.validateSetDataSetsRequest();
		RBACGroup group = getRbacRole(groupId);
		if (!group.getEditable()) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_NOT_EDITABLE, GroupsError.errorsMap);
		}
		try {
			// Replaces the role's data sets outright with the resolved set once every requested id
			// has been confirmed.
			Set<RBACDataSet> validDataSets = RBACCommons.getValidDataSets(request.getDataSets());
			RBACCommons.validateDataSetIds(request.getDataSets(), validDataSets);
			group.setDataSets(validDataSets);
			return new RoleResponse.SerializedRole(group);
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * @param groupId role id
	 * @return new role data
	 * @throws ApiProvidersException
	 */
	public RoleResponse.SerializedRole updateDataSets(UUID groupId, UpdateDataSetsRequest request)
	throws ApiProvidersException {
		request.validateUpdateDataSetsRequest();
		RBACGroup group = getRbacRole(groupId);
		if (!group.getEditable()) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_IS_NOT_EDITABLE, GroupsError.errorsMap);
		}
		try {
			// Unlike the capability and user methods, each list is resolved only when present.
			// Additions go first, so a data set named in both lists ends up removed.
			if (request.hasDataSetsToAdd()) {
				Set<RBACDataSet> validDataSetsToAdd = RBACCommons.getValidDataSets(request.getDataSetsToAdd());
				RBACCommons.validateDataSetIds(request.getDataSetsToAdd(), validDataSetsToAdd);
				group.addDataSets(validDataSetsToAdd);
			}
			if (request.hasDataSetsToRemove()) {
				Set<RBACDataSet> validDataSetsToRemove = RBACCommons.getValidDataSets(request.getDataSetsToRemove());
				RBACCommons.validateDataSetIds(request.getDataSetsToRemove(), validDataSetsToRemove);
				group.removeDataSets(validDataSetsToRemove);
			}
			return new RoleResponse.SerializedRole(group);
		} catch (RBACException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}


	/**
	 * Shared lookup for every per-role method. An unknown id raises NOT_FOUND with
	 * GROUP_DOES_NOT_EXIST through the helper, and storage failures become INTERNAL_ERROR.
	 */
	private RBACGroup getRbacRole(UUID roleId) throws ApiProvidersException {
		try {
			RBACGroup group = new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getGroup(roleId);
			if (group == null) {
				ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_DOES_NOT_EXIST, GroupsError.errorsMap);
			}
			return group;
		} catch (CassandraException ex) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Loads every group and scans them in order. The match is an exact, case-sensitive
	 * String.equals, so "Admin" and "admin" can both exist.
	 */
	private static void validateNameCreateRequest(String name)
	throws CassandraException, ApiProvidersException {
		List<RBACGroup> rbacGroups = new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getAllGroups();
		boolean existingGroup = rbacGroups.stream()
				.anyMatch(g -> g.getName().equals(name));
		if (existingGroup) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS, GroupsError.errorsMap);
		}
	}

	/**
	 * Same scan as for creation, but any group whose id equals roleId is skipped, so a role never
	 * clashes with its own name.
	 */
	private static void validateNameUpdateRequest(UUID roleId, String roleName)
	throws CassandraException, ApiProvidersException {
		List<RBACGroup> rbacGroups = new RBACGroupDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getAllGroups();
		boolean existingGroup = rbacGroups.stream()
				.anyMatch(g -> !g.getId().equals(roleId) && g.getName().equals(roleName));
		if (existingGroup) {
			ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.RBAC_GROUPS_ERROR, null, GroupsError.GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS, GroupsError.errorsMap);
		}
	}
}
