/*
 * Produces authorization headers for requests the forwarder relays to the local API. Each call
 * logs the request URI and logs in only when the client holds no session. It then returns headers
 * from the ApiClient, whose session carries over between calls.
 */
package com.vmware.loginsight.cloud;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

public class LISaaSHttpRequestCorrector implements Function<String, Map<String, String>> {
    private static final Logger logger = CustomLogger.getLogger(LISaaSHttpRequestCorrector.class);

    private static final String LOGINSIGHT_ONPREM_API_URL = "http://localhost:9000";

    private ApiClient apiClient = new ApiClient(LOGINSIGHT_ONPREM_API_URL);
    private String username;
    private String password;

    public LISaaSHttpRequestCorrector(String username, String password) throws Exception {
        // Sets the API root before any login or header call.
        apiClient.setApiRoot("/api/v2");

        this.username = username;
        this.password = password;
    }

    @Override
    public Map<String, String> apply(String requestUri) {
        logger.info(String.format(
            "Generating authorization headers for an HTTP request from SaaS: '%s'.", requestUri));

        // Login happens only while there is no session; once one exists it is reused as is.
        if (StringUtils.empty(apiClient.getSessionId())) {
            this.authenticate();
        }

        return apiClient.generateAuthorizationHeader();
    }

    private void authenticate() {
        try {
            // A login failure is only logged, so header generation below runs with whatever
            // session the client holds.
            this.apiClient.login(this.username, this.password, Integer.MAX_VALUE);
        } catch (Exception e) {
            logger.error("Failed authenticating to API.", e);
        }
    }
}
