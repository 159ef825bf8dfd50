/*
 * Answers a GET with the build version information of the ingest, forwarder, xenon,
 * csp-auth-adapter and vmc forwarder components. It reads each one from a JVM system property into
 * an AboutState and writes that as JSON on the given future. Only GET is overridden; the other
 * verbs keep the not-supported defaults.
 */
package com.vmware.log.forwarder.services;

import com.vmware.ingestion.service.AboutInfoService;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.apache.http.entity.ContentType;

public class AboutInfoServiceV2 extends AboutInfoService implements BaseService {
    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        AboutState state = new AboutState();
        // System.getProperty returns null for an unset property, so a component whose property was
        // never set shows up as a null field in the response.
        state.ingestServiceGitVersion = System.getProperty("ops-ingest.git.properties");
        state.logForwarderGitVersion = System.getProperty("ops-log-forwarder.git.properties");
        state.xenonGitVersion = System.getProperty("xenon.git.properties");
        state.cspAuthAdapterVersion = System.getProperty("csp-auth-adapter.git.properties");
        state.vmcLogForwarderGitVersion = System.getProperty("vmc-log-forwarder.git.properties");
        RequestUtils.setResponse(future, state, ContentType.APPLICATION_JSON.toString(), new HashMap<>());
    }
}
