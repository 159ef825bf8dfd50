/*
 * Manages the Workspace ONE Access single sign-on integration: it turns stored settings into API
 * responses, tests admin logins, and reconfigures the integration by registering a new OAuth
 * client and saving its id, secret and redirect URI. configure and testConnection start the same
 * way: they default the redirect URL, validate the request, optionally trust the server's
 * certificate, and then log in. Failures become an HTTP code plus a VIDMError passed to
 * ApiProvidersHelper.raiseApiProvidersException, while internal and certificate errors throw at
 * once. Reads go through getConfig, but configure edits the config taken from APIConfigManager and
 * saves it.
 */
package com.vmware.loginsight.api.providers.vidm;

import com.vmware.loginsight.aaa.vidm.OAuthClient;
import com.vmware.loginsight.aaa.vidm.VIDMConnector;
import com.vmware.loginsight.aaa.vidm.commons.Constants;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.aaa.vidm.exception.CredentialsException;
import com.vmware.loginsight.aaa.vidm.exception.ForbiddenException;
import com.vmware.loginsight.aaa.vidm.exception.LoginException;
import com.vmware.loginsight.aaa.vidm.exception.NotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.OAuthClientException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.aaa.vidm.utils.Requester;
import com.vmware.loginsight.aaa.vidm.utils.exception.RequestFailureException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.api.providers.vidm.VIDMResponse.VIDMStateResponse;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.logging.LogUtils;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.net.MalformedURLException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.Logger;

/**
 * Integration Workspace ONE Access settings and functionality
 */
public class VIDMProvider {

    private static final Logger logger = CustomLogger.getLogger(VIDMProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    private static final String VIDM_NAME = "Workspace ONE Access";
    private static final String FAILED_TO_PROCESS_REQUEST = "Failed to process request.";
    private static final String FAILED_TO_GET_AUTHENTICATION_CONFIG = "Could not get authentication config.";
    /**
     * Returned with SSL_CERTIFICATE_ERROR together with details of the first presented
     * certificate, so the client can resend the request with acceptCert set.
     */
    private static final String CERTIFICATE_NOT_TRUSTED_MESSAGE = "SSL connection failed. Workspace ONE Access certificate is not trusted. Use \"acceptCert\":true in request to automatically accept not trusted certificate.";

    /**
     * Created lazily by getInstance; because the method is synchronized, concurrent first calls
     * still build only one instance.
     */
    private static VIDMProvider instance = null;

    private VIDMProvider() {
    }

    public static synchronized VIDMProvider getInstance() {
        if (instance == null) {
            instance = new VIDMProvider();
        }
        return instance;
    }

    /**
     * When the integration is disabled, only the enabled flag is set; every other field keeps the
     * default of a new VIDMResponse.
     */
    public VIDMResponse getVIDMConfig() throws ApiProvidersException {
        VIDMResponse response = new VIDMResponse();
        VIDMAuthenticationConfig config = getConfig();
        response.setEnabled(config.isEnabled());
        if (config.isEnabled()) {
            response.setHostname(config.getAuthVIDMDomain());
            response.setPort(config.getVidmPort());
            response.setTenant(config.getAuthVIDMTenant());
            String redirectURL = config.getAuthVIDMRedirectUrl();
            if (redirectURL.contains("/" + LOGIN_SSO_PATH)) {
                int index = redirectURL.lastIndexOf("/");
                redirectURL = redirectURL.substring(0, index);
            }
            response.setRedirectURL(redirectURL);
            response.setSsoImitateAdUserLogin(config.getVidmImitateAdLogin());
        }
        return response;
    }

    /**
     * Replaces the OAuth client on the server and saves the new settings, or clears them when the
     * request disables the integration. Every outcome other than success ends in an
     * ApiProvidersException.
     */
    public void configure(VIDMConfigRequest configRequest, RBACUser user) throws ApiProvidersException {
        HttpResponseCode responseCode = null;
        VIDMError innerErrCode = null;
        try {
            // A missing or empty redirect URL falls back to ApiProvidersHelper.getValidTarget, so
            // validateRequest always sees a value.
            if (configRequest.getRedirectURL() == null || StringUtils.empty(configRequest.getRedirectURL())) {
                configRequest.setRedirectURL(ApiProvidersHelper.getValidTarget());
            }
            configRequest.validateRequest();
            // The certificate must be trusted before any login call; otherwise vIDMLogin fails
            // with CustomCertificateException.
            if (configRequest.getAcceptCert()) {
                acceptCert(configRequest, user);
            }

            AuthenticationConfig config = APIConfigManager.getInstance().getAuthenticationConfig();
            VIDMAuthenticationConfig vIDMAuthConfig = config.getVIDMAuthConfig();

            // Captured before any change, so the audit entry can say whether the integration was
            // enabled, disabled or updated.
            boolean previouslyEnabled = vIDMAuthConfig.isEnabled();
            // The old client is removed whether the request enables or disables the integration. A
            // failed deletion is only logged, so reconfiguration goes on.
            if (StringUtils.notEmpty(vIDMAuthConfig.getAuthVIDMClientId()) &&
                    vIDMAuthConfig.isEnabled()) {
                deleteClientOnVIDM(vIDMAuthConfig);
            }
            if (configRequest.getEnabled()) {
                // The admin session token from this login authorizes creating the new OAuth
                // client.
                String sessionToken = VIDMConnector.vIDMLogin(configRequest.getHostname(), configRequest.getPort(),
                        configRequest.getTenant(), configRequest.getUsername(), configRequest.getPassword());
                // The port is passed only when it is not 443, so the default HTTPS port stays out
                // of the URL; the OAuth login path is then appended to form the client's redirect
                // target.
                int port = APIConfigManager.getInstance().getLogUiConfig().getWebuiSecurePort();
                String liURL = port == 443 ? NetUtils.httpsURL(configRequest.getRedirectURL()) :
                        NetUtils.httpsURL(configRequest.getRedirectURL(), port);
                String loginUrl = liURL + "/" + LOGIN_SSO_PATH;
                OAuthClient client = VIDMConnector.createOAuthClient(configRequest.getHostname(), configRequest.getPort(),
                        configRequest.getTenant(), sessionToken, loginUrl);
                logger.info("Workspace ONE Access configuration created new OAuth Client: {}",
                        client.getClientId());
                // Fields are written only after the client exists, and saveConfig is never reached
                // on an exception, so a failed login or creation leaves the saved settings as they
                // were, even though the old client may already be deleted.
                vIDMAuthConfig.setAuthVIDMTenant(configRequest.getTenant());
                vIDMAuthConfig.setEnabled(configRequest.getEnabled());
                vIDMAuthConfig.setAuthVIDMDomain(configRequest.getHostname());
                vIDMAuthConfig.setVidmPort(configRequest.getPort());
                vIDMAuthConfig.setAuthVIDMClientId(client.getClientId());
                vIDMAuthConfig.setAuthVIDMClientSecret(client.getSecret());
                vIDMAuthConfig.setAuthVIDMRedirectUrl(client.getRedirectUri());
                vIDMAuthConfig.setVidmImitateAdLogin(configRequest.getSsoImitateAdUserLogin());
            } else {
                // Disabling clears the stored VIDM settings through reset rather than keeping the
                // old host and client values.
                vIDMAuthConfig.setEnabled(false);
                vIDMAuthConfig.reset();
            }
            ApiProvidersHelper.saveConfig(config);
            auditLogger.logAudit(LogUtils.getChangeType(previouslyEnabled, configRequest.getEnabled(),
                            VIDM_NAME),
                    user);
            // Returning here skips the shared raiseApiProvidersException call that only the catch
            // branches fall through to.
            return;
        } catch (MissingConfigurationException | MalformedURLException | OAuthClientException | ValidationException ex) {
            logger.error("Could not set configuration for " + VIDM_NAME + " integration. " + ex.getMessage());
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, FAILED_TO_PROCESS_REQUEST);
        } catch (LoginException ex) {
            logger.error(String.format(VIDM_NAME + " login error. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            // A login failure is reported as a gateway timeout with UNEXPECTED_RESPONSE.
            responseCode = HttpResponseCode.GATEWAY_TIMEOUT;
            innerErrCode = VIDMError.UNEXPECTED_RESPONSE;
        } catch (CustomCertificateException ex) {
            logger.error(String.format(VIDM_NAME + " connection certificate error. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            // Only the first certificate from the exception is described in the error body.
            throw new ApiProvidersException(HttpResponseCode.SSL_CERTIFICATE_ERROR,
                    new ErrorBody(CERTIFICATE_NOT_TRUSTED_MESSAGE,
                            ErrorCode.VIDM_ERROR, new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0]))));
        } catch (CredentialsException ex) {
            logger.error(String.format("Unable to authorize to " + VIDM_NAME + " instance with provided credentials. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            responseCode = HttpResponseCode.BAD_REQUEST;
            innerErrCode = VIDMError.WRONG_CREDENTIALS;
        } catch (ForbiddenException ex) {
            // Unlike the other branches, the forbidden and not-found cases here only set codes and
            // do not log.
            responseCode = HttpResponseCode.FORBIDDEN;
            innerErrCode = VIDMError.FORBIDDEN_FOR_USER;
        } catch (NotFoundException e) {
            responseCode = HttpResponseCode.NOT_FOUND;
            innerErrCode = VIDMError.UNEXPECTED_RESPONSE;
        }
        // Reached only after a catch that set both responseCode and innerErrCode; the inner code
        // is turned into a message through VIDMError.errorsMap.
        ApiProvidersHelper.raiseApiProvidersException(responseCode, ErrorCode.VIDM_ERROR, null,
                innerErrCode, VIDMError.errorsMap);
    }


    /**
     * Reports the live connection state that VIDMConnector derives from the stored config;
     * getConfig's 500 applies when no auth config exists.
     */
    public VIDMStateResponse getState() throws ApiProvidersException {
        VIDMStateResponse response = new VIDMStateResponse();
        VIDMAuthenticationConfig config = getConfig();
        Constants.VIDMConnectionState state = VIDMConnector.checkVIDMState(config);
        response.setState(state);
        return response;
    }

    /**
     * Runs the same preparation and login as configure, but saves nothing and creates no client.
     * Because validation and acceptCert run before the try block, their exceptions reach the
     * caller directly.
     */
    public void testConnection(VIDMConfigRequest configRequest, RBACUser user) throws ApiProvidersException {
        if (configRequest.getRedirectURL() == null || StringUtils.empty(configRequest.getRedirectURL())) {
            configRequest.setRedirectURL(ApiProvidersHelper.getValidTarget());
        }
        configRequest.validateTestRequest();
        if (configRequest.getAcceptCert()) {
            acceptCert(configRequest, user);
        }
        HttpResponseCode responseCode = null;
        VIDMError innerErrCode = null;
        try {
            // The returned session token is discarded; a successful login alone counts as a passed
            // test.
            VIDMConnector.vIDMLogin(configRequest.getHostname(), configRequest.getPort(), configRequest.getTenant(),
                    configRequest.getUsername(), configRequest.getPassword());
            return;
        } catch (ValidationException ex) {
            logger.error("Unexpected response received from " + VIDM_NAME + " instance. " + ex.getMessage());
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, FAILED_TO_PROCESS_REQUEST);
        } catch (LoginException ex) {
            logger.error(String.format(VIDM_NAME + " login error. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            responseCode = HttpResponseCode.GATEWAY_TIMEOUT;
            innerErrCode = VIDMError.UNEXPECTED_RESPONSE;
        } catch (CustomCertificateException ex) {
            logger.error(String.format(VIDM_NAME + " certificate is not trusted. hostname:%s, tenant:%s, user/client:%s.",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername()));
            throw new ApiProvidersException(HttpResponseCode.SSL_CERTIFICATE_ERROR,
                    new ErrorBody(CERTIFICATE_NOT_TRUSTED_MESSAGE,
                            ErrorCode.VIDM_ERROR, new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0])))
            );
        } catch (CredentialsException ex) {
            logger.error(String.format("Unable to authorize to " + VIDM_NAME + " instance with provided credentials. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            responseCode = HttpResponseCode.BAD_REQUEST;
            innerErrCode = VIDMError.WRONG_CREDENTIALS;
        } catch (ForbiddenException ex) {
            // Unlike configure, this method logs the forbidden and not-found cases before raising
            // them.
            logger.error(String.format("Specified action is forbidden for requesting user. hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), ex.getMessage()));
            responseCode = HttpResponseCode.FORBIDDEN;
            innerErrCode = VIDMError.FORBIDDEN_FOR_USER;
        } catch (NotFoundException e) {
            logger.error(String.format("Unable to connect to specified " + VIDM_NAME + ". hostname:%s, tenant:%s, user/client:%s. %s ",
                    configRequest.getHostname(), configRequest.getTenant(), configRequest.getUsername(), e.getMessage()));
            responseCode = HttpResponseCode.NOT_FOUND;
            innerErrCode = VIDMError.UNEXPECTED_RESPONSE;
        }
        ApiProvidersHelper.raiseApiProvidersException(responseCode, ErrorCode.VIDM_ERROR, null,
                innerErrCode, VIDMError.errorsMap);
    }

    /**
     * Read-side lookup via DirectoryManager. A null auth config is logged and turned into a 500
     * with the generic message.
     */
    protected VIDMAuthenticationConfig getConfig() throws ApiProvidersException {
        AuthenticationConfig authConfig = DirectoryManager.getInstance().getAuthConfig();
        if (authConfig == null) {
            logger.info(FAILED_TO_GET_AUTHENTICATION_CONFIG);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, FAILED_TO_PROCESS_REQUEST);
        }
        return authConfig.getVIDMAuthConfig();
    }

    /**
     * Uses the stored client credentials to get an access token, then deletes the stored client id
     * on the server. Any exception is logged at warn level and swallowed.
     */
    private void deleteClientOnVIDM(VIDMAuthenticationConfig config) {
        try {
            OAuthClient client = OAuthClient.INSTANCE.getInstance(config);
            VIDMConnector.retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(),
                    config.getAuthVIDMTenant(), client);
            VIDMConnector.deleteOAuthClient(config.getAuthVIDMDomain(), config.getVidmPort(),
                    config.getAuthVIDMTenant(), client.getAccessToken(), config.getAuthVIDMClientId());
            logger.info("Workspace ONE Access configuration deleted old OAuth Client: " + config.getAuthVIDMClientId());
        } catch (Exception ex) {
            // A failed deletion of the old client does not stop reconfiguration
            logger.warn(ex);
        }
    }

    /**
     * Rebuilds a request from the stored settings with the password set to an empty string.
     * Username, acceptCert and the imitate-AD flag are left unset.
     */
    public VIDMConfigRequest getVIDMConfigRequest() throws ApiProvidersException {
        VIDMConfigRequest request = new VIDMConfigRequest();
        VIDMAuthenticationConfig config = getConfig();
        request.setEnabled(config.isEnabled());
        request.setHostname(config.getAuthVIDMDomain());
        request.setPassword("");
        request.setPort(config.getVidmPort());
        request.setRedirectURL(config.getAuthVIDMRedirectUrl());
        request.setTenant(config.getAuthVIDMTenant());
        return request;
    }


    /**
     * Captures the server's certificate with a probe login, adds it to the trust store under a
     * VIDM alias and records an audit entry.
     */
    private void acceptCert(VIDMConfigRequest req, RBACUser user) throws ApiProvidersException {
        X509Certificate certToAccept;
        try {
            certToAccept = getCertToAccept(req);
            if (certToAccept == null) {
                logger.warn("Unable to accept SSL certificate. Either hostname is wrong or vIDM doesn't" +
                        " send SSL certificate, or SSL certificate is already accepted.");
                return;
            }
        } catch (RequestFailureException e) {
            // The code treats an INTERNAL_ERROR from the probe as a sign the certificate is
            // already trusted and returns without touching the trust store. Any other request
            // failure is reported as an unknown host or port.
            if (e.getResponseCode() == ResponseCode.INTERNAL_ERROR) {
                logger.info("SSL certificate is already accepted.");
                return;
            } else {
                throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Unknown vIDM host/port.");
            }
        } catch (Exception e) {
            logger.error("Failed to add VIDM certificate to trust store. " + e.getMessage());
            throw new ApiProvidersException(HttpResponseCode.SSL_CERTIFICATE_ERROR,
                    "Failed to add VIDM certificate to trust store.");
        }
        // The alias combines the VIDM provider tag with the request hostname; the same alias keys
        // the trust-store entry and appears in the audit message.
        String alias = CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.VIDM,
                req.getHostname());
        ApiProvidersHelper.acceptCert(certToAccept, alias);
        auditLogger.logAudit(String.format("Accepted SSL certificate \'%s\'", alias), user);
    }

    /**
     * Probes the server by logging in. Only a CustomCertificateException yields a certificate, and
     * the first one it carries is returned. A successful login returns null, and
     * RequestFailureException passes up to acceptCert.
     */
    private X509Certificate getCertToAccept(VIDMConfigRequest req) throws RequestFailureException, MalformedURLException {
        try {
            Requester.loginAPI(req.getHostname(), req.getPort(), req.getTenant(), req.getUsername(), req.getPassword());
        } catch (CustomCertificateException cce) {
            logger.info("SSL certificate from vIDM is received");
            return cce.getCertificatesToAccept()[0];
        }
        return null;
    }

    /**
     * Shared by configure, which appends it to build the OAuth login URL, and getVIDMConfig, which
     * strips it back off, so changing it affects both.
     */
    private static final String LOGIN_SSO_PATH = "login";
}
