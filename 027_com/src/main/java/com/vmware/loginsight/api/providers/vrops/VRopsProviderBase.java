/*
 * Provides the shared steps for managing the vROps integration: reading the stored VropsConfig,
 * checking and completing incoming requests, building a config from a request, testing the
 * connection, writing the config through the local daemon, and registering or unregistering launch
 * in context through VropsAdapter. Failures are reported as ApiProvidersException, with the HTTP
 * code and inner VRopsError chosen from the kind of failure. The three-argument testConnection is
 * the strict check: it may trust a certificate and retry once. The two-argument form turns its
 * non-certificate failures into warnings. enableLaunchInContext runs the strict check first, so an
 * unreachable host makes registration fail rather than produce a warning.
 */
package com.vmware.loginsight.api.providers.vrops;

import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.BAD_GATEWAY;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.BAD_REQUEST;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.CONFLICT;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.GATEWAY_TIMEOUT;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.INTERNAL_ERROR;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.NOT_FOUND;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.vrops.VRopsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.vrops.VropsAdapter;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.Logger;

public class VRopsProviderBase {

    private final static Logger logger = CustomLogger.getLogger(VRopsProviderBase.class);
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    /**
     * Product name placed into log lines and client-facing error messages.
     */
    protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

    /**
     * Returns null instead of throwing when no vROps section exists, so callers must handle both
     * null and an empty location.
     */
    protected VropsConfig getVRopsConfig() {
        try {
            return APIConfigManager.getInstance().getVRopsConfig();
        } catch (MissingConfigurationException ex) {
            return null;
        }
    }

    /**
     * Calls the two-argument setLaunchInContext and never lets its ApiProvidersException out. The
     * message is appended to any existing warning: warning "Connection test failed: X" plus
     * failure Y gives "Connection test failed: X ; Cannot register launch in context: Y".
     */
    protected void setLaunchInContext(final VropsConfig newConfig, final boolean enableLaunchInContext, final VRopsConfigResponse response) throws ApiProvidersException {
        try {
            setLaunchInContext(newConfig, enableLaunchInContext);
        } catch (ApiProvidersException ex) {
            String licWarning = "Cannot register launch in context: " + ex.getMessage();
            String warning = response.getWarning();

            if (warning != null && !warning.isEmpty()) {
                response.setWarning(warning + " ; " + licWarning);
            } else {
                response.setWarning(licWarning);
            }
        }
    }

    /**
     * The flag is a primitive boolean, so isTrue or isFalse always matches and exactly one of
     * enable or disable runs.
     */
    protected void setLaunchInContext(VropsConfig config, boolean enableLaunchInContext) throws ApiProvidersException {
        if (BooleanUtils.isTrue(enableLaunchInContext)) {
            enableLaunchInContext(config);
        } else if (BooleanUtils.isFalse(enableLaunchInContext)) {
            disableLaunchInContext(config);
        }
    }

    protected void enableLaunchInContext(final VropsConfig config) throws ApiProvidersException {
        // Strict test with acceptCert false: any failure, including an untrusted certificate,
        // throws here and no certificate is accepted.
        testConnection(config, false, null);

        try {
            // Unlike the test adapter, this one gets the UI, auth, load balancer and distributed
            // configs, which registration uses together with the vROps config.
            VropsAdapter vropsAdapter = VropsAdapter.factory(config,
                    APIConfigManager.getInstance().getLogUiConfig(),
                    DirectoryManager.getInstance().getAuthConfig(),
                    APIConfigManager.getInstance().getLoadBalancerConfig(),
                    APIConfigManager.getInstance().getDistributedConfig());
            try {
                vropsAdapter.registerLogInsight();
            } catch (NotFoundException e) {
                raiseApiProvidersException(NOT_FOUND, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, null, VRopsError.VROPS_NOT_FOUND);
            }

            // The state is read back after registering. Only registeredCorrectHost counts as
            // success; each listed state maps to BAD_GATEWAY with its own inner error, and any
            // other state to INTERNAL_ERROR.
            VropsAdapter.LogInsightAdapterState logInsightAdapterState = vropsAdapter.getLogInsightAdapterState();
            if (!(logInsightAdapterState.equals(VropsAdapter.LogInsightAdapterState.registeredCorrectHost))) {
                ApiProvidersException.HttpResponseCode code;
                Enum<?> innerErrorCode;

                switch (logInsightAdapterState) {
                    case uninitialized:
                        code = BAD_GATEWAY;
                        innerErrorCode = VRopsError.HTTP_POST_ADAPTER_INITIALIZATION_FAILURE;
                        break;
                    case connectionError:
                        code = BAD_GATEWAY;
                        innerErrorCode = VRopsError.VROPS_CONNECTION_FAILURE;
                        break;
                    case adapterMissing:
                        code = BAD_GATEWAY;
                        innerErrorCode = VRopsError.VROPS_ADAPTER_MISSING;
                        break;
                    case registeredAdapter:
                        code = BAD_GATEWAY;
                        innerErrorCode = VRopsError.HOST_OBJECT_MISSING;
                        break;
                    default:
                        throw new ApiProvidersException(INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
                }

                raiseApiProvidersException(code, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, null, innerErrorCode);
            }
        } catch (ApiProvidersException ex) {
            // Rethrown unchanged so the specific codes chosen above are not replaced by the
            // generic handlers below.
            throw ex;
        } catch (ParsingException e) {
            // Parsing failures get their own log line, but the client receives the same generic
            // INTERNAL_ERROR as any other failure.
            logger.error(OPS_PRODUCT_NAME + " registration test threw a parsing exception", e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        } catch (Exception e) {
            logger.error(OPS_PRODUCT_NAME + " registration failed", e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    protected void disableLaunchInContext(final VropsConfig config) throws ApiProvidersException {
        try {
            VropsAdapter vropsAdapter = VropsAdapter.factory(config,
                    APIConfigManager.getInstance().getLogUiConfig(),
                    DirectoryManager.getInstance().getAuthConfig(),
                    APIConfigManager.getInstance().getLoadBalancerConfig(),
                    APIConfigManager.getInstance().getDistributedConfig());

            vropsAdapter.unregisterLogInsightAdapter();
            // Success is judged by asking the adapter whether this instance is still a registered
            // resource after unregistering. If it is, the error names the location and the current
            // adapter state.
            if (vropsAdapter.isThisRegisteredResource()) {
                VropsAdapter.LogInsightAdapterState logInsightAdapterState = vropsAdapter.getLogInsightAdapterState();
                logger.error("Unable to unregister with " + OPS_PRODUCT_NAME + ". Current state: " + logInsightAdapterState);
                throw new ApiProvidersException(INTERNAL_ERROR,
                        "Launch in context still enabled for " + config.getLocation() + ". (Current state: " + logInsightAdapterState + ")");
            }
        } catch (ApiProvidersException ex) {
            throw ex;
        } catch (NotFoundException e) {
            logger.error(OPS_PRODUCT_NAME + " unregistration failed", e);
            // A missing vROps resource is reported as NOT_FOUND with VROPS_NOT_FOUND instead of
            // the generic INTERNAL_ERROR below.
            raiseApiProvidersException(NOT_FOUND, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, null, VRopsError.VROPS_NOT_FOUND);
        } catch (Exception e) {
            logger.error(OPS_PRODUCT_NAME + " unregistration failed", e);
            throw new ApiProvidersException(INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    protected VRopsConfigResponse testConnection(final VRopsRequest request) throws ApiProvidersException {
        // Builds the config from the raw request, taking verifySslCertificate from the stored
        // config, and runs the strict test with the request's acceptCert.
        return testConnection(constructConfig(request), request.getAcceptCert(), null);
    }

    protected VRopsConfigResponse testConnection(final VropsConfig config, final boolean acceptCert, final VRopsConfigResponse testResponse) throws ApiProvidersException {
        // On the retry the caller's response is reused, so the info text set before the recursive
        // call survives.
        VRopsConfigResponse testResponse_ = (testResponse == null ? new VRopsConfigResponse() : testResponse);

        // Only the vROps config is passed; the other configs are null, since this adapter is used
        // just for testConnection.
        VropsAdapter adapter = VropsAdapter.factory(config, null, null, null, null);

        // Starting value; on the normal path adapter.testConnection overwrites it. Any code not
        // listed in the switch below, including this one, ends in INTERNAL_ERROR.
        int responseCode = -2;
        String errorMessage = null;
        try {
            // With verification on, the certificate at the location on port 443 is checked before
            // the adapter call. A CustomCertificateException from either call lands in the catch
            // below.
            if (config.isVerifySslCertificate()) {
                UrlConnectionManager.checkSslCertificate(config.getLocation(), 443);
            }
            responseCode = adapter.testConnection();
        } catch (CustomCertificateException ex) {
            if (acceptCert) {
                logger.info(String.format("Automatically trusting " + OPS_PRODUCT_NAME + " certificate. hostname:%s", config.getLocation()));
                // The first certificate of the reported chain is trusted under an alias built from
                // the location. The retry passes acceptCert false, so a second certificate failure
                // throws instead of looping.
                ApiProvidersHelper.acceptCert(ex.getCertificatesToAccept()[0], CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.VROPS, config.getLocation()));
                testResponse_.setInfo("The SSL certificate was automatically accepted");
                return testConnection(config, false, testResponse_);
            } else {
                logger.error(String.format("%s certificate is not trusted. hostname:%s, user:%s.", OPS_PRODUCT_NAME, config.getLocation(), config.getUsername()));
                // Carries the certificate details so the client can inspect them and resend with
                // acceptCert true. This is the one code the two-argument testConnection rethrows
                // instead of turning into a warning.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                        new ErrorBody("SSL connection failed. " + OPS_PRODUCT_NAME + " certificate is not trusted. Use \"acceptCert\":true in request to automatically accept not trusted certificate.", ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR,
                                new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0]))));
            }
        }

        if (responseCode != 200) {
            ApiProvidersException.HttpResponseCode code;
            Enum<?> innerErrorCode;
            // Mapping: -1 gives GATEWAY_TIMEOUT, 400 and 500 give BAD_GATEWAY, and 401 or 403 give
            // BAD_REQUEST with UNAUTHORIZED. Any other code, such as 404, takes the default
            // branch.
            switch (responseCode) {
                case -1: // connection could not be established
                    code = GATEWAY_TIMEOUT;
                    innerErrorCode = VRopsError.HOST_CONNECTION_PROBLEM;
                    break;
                case 400:
                    code = BAD_GATEWAY;
                    errorMessage = "Host does not seem to be a " + OPS_PRODUCT_NAME + " server";
                    innerErrorCode = VRopsError.HOST_CONNECTION_PROBLEM;
                    break;
                case 401:
                case 403:
                    code = BAD_REQUEST;
                    innerErrorCode = VRopsError.UNAUTHORIZED;
                    break;
                case 500:
                    code = BAD_GATEWAY;
                    errorMessage = VRopsError.errorsMap.get(VRopsError.VROPS_CONNECTION_FAILURE);
                    innerErrorCode = VRopsError.VROPS_CONNECTION_FAILURE;
                    break;
                default:
                    logger.error("Unable to perform connection test.");
                    throw new ApiProvidersException(INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
            }
            // errorMessage stays null for -1, 401 and 403, so only the inner error code describes
            // those cases.
            raiseApiProvidersException(code, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, errorMessage, innerErrorCode);
        }

        return testResponse_;
    }

    /**
     * Serializes just this one section into config XML and sends it to the local daemon through
     * setConfig. Any failure, whether in XML generation or the RPC, is logged with its cause and
     * reaches the client as the generic INTERNAL_ERROR.
     */
    protected void setVRopsConfig(final IConfigSectionHandler config) throws ApiProvidersException {
        try {
            SetConfigRequest setConfigRequest = new SetConfigRequest().setConfigBlob(ConfigWriter.generateConfigXml(
                    Arrays.<IConfigSectionHandler>asList(config), (java.io.Reader) null, true)).setConfigGeneration(-42);
            DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(setConfigRequest);
        } catch (Exception ex)  {
            logger.error("Unable to set " + OPS_PRODUCT_NAME + " config.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Lenient test: copies the warning and info from the strict test into a fresh response. Any
     * failure other than SSL_CERTIFICATE_ERROR becomes a warning, so a 401 from the server yields
     * "Connection test failed: ..." and the caller still stores the config.
     */
    protected VRopsConfigResponse testConnection(final VropsConfig newConfig, final boolean acceptCert) throws ApiProvidersException {
        VRopsConfigResponse response = new VRopsConfigResponse();
        try {
            VRopsConfigResponse testResponse = testConnection(newConfig, acceptCert, null);
            response.setWarning(testResponse.getWarning());
            response.setInfo(testResponse.getInfo());
        } catch (ApiProvidersException ex) {
            if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR) {
                throw ex;
            }
            response.setWarning("Connection test failed: " + ex.getMessage());
        }
        return response;
    }

    /**
     * Copies request fields, turning a null target into "" and null alerts or metric flags into
     * true. The SSL verification flag never comes from the request: it is taken from the stored
     * config, or set to true when no section exists.
     */
    public VropsConfig constructConfig(final VRopsRequest request) {
        VropsConfig config = new VropsConfig();
        config.setLocation(request.getHostname());
        config.setUsername(request.getUsername());
        config.setPassword(request.getPassword());
        config.setTarget(request.getTarget() != null ? request.getTarget() : "");
        config.setEnabled(request.getEnableAlertsIntegration() != null ? request.getEnableAlertsIntegration() : true);
        config.setEnableMetricCalculation(request.getEnableMetricCalculation() != null ? request.getEnableMetricCalculation() : true);

        try {
            config.setVerifySslCertificate(APIConfigManager.getInstance().getVRopsConfig().isVerifySslCertificate());
        } catch (MissingConfigurationException e) {
            config.setVerifySslCertificate(true);
        }

        return config;
    }

    protected void raiseApiProvidersException(final ApiProvidersException.HttpResponseCode httpCode, final ErrorBody.ErrorCode commonErrorCode, final String commonMessage, final Enum<?> innerErrorCode)
            throws ApiProvidersException {
        ApiProvidersHelper.raiseApiProvidersException(httpCode, commonErrorCode, commonMessage, innerErrorCode, VRopsError.errorsMap);
    }

    /**
     * Checks in order: null body, the request's own add rules, then the conflict check, so a POST
     * never overwrites an existing config. Missing flags are set to true only after all checks
     * pass.
     */
    protected void validateRequestForAdd(final VRopsRequest request, final VropsConfig oldConfig) throws ApiProvidersException {

        validateRequest(request);

        request.validateVRopsRequestForAdd();

        if (oldConfig != null && StringUtils.notEmpty(oldConfig.getLocation())) {
            raiseApiProvidersException(CONFLICT, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, OPS_PRODUCT_NAME + " integration is already configured.", VRopsError.CONFIGURATION_ALREADY_EXIST);
        }

        if (request.getEnableAlertsIntegration() == null) {
            request.setEnableAlertsIntegration(true);
        }
        if (request.getEnableLaunchInContext() == null) {
            request.setEnableLaunchInContext(true);
        }
        if (request.getEnableMetricCalculation() == null) {
            request.setEnableMetricCalculation(true);
        }
    }

    protected void validateRequestForUpdate(final VRopsRequest request, final VropsConfig oldConfig) throws ApiProvidersException {

        validateRequest(request);

        request.validateVRopsRequestForUpdate();

        // Unlike replace, a missing config here is reported as BAD_REQUEST rather than NOT_FOUND.
        if (oldConfig == null || StringUtils.empty(oldConfig.getLocation())) {
            raiseApiProvidersException(BAD_REQUEST, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, OPS_PRODUCT_NAME + " integration is not configured, so it cannot be updated.", VRopsError.CONFIGURATION_DOES_NOT_EXIST);
        }

        // The hostname may be omitted or repeated but not changed. With "ops1" stored, a request
        // for "ops2" throws, while "ops1" or null continues with "ops1".
        if (request.getHostname() != null && !request.getHostname().equals(oldConfig.getLocation())) {
            raiseApiProvidersException(BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, OPS_PRODUCT_NAME + " cannot be updated via PATCH request, please use PUT instead.", VRopsError.VROPS_UPDATE_ERROR);
        }
        request.setHostname(oldConfig.getLocation());

        if (request.getEnableAlertsIntegration() == null) {
            request.setEnableAlertsIntegration(oldConfig.getEnabled());
        }
        if (request.getEnableLaunchInContext() == null) {
            request.setEnableLaunchInContext(VRopsResponse.checkLaunchInContext(oldConfig));
        }
        if (request.getUsername() == null) {
            request.setUsername(oldConfig.getUsername());
        }
        if (request.getPassword() == null) {
            // Filled with the decrypted stored password so the connection test can authenticate.
            // When that value is non-empty, createNewConfig does not copy the encrypted one.
            request.setPassword(oldConfig.unencryptedPassword());
        }
        if (request.getEnableMetricCalculation() == null) {
            request.setEnableMetricCalculation(oldConfig.getEnableMetricCalculation());
        }
    }

    /**
     * Uses the same request rules as add but requires an existing config. Missing flags default to
     * true rather than to the stored values, unlike update.
     */
    protected void validateRequestForReplace(final VRopsRequest request, final VropsConfig oldConfig) throws ApiProvidersException {

        validateRequest(request);

        request.validateVRopsRequestForAdd();

        if (oldConfig == null || StringUtils.empty(oldConfig.getLocation())) {
            raiseApiProvidersException(NOT_FOUND, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, "Please use POST method instead of PUT if you are trying to add new " + OPS_PRODUCT_NAME + " configuration.", VRopsError.CONFIGURATION_DOES_NOT_EXIST);
        }

        if (request.getEnableAlertsIntegration() == null) {
            request.setEnableAlertsIntegration(true);
        }
        if (request.getEnableLaunchInContext() == null) {
            request.setEnableLaunchInContext(true);
        }
        if (request.getEnableMetricCalculation() == null) {
            request.setEnableMetricCalculation(true);
        }
    }

    /**
     * A null body throws with FIELD_ERROR; any other request passes unchanged.
     */
    protected void validateRequest(final VRopsRequest request) throws ApiProvidersException{
        if (request == null) {
            raiseApiProvidersException(BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, "Request body cannot be null.", VRopsError.VROPS_UPDATE_ERROR);
        }
    }

    protected VropsConfig createNewConfig(final VRopsRequest request, final VropsConfig oldConfig) throws ApiProvidersException {
        // A null or empty target is replaced with ApiProvidersHelper.getValidTarget() before the
        // config is built.
        if (request.getTarget() == null || StringUtils.empty(request.getTarget())) {
            request.setTarget(ApiProvidersHelper.getValidTarget());
        }

        VropsConfig newConfig = constructConfig(request);

        // A null or empty password means the password is unchanged, so the encrypted password from
        // oldConfig is copied over the one constructConfig set.
        if (request.getPassword() == null || request.getPassword().isEmpty()) { // Password not changed
            newConfig.setEncryptedPassword(oldConfig.getEncryptedPassword());
        }

        return newConfig;
    }
}
