package controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenResult;
import com.vmware.loginsight.config.ApiServerConfig;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import play.Mode;
import play.api.Application;
import play.core.server.NettyServerProvider;
import play.core.server.Server;
import play.core.server.ServerConfig;
import play.inject.guice.GuiceApplicationBuilder;
import scala.Option;

/**
 * A joining worker calls the primary's API by its bare host, as WorkerNodeManager does; a primary
 * whose cluster manager has not started answers with a refusal, not a missing route.
 */
public class ClusterJoinRouteTest {

   @Test
   public void workerReachesThePrimarysJoinRoute() throws Exception {
      APIConfigManager configs = new APIConfigManager();
      configs.configure(Collections.singletonList(new ApiServerConfig()));
      APIConfigManager.setInstance(configs);
      File root = new File(System.getProperty("user.dir"));
      Application app = new GuiceApplicationBuilder().in(root).in(Mode.TEST)
            .overrides(new AbstractModule() {
               @Override
               protected void configure() {
                  bind(play.api.routing.Router.class).toProvider(ApiRouter.class);
               }
            }).build().asScala();
      Server server = new NettyServerProvider().createServer(new ServerConfig(root, Option.apply(0), Option.empty(),
            "127.0.0.1", app.mode(), System.getProperties(), app.configuration()), app);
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
