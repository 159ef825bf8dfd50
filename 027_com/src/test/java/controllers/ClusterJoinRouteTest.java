package controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenResult;
import com.vmware.loginsight.config.ApiServerConfig;

import java.util.Collections;

import org.junit.Test;

import play.core.server.Server;

/**
 * A joining worker calls the primary's API by its bare host, as WorkerNodeManager does; a primary
 * whose cluster manager has not started answers with a refusal, not a missing route.
 */
public class ClusterJoinRouteTest {

   @Test
   public void workerReachesThePrimarysJoinRoute() throws Exception {
      Server server = VersionRouteTest.startApiServer(new ApiServerConfig());
      try {
         ApiClient apiClient = new ApiClient("127.0.0.1:" + server.httpPort().get());
         apiClient.setApiRoot("/api/v2");
         apiClient.setCustomAuthToken("joinToken");
         JoinWithTokenResult result = apiClient.request(JoinWithTokenResult.class, "POST",
               "internal/cluster/joinWithToken", Collections.singletonMap("joinToken", "joinToken"));
         assertFalse(result.isSucceed());
         assertTrue(result.getError().contains("nodeNotReady"));
      } finally {
         server.stop();
      }
   }
}
