/*
 * Serves the vIDB single sign-on settings to the API layer: it reads the stored settings, applies
 * new ones and tests a connection, turning connector failures into ApiProvidersException with HTTP
 * codes. Both configure and testConnection first call acceptCert when the request asks for it, so
 * an untrusted server certificate is stored before the real call. configure gets an enabled or
 * disabled handler from ConfigurationHandlerFactory. The handler changes the
 * VIDBAuthenticationConfig taken from DirectoryManager's AuthenticationConfig, and then the whole
 * AuthenticationConfig is saved and an audit entry is written. The logger, audit logger and
 * connector are static and shared by the one instance.
 */
package com.vmware.loginsight.api.providers.vidb;

import com.vmware.loginsight.aaa.vidb.VIDBConnector;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.api.providers.vidb.configuration.factory.ConfigurationHandlerFactory;
import com.vmware.loginsight.api.providers.vidb.mapper.VIDBMapper;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.api.providers.vidb.request.VIDBRequest;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.CertificateUtils.CertificateProvider;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.logging.LogUtils;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.BAD_REQUEST;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.INTERNAL_ERROR;
import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR;

public class VIDBProvider {

    private static final Logger logger = CustomLogger.getLogger(VIDBProvider.class);

    private static final AuditLogger auditLogger = new AuditLogger();

    private static final VIDBConnector connector = VIDBConnector.getInstance();

    private static VIDBProvider instance = null;

    private VIDBProvider() {
    }

    /**
     * Synchronized, so two threads making the first call at once cannot create two instances; the
     * private constructor makes this the only way to get one.
     */
    public static synchronized VIDBProvider getInstance() {
        if(instance == null){
            instance = new VIDBProvider();
        }
        return instance;
    }

    public VIDBResponse getVIDBConfig() throws ApiProvidersException {
        VIDBResponse response = new VIDBResponse();

        VIDBAuthenticationConfig config = getConfig();
        response.setEnabled(config.isEnabled());
        // Connection details are copied only when vIDB is enabled, so a disabled config returns
        // just enabled=false and leaves the other response fields at their defaults.
        if(config.isEnabled()) {
            response.setHostname(config.getHostname());
            response.setPort(config.getPort());
            response.setTenant(config.getTenant());
            response.setRedirectUrl(config.getClientRedirectUrl());
        }

        return response;
    }

    public VIDBResponse configure(VIDBConfigRequest request, RBACUser user) throws ApiProvidersException {

        // Runs before the handler, so the handler contacts a server whose certificate is already
        // accepted; without it an untrusted certificate ends in SSL_CERTIFICATE_ERROR below.
        if(request.isAcceptCert()) {
            acceptCert(request, user);
        }

        AuthenticationConfig authenticationConfig = DirectoryManager.getInstance().getAuthConfig();
        VIDBAuthenticationConfig vIDBAuthConfig = authenticationConfig.getVIDBAuthConfig();
        // Read before the handler changes vIDBAuthConfig, so the audit entry compares the old
        // enabled state with the requested one.
        boolean previouslyEnabled = vIDBAuthConfig.isEnabled();

        try {
            // The handler changes vIDBAuthConfig in place, and only authenticationConfig is saved
            // afterwards.
            new ConfigurationHandlerFactory().getHandler(request)
                    .configure(request, vIDBAuthConfig);
        } catch (CustomCertificateException e) {
            logger.error("VIDB connection certificate error");
            throw new ApiProvidersException(SSL_CERTIFICATE_ERROR, getCertErrorBody(e));
        } catch (VIDBCustomException e) {
            // The client gets the error code's default message, while testConnection passes
            // e.getMessage() instead.
            throw new ApiProvidersException(BAD_REQUEST,
                    ErrorCode.VIDB_ERROR,
                    e.getErrorCode().getDefaultMessage());
        }

        // Reached only when the handler threw nothing, so a failed configuration is never saved or
        // audited.
        ApiProvidersHelper.saveConfig(authenticationConfig);

        auditLogger.logAudit(LogUtils.getChangeType(previouslyEnabled, request.isEnabled(), "VMware SSO"), user);

        // The response is built from the request, not read back from the saved config.
        return VIDBMapper.mapRequestToResponse(request);
    }

    public int testConnection(VIDBRequest request, RBACUser user) throws ApiProvidersException {

        // Validation comes before any certificate handling, so an invalid request never triggers
        // acceptCert.
        request.validateRequest();

        if(request.isAcceptCert()) {
            acceptCert(request, user);
        }

        try {
            return connector.testConnection(request.getUsername(),
                    request.getPassword(),
                    request.getHostname(),
                    request.getPort(),
                    request.getTenant());
        } catch (CustomCertificateException e) {
            logger.error("VIDB connection certificate error");
            throw new ApiProvidersException(SSL_CERTIFICATE_ERROR, getCertErrorBody(e));
        } catch (VIDBCustomException e) {
            logger.error("vIDB RequestFailureException");
            throw new ApiProvidersException(BAD_REQUEST,
                    ErrorCode.VIDB_ERROR,
                    e.getMessage());
        }
    }

    /**
     * Only the first certificate in e.getCertificatesToAccept() goes into the error body, and the
     * message tells the caller to retry with acceptCert set to true.
     */
    private static ErrorBody getCertErrorBody(CustomCertificateException e) {
        return new ErrorBody(
                "SSL connection failed. VIDB certificate is not trusted. Use \"acceptCert\":true in request to automatically accept not trusted certificate.",
                ErrorCode.VIDB_ERROR,
                new CertificateInfoResponse(
                        SslCertificateManager.getCertificateInfo(e.getCertificatesToAccept()[0]) ));
    }

    /**
     * Makes a probe connection only to provoke a CustomCertificateException. If the connection
     * succeeds or fails with a VIDBCustomException, nothing is accepted and nothing is thrown, so
     * the caller's next call decides the outcome.
     */
    private void acceptCert(VIDBRequest request, RBACUser user) throws ApiProvidersException {

        try {
            connector.testConnection(
                    request.getUsername(),
                    request.getPassword(),
                    request.getHostname(),
                    request.getPort(),
                    request.getTenant());
        } catch (CustomCertificateException e) {
            logger.info("SSL certificate from vIDB is received");

            // The same alias is used for storing the certificate and for the audit message.
            String alias = CertificateUtils.constructCertificateAlias(CertificateProvider.VIDB, request.getHostname());

            ApiProvidersHelper.acceptCert(e.getCertificatesToAccept()[0], alias);
            auditLogger.logAudit(String.format("Accepted SSL certificate '%s'", alias), user);
        } catch (VIDBCustomException e) {
            logger.error("vIDB RequestFailureException");
        }
    }

    private VIDBAuthenticationConfig getConfig() throws ApiProvidersException {

        AuthenticationConfig authConfig = DirectoryManager.getInstance().getAuthConfig();
        // A missing AuthenticationConfig becomes INTERNAL_ERROR with a generic message, so
        // getVIDBConfig never dereferences null.
        if (authConfig == null) {
            logger.info("Could not get authentication config.");
            throw new ApiProvidersException(INTERNAL_ERROR, "Failed to process request.");
        }
        return authConfig.getVIDBAuthConfig();
    }

}
