/*
 * POST api/v1/sessions: logs a user in with name and password and answers the session id that
 * ApiClient sends back as a bearer token.
 */
package controllers;

import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.SessionRequest;
import com.vmware.loginsight.api.SessionResponse;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;

import play.mvc.Result;

/**
 * Holds no fields, so each login builds a new authenticator and RBAC DAO from the process-wide
 * config manager.
 */
public class SessionsController extends ApiController {

   public Result login() {
      return call(() -> {
         // The body is bound to SessionRequest before any check, so username, password and
         // provider reach the authenticator exactly as sent.
         SessionRequest request = body(request(), SessionRequest.class);
         APIConfigManager configs = APIConfigManager.getInstance();
         User user;
         // Any failure in authenticate, of any exception type, becomes 401 carrying that
         // exception's message, so a wrong password and a failing provider answer with the same
         // code.
         try {
            user = new Authenticator(configs.getAuthenticationConfig())
                  .authenticate(new AuthenticationRequest(request.username, request.password, request.provider));
         } catch (Exception e) {
            throw new ApiProvidersException(HttpResponseCode.UNAUTHORIZED, e.getMessage());
         }
         // The authenticated User is mapped to its RBAC user through the directory providers, and
         // that user's id becomes userId in the answer.
         RBACUser rbacUser = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUser(user);
         ApiServerConfig apiConfig = configs.getApiConfig();
         SessionResponse response = new SessionResponse();
         response.userId = rbacUser.getId();
         // The ttl and the session both take the configured session timeout, and the session also
         // gets the maximum timeout. Serializing the session with the API config yields the id
         // string the client receives.
         response.ttl = apiConfig.getSessionTimeout();
         response.sessionId = new Session(rbacUser, apiConfig.getSessionTimeout(), apiConfig.getMaxSessionTimeout())
               .serialize(apiConfig);
         return json(response);
      });
   }
}
