/*
 * Cluster nodes and virtual IPs (api/v1/cluster) and deployment of this node (api/v1/deployment),
 * each handed to ClusterNodeProvider, VipProvider or DeploymentProvider; the calls nodes make on
 * each other (api/v2/internal/cluster) go to InternalClusterProvider.
 */
package controllers;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.cluster.ClusterNodeActionRequest;
import com.vmware.loginsight.api.providers.cluster.ClusterNodeProvider;
import com.vmware.loginsight.api.providers.cluster.VipAddRequest;
import com.vmware.loginsight.api.providers.cluster.VipEditRequest;
import com.vmware.loginsight.api.providers.cluster.VipProvider;
import com.vmware.loginsight.api.providers.deployment.ApproveWorkerRequest;
import com.vmware.loginsight.api.providers.deployment.DeployMasterRequest;
import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.api.providers.deployment.JoinClusterRequest;
import com.vmware.loginsight.api.providers.internal.InternalClusterProvider;
import com.vmware.loginsight.api.providers.internal.InternalClusterRequest;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenRequest;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.Http;
import play.mvc.Result;

/**
 * Public and internal endpoints share this class. The public ones check CLUSTER capabilities, the
 * deployment steps check none, and the internal ones need either a valid session or nothing at
 * all.
 */
public class ClusterController extends ApiController {

   private static final Capability VIEW_CLUSTER = Capability.fromPermission(Capability.CLUSTER,
         Capability.Access.VIEW);
   private static final Capability EDIT_CLUSTER = Capability.fromPermission(Capability.CLUSTER,
         Capability.Access.EDIT);

   public Result nodes() {
      return call(() -> {
         user(request(), VIEW_CLUSTER);
         return json(ClusterNodeProvider.getInstance().getNodesList());
      });
   }

   public Result node(String token) {
      return call(() -> {
         user(request(), VIEW_CLUSTER);
         // Nodes are addressed by their token string, which is passed to the provider unparsed.
         return json(ClusterNodeProvider.getInstance().getNode(token));
      });
   }

   /**
    * The one action a node takes: {"action": "restart"}.
    */
   public Result nodeAction(String token) {
      return call(() -> {
         user(request(), EDIT_CLUSTER);
         // The body is parsed and validated, but once validate returns, restartNode is the only
         // action invoked, whatever the body holds.
         body(request(), ClusterNodeActionRequest.class).validate();
         ClusterNodeProvider.getInstance().restartNode(token);
         return ok();
      });
   }

   public Result startMaintenance(String token) {
      return call(() -> {
         user(request(), EDIT_CLUSTER);
         // Entering and leaving maintenance both need EDIT_CLUSTER and take no body, only the node
         // token.
         ClusterNodeProvider.getInstance().startMaintenance(token);
         return ok();
      });
   }

   public Result stopMaintenance(String token) {
      return call(() -> {
         user(request(), EDIT_CLUSTER);
         ClusterNodeProvider.getInstance().stopMaintenance(token);
         return ok();
      });
   }

   public Result removeNode(String token) {
      return call(() -> {
         user(request(), EDIT_CLUSTER);
         // Removing a node needs the same EDIT_CLUSTER capability as restarting it.
         ClusterNodeProvider.getInstance().removeNode(token);
         return ok();
      });
   }

   public Result vips() {
      return call(() -> {
         user(request(), VIEW_CLUSTER);
         return json(VipProvider.getInstance().getVips());
      });
   }

   public Result vip(String id) {
      return call(() -> {
         user(request(), VIEW_CLUSTER);
         return json(VipProvider.getInstance().getVip(id));
      });
   }

   public Result addVip() {
      // addVip returns the provider's result as JSON, and the body is parsed before EDIT_CLUSTER
      // is checked.
      return call(() -> json(VipProvider.getInstance().addVip(body(request(), VipAddRequest.class), user(request(), EDIT_CLUSTER))));
   }

   public Result editVip(String id) {
      return call(() -> {
         VipProvider.getInstance().editVip(id, body(request(), VipEditRequest.class), user(request(), EDIT_CLUSTER));
         return ok();
      });
   }

   public Result deleteVip(String id) {
      return call(() -> {
         VipProvider.getInstance().deleteVip(id, user(request(), EDIT_CLUSTER));
         return ok();
      });
   }

   /**
    * A node not yet deployed has no users: the first launch user comes with the request.
    */
   public Result standalone() {
      return call(() -> {
         // No session or capability check is made here; the whole setup comes from the body.
         DeploymentProvider.getInstance().setupStandalone(body(request(), DeployMasterRequest.class));
         return ok();
      });
   }

   /**
    * The caller's bearer token is the join token the primary handed out.
    */
   public Result join() {
      // The raw Authorization header, "Bearer " prefix included, is handed to the provider instead
      // of going through user(), which would read it as a session. A missing header passes null.
      return call(() -> json(DeploymentProvider.getInstance().joinExisting(body(request(), JoinClusterRequest.class),
            request().header(Http.HeaderNames.AUTHORIZATION).orElse(null))));
   }

   public Result approve() {
      return call(() -> {
         user(request(), EDIT_CLUSTER);
         // Approving a worker needs EDIT_CLUSTER and returns the provider's answer as JSON.
         return json(DeploymentProvider.getInstance().approveWorker(body(request(), ApproveWorkerRequest.class)));
      });
   }

   public Result waitUntilStarted() {
      return call(() -> {
         // No check is made here. The call answers 200 once the provider's wait returns, and
         // anything the wait throws surfaces through call.
         DeploymentProvider.getInstance().waitUntilStarted();
         return ok();
      });
   }

   public Result token() {
      return call(() -> {
         // The join token is handed out only to sessions holding EDIT_CLUSTER.
         user(request(), EDIT_CLUSTER);
         return json(DeploymentProvider.getInstance().getJoinToken());
      });
   }

   /**
    * {"action": "restart" | "checkNode", "nodeToken": ...}
    */
   public Result internalNodeAction() {
      return call(() -> {
         // Internal node actions need a valid session but no capability.
         user(request());
         InternalClusterRequest action = body(request(), InternalClusterRequest.class);
         // All field errors are reported together as one 400 with FIELD_ERROR and the error list,
         // before any action runs.
         ValidationErrors errors = action.getValidationErrors();
         if (errors.hasErrors()) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                  errors.getErrors(), "Some fields have incorrect values");
         }
         // Only CHECK_NODE returns a body. Any other action that passed validation falls through
         // to doRestart and a bare 200.
         if (InternalClusterRequest.SupportedActions.getTypeByName(action.getAction())
               == InternalClusterRequest.SupportedActions.CHECK_NODE) {
            return json(InternalClusterProvider.getInstance().checkNode(action));
         }
         InternalClusterProvider.getInstance().doRestart(action);
         return ok();
      });
   }

   public Result joinWithToken() {
      // The membership and token calls check no session here; each body goes straight to
      // InternalClusterProvider, and its answer comes back as JSON.
      return call(() -> json(InternalClusterProvider.getInstance().joinWithToken(body(request(), JoinWithTokenRequest.class))));
   }

   public Result applyMembership() {
      return call(() -> json(InternalClusterProvider.getInstance().applyMembership(body(request(), ApplyMembershipRequest.class))));
   }

   public Result setToken() {
      return call(() -> json(InternalClusterProvider.getInstance().setToken(body(request(), SetTokenRequest.class))));
   }

   public Result approveMembership() {
      return call(() -> json(InternalClusterProvider.getInstance().approveMembership(body(request(), SetConfigRequest.class))));
   }
}
