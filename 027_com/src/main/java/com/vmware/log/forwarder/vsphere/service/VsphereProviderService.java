/*
 * Serves three POST endpoints under one base path: testing a vCenter connection, listing ESXi
 * hosts, and configuring ESXi hosts to send syslog to this forwarder. handlePost routes each
 * request by its exact request URI. Each handler parses the JSON body, records request and outcome
 * metrics, and completes the supplied future. Connection tests reuse a cached VCSession when one
 * matches the credentials; otherwise they log in with a fresh VsphereConnector and log out
 * afterwards. Host configuration acknowledges the caller first, then does the work in the same
 * call and reports the result asynchronously through the Lemans gateway.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.ingestion.eventforwarding.TestConnectionResponse;
import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.UriUtils;
import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.client.VCSessionFactory;
import com.vmware.log.forwarder.vsphere.connector.VsphereConnector;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsReq;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsResp;
import com.vmware.log.forwarder.vsphere.dto.GetVsphereHostsResp;
import com.vmware.log.forwarder.vsphere.dto.Host;
import com.vmware.log.forwarder.vsphere.dto.SyslogTarget;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.utils.VsphereMetricsUtils;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.ext.web.RoutingContext;

import java.lang.invoke.MethodHandles;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes REST APIs to perform vSphere provider specific tasks:
 * connection test, listing ESXi hosts and configuring ESXi hosts.
 */
public class VsphereProviderService implements BaseService {
    /**
     * Base path from which all three endpoint paths below are built.
     */
    public static final String SELF_LINK = "/log-forwarder/vsphere/provider";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    public static final String CONNECTION_TEST_PATH = UriUtils.buildUriPath(SELF_LINK, "/connection/test");
    public static final String GET_HOSTS_PATH = UriUtils.buildUriPath(SELF_LINK, "/get/hosts");
    public static final String CONFIGURE_HOSTS_PATH = UriUtils.buildUriPath(SELF_LINK, "/configure/hosts");
    /**
     * Prefixed to STATUS_UPDATE_SERVICE_URI to form the gateway target, giving
     * "/vsphere-hosts-configure/lint/vsphere/provider/configure-hosts/status/update".
     */
    public static final String LEMANS_SELECTOR_NAME = "/vsphere-hosts-configure";
    public static final String STATUS_UPDATE_SERVICE_URI = "/lint/vsphere/provider/configure-hosts/status/update";

    @Override
    public void handlePost(CompletableFuture future, RoutingContext routingContext) {
        processPost(future, routingContext);
    }

    private void processPost(CompletableFuture future, RoutingContext routingContext) {
        // The full request URI is compared with equals, so a query string appended to a valid path
        // matches none of the branches and falls through to the default.
        String path = routingContext.request().uri();
        if (path.equals(CONNECTION_TEST_PATH)) {
            this.testVsphereConnection(future, routingContext);
        } else if (path.equals(GET_HOSTS_PATH)) {
            this.getESXiHosts(future, routingContext);
        } else if (path.equals(CONFIGURE_HOSTS_PATH)) {
            this.configureESXiHosts(future, routingContext);
        } else {
            // Any other URI completes the future with the no-argument setResponse, the same call
            // configureESXiHosts uses for its early acknowledgement.
            RequestUtils.setResponse(future);
        }
    }

    protected void testVsphereConnection(CompletableFuture future, RoutingContext routingContext) {
        VsphereMetricsUtils.markVsphereTestConnectionRequest();
        VsphereConfigDto config = Utils.fromJson(routingContext.getBodyAsString(), VsphereConfigDto.class);
        logger.info("received request to connection with vSphere " + config);
        //check if session is there with provided info then use same session to perform test connection
        //instead of creating a new session.. This will save some extra login
        boolean sessionExist = testConnectionWithExistingSession(future, config);
        if (sessionExist) {
            return;
        }
        logger.info("There is no existing session for host: {}, for test connection.", config.hostname);
        VsphereConnector connector = null;
        // These defaults assume success, and every failure branch below overwrites both values.
        int statusCode = 200;
        String errorMessage = "vCenter Connection Test Successful.";
        try {
            connector = new VsphereConnector(config);
            connector.connect();
            try {
                connector.login();
                logger.info("vSphere test connection successful for host " + config.hostname);
            } catch (InvalidLocaleFaultMsg| InvalidLoginFaultMsg | RuntimeFaultFaultMsg e) {
                logger.error("vSphere test connection failed on login:" + e.toString() + " for host " + config.hostname);
                statusCode = 500;
                errorMessage = "Test Connection failed: Invalid username or password";
            }
        } catch (UnknownHostException ex){
            logger.error("vSphere test connection failed due to unknown host " + ex.getMessage(), ex);
            statusCode = 500;
            errorMessage = "Name or service not known";
        } catch (Exception e) {
            logger.error("vSphere test connection failed connecting to " + config.hostname, e);
            // The cause selects the message. NoRouteToHostException is a subclass of
            // SocketException, so it must be tested first or it would be reported as a connection
            // reset.
            if(e.getCause() != null && e.getCause() instanceof NoRouteToHostException) {
                statusCode = 500;
                errorMessage = "HTTP transport error: No route to host (Host unreachable)";
            } else if(e.getCause() != null && e.getCause() instanceof SocketException){
                statusCode = 500;
                errorMessage = "HTTP transport error: Connection reset";
            } else {
                statusCode = 500;
                // Any other failure passes the exception's own message through as the response
                // text.
                errorMessage = e.getMessage();
            }
        } finally {
            // The finally block sends exactly one response, built from whatever status and message
            // the branches left, whether or not an exception occurred.
            TestConnectionResponse response = new TestConnectionResponse();
            response.statusCode = statusCode;
            response.response = errorMessage;
            VsphereMetricsUtils.markVsphereTestConnectionSuccess(statusCode == 200);
            RequestUtils.setResponse(future, response, ContentType.APPLICATION_JSON.toString(), new HashMap());
            try {
                // The connector stays null when its constructor threw, so there is nothing to log
                // out of.
                if (connector != null) {
                    connector.logout();
                }
            } catch (Exception e) {
                // Only logged, because the response has already been set and must not change.
                logger.error("Error while logging out of vCenter " + config.hostname, e);
            }
        }
    }

    private boolean testConnectionWithExistingSession(CompletableFuture future, VsphereConfigDto config) {
        // The lookup uses hostname, username and password. A null result means no match, and the
        // caller then performs a fresh login instead of using a session.
        VCSession vcSession = VCSessionFactory.getInstance().getSessionFor(config.hostname, config.username, config.password);
        if(vcSession == null) {
            return false;
        }
        logger.info("Test connection using existing session for host: {}", config.hostname);
        int statusCode = 200;
        String errorMessage = "vCenter Connection Test Successful.";
        TestConnectionResponse response = new TestConnectionResponse();
        try {
            vcSession.activateInactiveSession();
            // A non-null connection error after activation marks the test as failed and becomes
            // the response text.
            if (vcSession.getConnectionError() != null) {
                statusCode = 500;
                errorMessage = vcSession.getConnectionError();
            } else {
                logger.info("Test connection successful using existing session for host: {}", config.hostname);
            }
        }catch (Exception ex) {
            logger.error("Error while performing test connection with existing session ", ex);
            statusCode = 500;
            errorMessage = "Internal Server error";
        }
        response.statusCode = statusCode;
        response.response = errorMessage;
        VsphereMetricsUtils.markVsphereTestConnectionSuccess(statusCode == 200);
        RequestUtils.setResponse(future, response, ContentType.APPLICATION_JSON.toString(), new HashMap());
        return true;
    }

    protected void getESXiHosts(CompletableFuture future, RoutingContext routingContext) {
        VsphereMetricsUtils.markVsphereGetHostsRequest();
        try {
            VsphereConfigDto config = Utils.fromJson(routingContext.getBodyAsString(), VsphereConfigDto.class);
            // The forwarder's own host name is passed to getHosts as the target.
            String target = LogForwarderConfigProperties.logForwarderArgs.hostName;
            VimVsphereConfigurer configurer = new VimVsphereConfigurer();
            // Unlike the connection test, getOrCreateSession also takes the config id and creates
            // a session when none exists.
            VCSession vcSession = VCSessionFactory.getInstance().getOrCreateSession(config.id, config.hostname, config.username, config.password);
            vcSession.activateInactiveSession();
            Output<List<Host>> output;
            // A session connection error is returned in the body's error field with a null host
            // list, as a normal response rather than an exception. The non-empty error is also
            // recorded as a failure metric.
            if (vcSession.getConnectionError() != null) {
                logger.error("Error while fetching hosts: " + config.hostname + " error: " + vcSession.getConnectionError());
                output = new Output<>(vcSession.getConnectionError(), null);
            } else {
                output = configurer.getHosts(vcSession, target, false);
            }
            GetVsphereHostsResp resp = new GetVsphereHostsResp();
            resp.hosts = output.getOutput();
            resp.error = output.getError();
            VsphereMetricsUtils.markVsphereGetHostsSuccess(StringUtils.isEmpty(resp.error));
            RequestUtils.setResponse(future, resp, ContentType.APPLICATION_JSON.toString(), new HashMap());
        } catch (Exception ex) {
            logger.error("Error while fetching hosts ", ex);
            VsphereMetricsUtils.markVsphereGetHostsSuccess(false);
            // Exceptions, including a body that fails to parse, complete the future exceptionally
            // with status 500 and the exception message.
            RequestUtils.setException(future, new RuntimeException("Error while fetching hosts from VC"), HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), ex.getMessage());
        }
    }

    protected void configureESXiHosts(CompletableFuture future, RoutingContext routingContext) {
        VsphereMetricsUtils.markConfigureHostsRequest();
        ConfigureVsphereHostsReq request = null;
        boolean responseSent = false;
        try {
            request = Utils.fromJson(routingContext.getBodyAsString(), ConfigureVsphereHostsReq.class);
            // Any syslog target sent in the body is replaced, so the address is always this
            // forwarder's host name.
            request.syslogTarget = new SyslogTarget();
            request.syslogTarget.address = LogForwarderConfigProperties.logForwarderArgs.hostName;
            // The caller is acknowledged before any vCenter work starts, so the outcome reaches it
            // only through the status update. responseSent records this so the catch block never
            // completes the future twice.
            RequestUtils.setResponse(future);
            responseSent = true;
            VimVsphereConfigurer configurer = new VimVsphereConfigurer();
            VCSession vcSession = VCSessionFactory.getInstance().getOrCreateSession(request.credentials.id, request.credentials.hostname, request.credentials.username, request.credentials.password);
            vcSession.activateInactiveSession();
            ConfigureVsphereHostsResp response;
            if (vcSession.getConnectionError() != null) {
                response = new ConfigureVsphereHostsResp();
                response.error = vcSession.getConnectionError();
            } else {
                // Errors from configureHosts are carried in response.error rather than thrown.
                response = configurer.configureHosts(request, vcSession);
            }
            updateVsphereConfigRequestStatusUsingLemansClient(request, response);
            VsphereMetricsUtils.markConfigureHostsSuccess(StringUtils.isEmpty(response.error));
        } catch (Exception ex) {
            VsphereMetricsUtils.markConfigureHostsSuccess(false);
            logger.error("Error while configuring ESXi hosts ", ex);
            // Before the acknowledgement, for example when the body fails to parse, the failure
            // goes back directly as a 500. After it, the failure can only be reported through the
            // status update.
            if (!responseSent) {
                RequestUtils.setException(future, new RuntimeException("Error while configuring ESXi hosts"), HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), ex.getMessage());
                return;
            }
            ConfigureVsphereHostsResp response = new ConfigureVsphereHostsResp();
            response.error = "Error while configuring ESXi hosts";
            // Wrapped so that a failure while reporting the error is logged and does not escape
            // the handler.
            try {
                updateVsphereConfigRequestStatusUsingLemansClient(request, response);
            } catch (Exception e) {
                logger.error("Error while updating vSphere hosts configure request status ", e);
            }
        }
    }

    private void updateVsphereConfigRequestStatusUsingLemansClient(ConfigureVsphereHostsReq request,
            ConfigureVsphereHostsResp response) {
        // Copying the request's correlation fields lets the receiver match this update to the
        // original configure request.
        response.requestStatusId = request.requestStatusId;
        response.configure = request.configure;
        // Credentials can be null here when an exception was raised at the getOrCreateSession call
        // because the request had none.
        if (request.credentials != null) {
            response.vsphereConfigId = request.credentials.id;
        }
        // The gateway comes from the Lemans client registered under the forwarder's access key.
        LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
        GatewayClient gatewayClient = lemansClient.getGatewayClient();
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.POST, URI.create(LEMANS_SELECTOR_NAME + "" + STATUS_UPDATE_SERVICE_URI))
                .setBody(response);
        // Fire-and-forget: the method returns before the request completes, and the callback only
        // logs success or failure.
        gatewayClient.sendRequest(gatewayRequest)
                .whenComplete((resp, ex) -> {
                    if (ex != null) {
                        logger.error("Error while updating vSphere hosts configure request status, Error message: " + ex.getMessage());
                    } else {
                        logger.info("Updated vSphere hosts configure request status successfully for request " + response.requestStatusId);
                    }
                });
    }
}
