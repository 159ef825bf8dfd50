package com.vmware.ingestion.service;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.RequestRouter;
import com.vmware.xenon.common.Service;
import com.vmware.xenon.common.ServiceDocument;
import com.vmware.xenon.common.StatelessService;

import java.util.Collections;
import java.util.HashMap;

/**
 * Stateless GET endpoint that reports the build commit information of the bundled components.
 */
public class AboutInfoService extends StatelessService {

    public static final String SELF_LINK = "/ops/ingest/about";

    // Constant corresponds to the property file name from which we can get the git version information.
    public static final String VMC_LOG_FORWARDER_GIT_PROPERTIES_RESOURCE_NAME = "vmc-log-forwarder.git.properties";
    public static final String OPS_LOG_FORWARDER_GIT_PROPERTIES_RESOURCE_NAME = "ops-log-forwarder.git.properties";
    public static final String INGEST_GIT_COMMIT_PROPERTIES_RESOURCE_NAME = "ops-ingest.git.properties";
    public static final String XENON_GIT_COMMIT_PROPERTIES_RESOURCE_NAME = "xenon.git.properties";
    public static final String CSP_AUTH_ADAPTER_GIT_COMMIT_PROPERTIES_RESOURCE_NAME = "csp-auth-adapter.git.properties";


    /**
     * Container for different version information
     */
    public static class AboutState {
        /**
         * The git version of the ops-ingest repository
         */
        public String ingestServiceGitVersion;
        /**
         * the git version of the ops-log-forwarder repository
         */
        public String logForwarderGitVersion;
        /**
         * the git version of the xenon repository
         */
        public String xenonGitVersion;
        /**
         * the git version of the csp-auth-adapter repository
         */
        public String cspAuthAdapterVersion;
        /**
         * the git version of the vmc-log-forwarder repository
         */
        public String vmcLogForwarderGitVersion;
    }

    @Override
    public void authorizeRequest(Operation op) {

        op.complete();
    }

    @Override
    public void handleGet(Operation get) {
        // Each value is read from a JVM system property whose key is the matching resource file
        // name, not from the file itself. A property that was never set leaves its field null.
        AboutState state = new AboutState();
        state.ingestServiceGitVersion = System.getProperty(INGEST_GIT_COMMIT_PROPERTIES_RESOURCE_NAME);
        state.logForwarderGitVersion = System.getProperty(OPS_LOG_FORWARDER_GIT_PROPERTIES_RESOURCE_NAME);
        state.xenonGitVersion = System.getProperty(XENON_GIT_COMMIT_PROPERTIES_RESOURCE_NAME);
        state.cspAuthAdapterVersion = System.getProperty(CSP_AUTH_ADAPTER_GIT_COMMIT_PROPERTIES_RESOURCE_NAME);
        state.vmcLogForwarderGitVersion = System.getProperty(VMC_LOG_FORWARDER_GIT_PROPERTIES_RESOURCE_NAME);
        get.setBody(state);
        get.complete();
    }

    @Override
    public ServiceDocument getDocumentTemplate() {
        ServiceDocument d = super.getDocumentTemplate();
        // Describe the REST API using a service document.
        d.documentDescription.serviceRequestRoutes = new HashMap<>();
        RequestRouter.Route route = new RequestRouter.Route();
        route.action = Service.Action.GET;
        route.description = "Returns source code commit information";
        route.responseType = AboutState.class;
        d.documentDescription.serviceRequestRoutes.put(route.action, Collections.singletonList(route));
        return d;
    }

}
