/*
 * Drives the setup of a node through the local daemon's command interface: it bootstraps the node
 * as standalone, joins it to a primary as a worker, approves a joining worker, and issues join
 * tokens. Each public method checks the request's validation errors first and turns every
 * lower-level failure into an ApiProvidersException that carries an HTTP response code. Node type
 * is cached in two static flags that getNodeType fills in, so later type checks can skip the
 * daemon call. In a standalone setup the bootstrap must finish before the default admin user is
 * updated, because that update first checks that the node now reports itself as standalone.
 */
package com.vmware.loginsight.api.providers.deployment;

import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.BAD_REQUEST;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.CONFLICT;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.FORBIDDEN;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.INTERNAL_ERROR;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.UNAUTHORIZED;
import static com.vmware.loginsight.api.providers.ApiProvidersHelper.loadConfig;
import static com.vmware.loginsight.api.providers.ErrorBody.ErrorCode.DEPLOYMENT_ERROR;
import static com.vmware.loginsight.api.providers.ErrorBody.ErrorCode.FIELD_ERROR;

import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.JoinTokenManager;
import com.vmware.loginsight.daemon.protocol.commands.ApproveMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApproveMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.daemon.protocol.commands.SetNodeTypeRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetNodeTypeResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.shared.protocol.commands.StartupException;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeploymentProvider {

    private static final Logger logger = CustomLogger.getLogger(DeploymentProvider.class);
    /**
     * Three minutes in milliseconds (180000), narrowed to int for waitUntilBootstrapped.
     */
    private static final int BOOTSTRAP_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(3);

    /**
     * Shared provider, read and replaced only through the synchronized accessors below.
     */
    private static DeploymentProvider instance;

    /**
     * Retrieve or instantiate a DeploymentProvider
     */
    public static synchronized DeploymentProvider getInstance() {
        // Lazily created on first use; synchronization keeps concurrent first callers from
        // creating two instances.
        if (instance == null) {
            instance = new DeploymentProvider();
        }
        return instance;
    }

    /**
     * Marking the type as unknown makes the next isStandaloneInstance or isUnknownInstance call
     * ask the daemon again instead of trusting cached flags.
     */
    public static synchronized void setInstance(DeploymentProvider provider) {
        instance = provider;
        isUnknownNodeType.set(true);
    }

    /**
     * Both flags are written together in getNodeType. They are consulted only while
     * isUnknownNodeType is false, so the initial true value of isWorkerNodeType is never read as
     * an answer.
     */
    private static final AtomicBoolean isUnknownNodeType = new AtomicBoolean(true);
    private static final AtomicBoolean isWorkerNodeType = new AtomicBoolean(true);
    
    public boolean isStandaloneInstance() {
        // With a known type cached, any type other than WORKER counts as standalone and no daemon
        // call is made.
        if (!isUnknownNodeType.get()) {
            return !(isWorkerNodeType.get());
        }
        return getNodeType() == StrataNodeType.STANDALONE;
    }
    
    public boolean isUnknownInstance() {
        // A cached known type means the node is configured, so no daemon call is needed; otherwise
        // getNodeType asks the daemon and refreshes the cache.
        if (!isUnknownNodeType.get()) {
            return false;
        }
        return getNodeType() == StrataNodeType.UNKNOWN;
    }

    /**
     * Deploy this instance as standalone
     */
    public void setupStandalone(DeployMasterRequest instanceRequest) throws ApiProvidersException {
        // Validation runs before anything is changed, so a bad request leaves the node untouched.
        ValidationErrors vErrors = instanceRequest.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(BAD_REQUEST, FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
        // Only the default admin name is accepted, and it is checked before bootstrapping so a
        // rejected request never changes the node type.
        if (!instanceRequest.getUser().getUserName().equals(User.ADMIN_USER.getUserName())) {
            throw new ApiProvidersException(UNAUTHORIZED, "First launch user name should match default user's name");
        }
        checkNotDeployed();

        // The order is required: updateFirstLaunchUser refuses to run unless the node already
        // reports as standalone.
        bootstrapStandalone();
        updateFirstLaunchUser(instanceRequest);
    }

    protected void bootstrapStandalone() throws ApiProvidersException {
        logger.info("Bootstrapping instance as standalone..");
        try {
            // The local daemon is told to become STANDALONE, then waited on twice: first for
            // bootstrap (bounded by BOOTSTRAP_TIMEOUT), then for its services to start.
            SetNodeTypeRequest req = new SetNodeTypeRequest()
                    .setNodeType(StrataNodeType.STANDALONE);

            DaemonCommands.Iface dcClient = DaemonCommandsClientPools.getInstance().getLocalClientStub();
            SetNodeTypeResult nodeResult = dcClient.setNodeType(req);
            // A daemon-reported failure is rethrown so that the catch below handles it the same
            // way as transport errors.
            if (!nodeResult.succeed) {
                throw new RuntimeException(nodeResult.getError());
            }
            dcClient.waitUntilBootstrapped(BOOTSTRAP_TIMEOUT);
            logger.info("Bootstrapped.. Starting services..");
            dcClient.waitUntilStarted();
            logger.info("Instance started");
        } catch (Exception e) {
            // Every failure, including a bootstrap timeout, reaches the client as the same
            // INTERNAL_ERROR; the cause is only logged.
            logger.error("Error starting new deployment", e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEPLOYMENT_ERROR, null, "Error starting new deployment");
        }
    }

    public DeployResponse joinExisting(JoinClusterRequest instanceRequest, String authHeader) throws ApiProvidersException {
        ValidationErrors vErrors = instanceRequest.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(BAD_REQUEST, FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
        checkNotDeployed();

        logger.info("Bootstrapping instance as worker..");
        SetNodeTypeResult result = null;
        // A missing acceptCert is treated as false, which also keeps the boolean unboxing in
        // verifyCertificate from failing on null.
        if(instanceRequest.getAcceptCert() == null) {
            instanceRequest.setAcceptCert(false);
        }
        // The primary's certificate is checked before the daemon is contacted. An untrusted
        // certificate with acceptCert false ends the join with an SSL error.
        verifyCertificate(instanceRequest.getMasterFQDN(), instanceRequest.getAcceptCert());
        try {
            StrataNodeInfo masterInfo = new StrataNodeInfo()
                    .setHost(instanceRequest.getMasterFQDN())
                    .setPort(instanceRequest.getMasterPort());
            // The bearer token in the caller's auth header becomes the join token sent to the
            // primary.
            result = bootstrapWorker(masterInfo, StringUtils.extractTokenFromHeader(authHeader));
        } catch (Exception e) {
            String err = "Error joining deployment";
            logger.error(err, e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEPLOYMENT_ERROR, null, err);
        }
        // Bootstrap itself succeeded, but the primary's answer was a refusal, which is reported as
        // FORBIDDEN.
        if (!result.succeed) {
            String err = "Master denied join request: " + result.getError();
            try {
                // If the error text is a JSON object with a non-empty "key", that key replaces the
                // message: an error of {"key":"X"} yields "X". Plain text, or JSON without "key",
                // throws JSONException, and the default "Master denied join request: ..." message
                // is kept.
                JSONObject obj = new JSONObject(result.getError());
                if (StringUtils.notEmpty((String) obj.get("key"))) {
                    err = obj.get("key").toString();
                }
            } catch (JSONException ignored) {}
            logger.error(err);
            throw new ApiProvidersException(FORBIDDEN, DEPLOYMENT_ERROR, null, err);
        }
        // A success result without worker details cannot produce a response, so it is reported as
        // a bad primary.
        StrataNodeInfo workerInfo = result.getWorkerInfo();
        if (workerInfo == null) {
            String err = "Master node is invalid";
            logger.error(err);
            throw new ApiProvidersException(BAD_REQUEST, DEPLOYMENT_ERROR, null, err);
        }
        // The response gives the caller the worker's address, port and token, which approveWorker
        // later expects on the primary side.
        DeployResponse response = new DeployResponse();
        response.setMasterAddress(instanceRequest.getMasterFQDN());
        response.setWorkerAddress(workerInfo.getHost());
        response.setWorkerPort(workerInfo.getPort());
        response.setWorkerToken(workerInfo.getToken());
        response.setMasterUiPort(result.getMasterWebuiPort());
        return response;
    }

    public ApproveWorkerResponse approveWorker(ApproveWorkerRequest membershipRequest) throws ApiProvidersException {
        ValidationErrors vErrors = membershipRequest.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(BAD_REQUEST, FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
        logger.info("Requesting instance to approve worker..");
        // Any failure in approval, lookup or config loading becomes a single INTERNAL_ERROR.
        try {
            return approveMembership(membershipRequest);
        } catch (Exception e) {
            logger.error("Error joining deployment", e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEPLOYMENT_ERROR, null, "Cannot approve worker membership");
        }
    }

    protected ApproveWorkerResponse approveMembership(ApproveWorkerRequest membershipRequest) throws Exception {
        ApproveMembershipRequest request = new ApproveMembershipRequest();

        // The worker is identified to the daemon by host, port and token together; the approved
        // flag decides whether it is accepted or rejected.
        StrataNodeInfo workerInfo = new StrataNodeInfo();
        workerInfo.setHost(membershipRequest.getWorkerAddress());
        workerInfo.setPort(membershipRequest.getWorkerPort());
        workerInfo.setToken(membershipRequest.getWorkerToken());

        request.setWorkerInfo(workerInfo);
        request.setApproved(membershipRequest.getApproved());

        DaemonCommands.Iface dcClient = DaemonCommandsClientPools.getInstance().getLocalClientStub();
        ApproveMembershipResult result = dcClient.approveMembership(request);

        // A daemon-reported failure is rethrown so that approveWorker maps it like any other
        // error.
        if (!result.succeed) {
            throw new RuntimeException(result.getError());
        }
        ApproveWorkerResponse response = new ApproveWorkerResponse();
        response.setClusterNode(new ApproveWorkerResponse.ClusterNode());

        // Members are read after the approval so that the worker's current status is reported.
        GetMembersResult members = dcClient.getMembers();

        for (StrataNodeInfo node : members.getWorkers()) {
            // Tokens are matched case-insensitively. If no worker matches, the response keeps an
            // empty ClusterNode.
            if (!node.getToken().equalsIgnoreCase(membershipRequest.getWorkerToken())) {
                continue;
            }
            // UUID.fromString throws IllegalArgumentException for a token that is not in UUID
            // form, which approveWorker turns into INTERNAL_ERROR.
            response.getClusterNode().setToken(UUID.fromString(node.getToken()));
            response.getClusterNode().setHostname(node.getHost());
            response.getClusterNode().setStatus(node.getStatus());
            response.getClusterNode().setFullVersion(node.getVersion());
            break;
        }

        DistributedConfig distConfig = loadConfig(DistributedConfig.class);
        // The primary hostname comes from the distributed config entry for the current host, not
        // from the daemon's member list.
        response.setMasterHostname(distConfig.getDaemonForCurrentHost().getHost());
        return response;
    }

    /**
     * The result is returned unchecked; joinExisting decides how to treat succeed and the error
     * text.
     */
    protected SetNodeTypeResult bootstrapWorker(StrataNodeInfo masterInfo, String joinToken) throws TException {
        SetNodeTypeRequest req = new SetNodeTypeRequest()
                .setMasterInfo(masterInfo)
                .setNodeType(StrataNodeType.WORKER)
                .setJoinToken(joinToken);

        SetNodeTypeResult result = DaemonCommandsClientPools.getInstance().getLocalClientStub().setNodeType(req);

        return result;
    }

    protected StrataNodeType getNodeType() {
        // If the daemon cannot be reached, the type stays UNKNOWN, so a transport failure looks
        // like an unconfigured node and is only logged.
        StrataNodeType nodeType = StrataNodeType.UNKNOWN;
        try {
            DaemonCommands.Iface dcClient = DaemonCommandsClientPools.getInstance().getLocalClientStub();
            nodeType = dcClient.getNodeType();
        } catch (TException e) {
            logger.warn("Cannot obtain node type", e);
        }
        // Caching UNKNOWN keeps isUnknownNodeType true, so the next check asks the daemon again;
        // any known type is cached and served from the flags from then on.
        isUnknownNodeType.set(nodeType == StrataNodeType.UNKNOWN);
        isWorkerNodeType.set(nodeType == StrataNodeType.WORKER);

        return nodeType;
    }

    /**
     * A node is deployed once it has a type and its default user a password of its own (which the
     * first launch sets); such a node takes no first launch or join again.
     */
    private void checkNotDeployed() throws ApiProvidersException {
        try {
            if (!isUnknownInstance() && new RBACUserDAO().findLocalUser(User.ADMIN_USER.getUserName())
                    .getAuthHistory().getLastPasswordChangeTimestamp() > 0) {
                throw new ApiProvidersException(CONFLICT, "First launch user's password has already been updated");
            }
        } catch (CassandraException | RBACException e) {
            logger.error("Failed to obtain default user", e);
            throw new ApiProvidersException(INTERNAL_ERROR, "Failed to obtain default user");
        }
    }

    protected void updateFirstLaunchUser(DeployMasterRequest instanceRequest) throws ApiProvidersException {
        // This either uses the cached type or asks the daemon, so it confirms the bootstrap above
        // really left the node standalone.
        if (!isStandaloneInstance()) {
            logger.error("Bootstrap via API is incomplete");
            throw new ApiProvidersException(INTERNAL_ERROR, "Bootstrap via API is incomplete");
        }
        RBACUser rbacUser;
        try {
            // The default admin is looked up as a local user; a database failure is reported as
            // INTERNAL_ERROR.
            rbacUser = new RBACUserDAO(DirectoryManager.getInstance().makeAdProvider()).findLocalUser(User.ADMIN_USER.getUserName());
        } catch (CassandraException e) {
            logger.error("Failed to obtain default user", e);
            throw new ApiProvidersException(INTERNAL_ERROR, "Failed to obtain default user");
        }

        DeployMasterRequest.User firstRequester = instanceRequest.getUser();
        try {
            rbacUser.setEmail(firstRequester.getEmail());
            // Whether the stricter password policy applies to the new password is read from the
            // authentication config.
            rbacUser.setPassword(firstRequester.getPassword(), getAuthenticationConfig().getDodPasswordPolicyEnabled());
        } catch (RBACException e) {
            logger.error("Cannot update default user", e);
            throw new ApiProvidersException(INTERNAL_ERROR, "Cannot update default user");
        }

        try {
            // Logging in with the submitted name and password yields the admin's UUID, which is
            // stored on the shared ADMIN_USER object. Any authentication failure is reported as
            // CONFLICT.
            User user = getAuthenticator().authenticate(new AuthenticationRequest(firstRequester.getUserName(), firstRequester.getPassword()));
            User.ADMIN_USER.setUuid(user.getUuid());
        } catch (AuthenticationException | UserNotFoundException e) {
            logger.info("First launch user's password has already been updated", e);
            throw new ApiProvidersException(CONFLICT, "First launch user's password has already been updated");
        }
    }

    private ApiServerConfig getApiServerConfig() throws ApiProvidersException {
        return loadConfig(ApiServerConfig.class);
    }
    private AuthenticationConfig getAuthenticationConfig() throws ApiProvidersException {
        return loadConfig(AuthenticationConfig.class);
    }
    private IAuthenticator getAuthenticator() throws ApiProvidersException {
        //If there is a problem during the configuring the authentication, the authenticator will not be created
        return new Authenticator( getAuthenticationConfig());
    }

    /**
     * Blocks until the local daemon reports that it has started. Startup failures and
     * communication failures get different messages but the same INTERNAL_ERROR code.
     */
    public void waitUntilStarted() throws ApiProvidersException {
        try {
            DaemonCommands.Iface dcClient = DaemonCommandsClientPools.getInstance().getLocalClientStub();
            dcClient.waitUntilStarted();
        } catch (StartupException e) {
            logger.error("Startup failures detected", e);
            throw new ApiProvidersException(INTERNAL_ERROR, "Startup failures detected");
        } catch (TException e) {
            logger.error("Failed to wait until start of the server", e);
            throw new ApiProvidersException(INTERNAL_ERROR, "Failed to wait until start of the server");
        }
    }

    private void verifyCertificate(String host, boolean acceptCert) throws ApiProvidersException {
        try {
            // The host is checked on the standard HTTPS port 443 whatever master port the request
            // gave; only CustomCertificateException is handled here.
            UrlConnectionManager.checkSslCertificate(host, 443);
        } catch (CustomCertificateException e) {
            handleCustomCertificateException(e, acceptCert, host);
        }
    }

    private void handleCustomCertificateException(CustomCertificateException e, boolean acceptCert, String hostname) throws ApiProvidersException {
        // With acceptCert true the untrusted certificate is ignored and the join goes ahead.
        if (!acceptCert) {
            reportCustomCertificateError(e, hostname);
        }
    }

    private void reportCustomCertificateError(CustomCertificateException e, String hostname) throws ApiProvidersException {
        logger.error(String.format("certificate is not trusted. hostname:%s.", hostname));
        // The error body carries details of the first certificate offered for acceptance, so the
        // client can inspect it before retrying with acceptCert true.
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                (new ErrorBody(
                        "SSL connection failed. Primary node certificate is not trusted." +
                                "Use \\\u201cacceptCert\\\u201c:true in request to automatically accept not trusted certificate.",
                        ErrorBody.ErrorCode.SSL_ERROR,
                        new CertificateInfoResponse(SslCertificateManager.
                                getCertificateInfo(e.getCertificatesToAccept()[0])))));
    }

    public HashMap<String, String> getJoinToken() throws MissingConfigurationException, ApiProvidersException {
        DistributedConfig distributedConfig = APIConfigManager.getInstance().getDistributedConfig();
        // No token is issued once the distributed config lists 18 or more daemons.
        if (distributedConfig.getDaemons().size() >= 18) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                     "Unable to join new nodes. The maximum capacity of nodes has been reached");
        }

        JoinTokenManager joinTokenManager = JoinTokenManager.getInstance();
        // A second limit applies to outstanding tokens: while too many are still valid, the
        // request is refused rather than queued.
        if(joinTokenManager.isTokensMaxCountReached()){
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                "New tokens cannot be generated at this time." +
                                "Tokens will be generated once the previously generated tokens have expired.");
        }
        // The response is a single-entry map under "token", holding the newly generated token.
        HashMap<String, String> response = new HashMap<>();
        response.put("token", joinTokenManager.generateToken());
        return response;
    }
}
