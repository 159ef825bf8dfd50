/*
 * RBAC: users (api/v1/users), roles (api/v1/roles), data sets (api/v1/datasets) and directory user
 * groups (api/v1/usergroups), each handed to its provider; the session must hold the access control
 * capability (view to read, edit to change).
 */
package controllers;

import com.vmware.loginsight.api.providers.rbac.RBACDataSetsProvider;
import com.vmware.loginsight.api.providers.rbac.RBACRequest;
import com.vmware.loginsight.api.providers.rbac.RBACRolesProvider;
import com.vmware.loginsight.api.providers.rbac.RBACUsersProvider;
import com.vmware.loginsight.api.providers.rbac.UserGroupsProvider;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.Result;

public class RbacController extends ApiController {

   /**
    * Both capabilities come from the ACCESS_CONTROL permission and are built once at class load.
    * Every read endpoint below checks VIEW and every change checks EDIT.
    */
   private static final Capability VIEW = Capability.fromPermission("ACCESS_CONTROL", Capability.Access.VIEW);
   private static final Capability EDIT = Capability.fromPermission("ACCESS_CONTROL", Capability.Access.EDIT);

   /**
    * Short accessors for the two providers used most here; each call asks getInstance again rather
    * than keeping a field.
    */
   private static RBACUsersProvider users() {
      return RBACUsersProvider.getInstance();
   }

   private static RBACRolesProvider roles() {
      return RBACRolesProvider.getInstance();
   }

   // users

   public Result listUsers() {
      return call(() -> {
         user(request(), VIEW);
         // A missing type query parameter comes back null from getQueryString and is replaced by
         // the empty string, so getUsers never receives null. For example, ?type=x passes x, and
         // no parameter passes the empty string.
         String type = request().getQueryString("type");
         return json(users().getUsers(type == null ? "" : type, flag("details")));
      });
   }

   public Result oneUser(String id) {
      return call(() -> {
         user(request(), VIEW);
         // UUID.fromString throws IllegalArgumentException for an id not in UUID form, before
         // getUser runs. The details flag is read the same way as in listUsers.
         return json(users().getUser(UUID.fromString(id), flag("details")));
      });
   }

   public Result createUser() {
      return call(() -> {
         // The check runs before the body is parsed, and the session is not passed to createUser,
         // whereas updateUser and deleteUser hand the session to the provider.
         user(request(), EDIT);
         return json(users().createUser(body(request(), RBACRequest.UpsertUserRequest.class)));
      });
   }

   public Result updateUser(String id) {
      // The id and the body are evaluated before user resolves EDIT, because arguments run left to
      // right; the session then goes to updateUser.
      return call(() -> json(users().updateUser(UUID.fromString(id), body(request(), RBACRequest.UpsertUserRequest.class),
            user(request(), EDIT))));
   }

   public Result deleteUser(String id) {
      return call(() -> {
         users().deleteUser(UUID.fromString(id), user(request(), EDIT));
         return ok();
      });
   }

   public Result updatePassword(String id) {
      return call(() -> {
         user(request(), EDIT);
         // The password change goes to the provider without the session, and only after EDIT is
         // resolved.
         users().updatePassword(UUID.fromString(id), body(request(), RBACRequest.UpdatePasswordRequest.class));
         return ok();
      });
   }

   public Result userCapabilities(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(users().getCapabilities(UUID.fromString(id)));
      });
   }

   public Result checkUserCapability(String id, String capability) {
      return call(() -> {
         user(request(), VIEW);
         // The capability name is passed as the raw route string to checkCapability, and the
         // provider's answer is returned as JSON.
         return json(users().checkCapability(UUID.fromString(id), capability));
      });
   }

   public Result updateUserCapabilities(String id) {
      return call(() -> {
         user(request(), EDIT);
         // The update and set pairs take distinct request types, UpdateCapabilitiesRequest and
         // SetCapabilitiesRequest, and for users both answer with an empty ok.
         users().updateCapabilities(UUID.fromString(id), body(request(), RBACRequest.UpdateCapabilitiesRequest.class));
         return ok();
      });
   }

   public Result setUserCapabilities(String id) {
      return call(() -> {
         user(request(), EDIT);
         users().setCapabilities(UUID.fromString(id), body(request(), RBACRequest.SetCapabilitiesRequest.class));
         return ok();
      });
   }

   public Result userRoles(String id) {
      return call(() -> {
         user(request(), VIEW);
         // A user's roles are read through getGroups on the users provider.
         return json(users().getGroups(UUID.fromString(id)));
      });
   }

   public Result updateUserRoles(String id) {
      return call(() -> {
         user(request(), EDIT);
         users().updateGroups(UUID.fromString(id), body(request(), RBACRequest.UpdateGroupMembershipRequest.class));
         return ok();
      });
   }

   public Result setUserRoles(String id) {
      return call(() -> {
         user(request(), EDIT);
         users().setGroups(UUID.fromString(id), body(request(), RBACRequest.SetGroupMembershipRequest.class));
         return ok();
      });
   }

   public Result userDataSets(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(users().getDataSets(UUID.fromString(id)));
      });
   }

   public Result updateUserDataSets(String id) {
      return call(() -> {
         user(request(), EDIT);
         users().updateDataSets(UUID.fromString(id), body(request(), RBACRequest.UpdateDataSetsRequest.class));
         return ok();
      });
   }

   public Result setUserDataSets(String id) {
      return call(() -> {
         user(request(), EDIT);
         users().setDataSets(UUID.fromString(id), body(request(), RBACRequest.SetDataSetsRequest.class));
         return ok();
      });
   }

   // roles

   public Result listRoles() {
      return call(() -> {
         user(request(), VIEW);
         return json(roles().getAllRoles());
      });
   }

   public Result oneRole(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(roles().getRole(UUID.fromString(id)));
      });
   }

   public Result createRole() {
      // Role creation evaluates the body before user and passes the session on, unlike createUser.
      return call(() -> json(roles().createRole(body(request(), RBACRequest.UpsertRoleRequest.class), user(request(), EDIT))));
   }

   public Result updateRole(String id) {
      return call(() -> json(roles().updateRole(UUID.fromString(id), body(request(), RBACRequest.UpsertRoleRequest.class),
            user(request(), EDIT))));
   }

   public Result deleteRole(String id) {
      return call(() -> {
         roles().deleteRole(UUID.fromString(id), user(request(), EDIT));
         return ok();
      });
   }

   public Result roleUsers(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(roles().getUsers(UUID.fromString(id)));
      });
   }

   public Result updateRoleUsers(String id) {
      return call(() -> {
         user(request(), EDIT);
         // Role membership edits return the provider's result as JSON, unlike the user-side
         // changes, which return an empty ok.
         return json(roles().updateUsers(UUID.fromString(id), body(request(), RBACRequest.UpdateRoleUsersRequest.class)));
      });
   }

   public Result roleCapabilities(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(roles().getCapabilities(UUID.fromString(id)));
      });
   }

   public Result setRoleCapabilities(String id) {
      return call(() -> {
         user(request(), EDIT);
         // Setting and updating role capabilities map to setCapabilities and updateCapabilities,
         // each with its own request type, and both return JSON.
         return json(roles().setCapabilities(UUID.fromString(id), body(request(), RBACRequest.SetCapabilitiesRequest.class)));
      });
   }

   public Result updateRoleCapabilities(String id) {
      return call(() -> {
         user(request(), EDIT);
         return json(roles().updateCapabilities(UUID.fromString(id),
               body(request(), RBACRequest.UpdateCapabilitiesRequest.class)));
      });
   }

   public Result roleDataSets(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(roles().getDataSets(UUID.fromString(id)));
      });
   }

   public Result setRoleDataSets(String id) {
      return call(() -> {
         user(request(), EDIT);
         return json(roles().setDataSets(UUID.fromString(id), body(request(), RBACRequest.SetDataSetsRequest.class)));
      });
   }

   public Result updateRoleDataSets(String id) {
      return call(() -> {
         user(request(), EDIT);
         return json(roles().updateDataSets(UUID.fromString(id), body(request(), RBACRequest.UpdateDataSetsRequest.class)));
      });
   }

   // data sets

   public Result dataSets() {
      return call(() -> {
         user(request(), VIEW);
         // Data sets have their own provider, fetched through getInstance on each call rather than
         // through a helper like users().
         return json(RBACDataSetsProvider.getInstance().getAllDataSets());
      });
   }

   public Result dataSet(String id) {
      return call(() -> {
         user(request(), VIEW);
         return json(RBACDataSetsProvider.getInstance().getDataSet(UUID.fromString(id)));
      });
   }

   public Result createDataSet() {
      return call(() -> json(RBACDataSetsProvider.getInstance().createDataSet(
            body(request(), RBACRequest.UpsertDataSetRequest.class), user(request(), EDIT))));
   }

   public Result updateDataSet(String id) {
      // The UUID and the body are evaluated before user resolves EDIT, and the session goes to
      // updateDataSet.
      return call(() -> json(RBACDataSetsProvider.getInstance().updateDataSet(UUID.fromString(id),
            body(request(), RBACRequest.UpsertDataSetRequest.class), user(request(), EDIT))));
   }

   public Result deleteDataSet(String id) {
      return call(() -> {
         RBACDataSetsProvider.getInstance().deleteDataSet(UUID.fromString(id), user(request(), EDIT));
         return ok();
      });
   }

   // directory user groups

   public Result userGroups() {
      return call(() -> {
         user(request(), VIEW);
         return json(UserGroupsProvider.getInstance().getAllUserGroups());
      });
   }

   public Result userGroupsOf(String type) {
      return call(() -> {
         user(request(), VIEW);
         // Groups are filtered by the type from the route; userGroup narrows further to one group
         // by type, domain and name.
         return json(UserGroupsProvider.getInstance().getUserGroups(type));
      });
   }

   public Result userGroup(String type, String domain, String name) {
      return call(() -> {
         user(request(), VIEW);
         return json(UserGroupsProvider.getInstance().getSpecificUserGroup(type, domain, name));
      });
   }

   public Result addUserGroup() {
      return call(() -> {
         user(request(), EDIT);
         // The directory group is identified by the fields of the body, since this route carries
         // no key.
         return json(UserGroupsProvider.getInstance().addUserGroup(
               body(request(), RBACRequest.UpsertDirectoryGroupRequest.class)));
      });
   }

   public Result updateUserGroup() {
      return call(() -> {
         user(request(), EDIT);
         // Like addUserGroup, the group to change is named only in the body.
         return json(UserGroupsProvider.getInstance().updateUserGroup(
               body(request(), RBACRequest.UpsertDirectoryGroupRequest.class)));
      });
   }

   public Result deleteUserGroup(String type, String domain, String name) {
      return call(() -> {
         user(request(), EDIT);
         // Deletion uses the same type, domain and name triple as userGroup, and the session is
         // not passed to the provider.
         UserGroupsProvider.getInstance().deleteUserGroup(type, domain, name);
         return ok();
      });
   }
}
