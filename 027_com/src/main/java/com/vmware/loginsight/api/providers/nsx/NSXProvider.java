/*
 * Manages the single NSX Manager integration and its log providers for the REST layer. Each public
 * operation loads the stored NSXConfig through getNSXConfiguration, checks the request against it,
 * changes the config, saves it with ApiProvidersHelper.saveConfig and writes an audit entry for
 * the calling user. Server add and update first build a candidate config and run
 * testNSXServerConnection, which checks the SSL certificate and then calls the NSX REST client.
 * Nothing is saved until that check succeeds. Failures become ApiProvidersException values through
 * raiseApiProvidersException, which attaches the NSX error map.
 */
package com.vmware.loginsight.api.providers.nsx;

import static com.vmware.loginsight.commons.CertificateUtils.constructCertificateAlias;
import static com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager.getCertificateInfo;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.nsx.NSXError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.commons.CertificateUtils.CertificateProvider;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.InvalidConfigException;
import com.vmware.loginsight.config.LogProviderConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.ingestion.nsx.NSXRestClient;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class NSXProvider {
    private static final Logger logger = CustomLogger.getLogger(NSXProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Lazily created shared instance; the constructor is protected so callers go through
     * getInstance.
     */
    private static NSXProvider instance = null;

    protected NSXProvider() {

    }

    public static NSXProvider getInstance() {
        if (instance == null) {
            instance = new NSXProvider();
        }
        return instance;
    }

    /**
     * Loads the stored NSX config. A missing configuration becomes a 500 error with no message.
     * When failOnAbsence is set, a config that is not configured becomes a 404 error. With
     * failOnAbsence false, an unconfigured config is returned as is, so add and test can fill it
     * in or read its settings.
     */
    public NSXConfig getNSXConfiguration(boolean failOnAbsence) throws ApiProvidersException {
        NSXConfig config = null;

        try {
            config = APIConfigManager.getInstance().getNSXConfig();
        } catch (MissingConfigurationException mce) {
            logger.error("Failed to read NSX configuration. " + mce.getLocalizedMessage());
            raiseApiProvidersException(
                HttpResponseCode.INTERNAL_ERROR, ErrorCode.NSX_INTEGRATION_ERROR,
                null, NSXError.UNKNOWN);
        }

        if (failOnAbsence && !NSXConfig.isConfigured(config)) {
            logger.error("NSX Manager configuration is not found.");
            raiseApiProvidersException(
                HttpResponseCode.NOT_FOUND, ErrorCode.NSX_INTEGRATION_ERROR,
                "NSX Manager configuration is not found.", NSXError.CONFIGURATION_DOES_NOT_EXIST);
        }

        return config;
    }

    /**
     * Removing the server blanks the hostname and credentials and clears every provider, then
     * saves the same config object rather than deleting it.
     */
    public void deleteNSXServer(RBACUser user) throws ApiProvidersException {
        NSXConfig config = getNSXConfiguration(true);
        // Captured before blanking so the audit message can still name the removed host.
        String hostname = config.getHostname();

        config.setHostname("");
        config.setUsername("");
        config.setPassword("");
        config.clearProviders();
        ApiProvidersHelper.saveConfig(config);

        auditLogger.logAudit("Deleted NSX Server configuration: '" + hostname + "'.", user);
    }

    /**
     * The connection test runs against hostname and username merged from the request and the
     * stored config, before anything is written. An empty hostname or username in the patch keeps
     * the stored value. The password is always replaced by the request's value.
     */
    public void updateNSXServer(NSXServerPatchRequest request, RBACUser user) throws ApiProvidersException {
        request.validateRequest();

        NSXConfig config = getNSXConfiguration(true);

        testNSXServerConnection(request);

        if (!StringUtils.empty(request.getHostname())) {
            config.setHostname(request.getHostname());
        }

        if (!StringUtils.empty(request.getUsername())) {
            config.setUsername(request.getUsername());
        }

        config.setPassword(request.getPassword());

        ApiProvidersHelper.saveConfig(config);

        auditLogger.logAudit("Updated NSX Server configuration: '" + config.getHostname() + "'.", user);
    }

    /**
     * Builds a candidate config entirely from the request. Only the SSL verification flag is taken
     * from the stored config, so a test uses the same certificate policy as the saved server.
     */
    public NSXConfig getConfigFromRequest(NSXServerPostRequest request, NSXConfig existingConfig) {
        NSXConfig newConfig = new NSXConfig(request.getHostname(), request.getUsername(), request.getPassword());
        newConfig.setVerifySslCertificate(existingConfig.isVerifySslCertificate());

        return newConfig;
    }

    /**
     * Patch merge: empty hostname or username fields fall back to the stored values. For example,
     * a patch with hostname "" and username "admin" yields the stored hostname with user "admin".
     * The password always comes from the request.
     */
    public NSXConfig getConfigFromRequest(NSXServerPatchRequest request, NSXConfig existingConfig) {
        NSXConfig newConfig = new NSXConfig();

        if (StringUtils.empty(request.getHostname())) {
            newConfig.setHostname(existingConfig.getHostname());
        } else {
            newConfig.setHostname(request.getHostname());
        }

        if (StringUtils.empty(request.getUsername())) {
            newConfig.setUsername(existingConfig.getUsername());
        } else {
            newConfig.setUsername(request.getUsername());
        }

        newConfig.setPassword(request.getPassword());
        newConfig.setVerifySslCertificate(existingConfig.isVerifySslCertificate());

        return newConfig;
    }

    public void testNSXServerConnection(NSXServerPostRequest request) throws ApiProvidersException {
        request.validateRequest();

        // Loads with failOnAbsence false because a connection test is allowed before any server
        // exists.
        NSXConfig existingConfig = getNSXConfiguration(false);
        testNSXServerConnection(getConfigFromRequest(request, existingConfig), request.isAcceptCert());
    }

    public void testNSXServerConnection(NSXServerPatchRequest request) throws ApiProvidersException {
        request.validateRequest();

        NSXConfig existingConfig = getNSXConfiguration(false);

        testNSXServerConnection(getConfigFromRequest(request, existingConfig), request.isAcceptCert());
    }

    /**
     * The certificate check runs outside the try block, so its certificate error reaches the
     * caller unchanged. Any exception from creating or testing the REST client becomes a 502 error
     * carrying the underlying message.
     */
    public void testNSXServerConnection(NSXConfig nsxConfig, boolean acceptCert) throws ApiProvidersException {
        verifyCertificate(nsxConfig, acceptCert);

        try {
            NSXRestClient restClient = new NSXRestClient(nsxConfig);
            restClient.test();

        } catch (Exception e) {
            logger.error("Failed to connect to NSX Manager: " + e.getMessage());
            raiseApiProvidersException(
                HttpResponseCode.BAD_GATEWAY, ErrorCode.TEST_ERROR,
                "Failed to connect to NSX Manager: " + e.getMessage(), NSXError.NSX_MANAGER_CONNECTIVITY_ERROR);
        }
    }

    /**
     * Skipped entirely when SSL verification is turned off in the config; otherwise the hostname
     * is probed on port 443.
     */
    private void verifyCertificate(NSXConfig nsxConfig, boolean acceptCert) throws ApiProvidersException {
        if (nsxConfig.isVerifySslCertificate()) {
            try {
                UrlConnectionManager.checkSslCertificate(nsxConfig.getHostname(), 443);
            } catch (CustomCertificateException cce) {
                handleCustomCertificateException(cce, acceptCert, nsxConfig.getHostname());
            }
        }
    }

    /**
     * With acceptCert, the first certificate the exception offers is stored under an alias built
     * from the NSX provider type and the hostname. Without it, the caller gets a certificate
     * error.
     */
    private void handleCustomCertificateException(CustomCertificateException cce, boolean acceptCert, String hostname) throws ApiProvidersException {
        if (acceptCert) {
            logger.info("Automatically trusting certificate of NSX Manager " + hostname);
            ApiProvidersHelper.acceptCert(
                cce.getCertificatesToAccept()[0],
                constructCertificateAlias(CertificateProvider.NSX, hostname));
        } else {
            reportCustomCertificateError(cce, hostname);
        }
    }

    /**
     * The error body includes details of the first untrusted certificate, so the client can
     * inspect it and repeat the request with acceptCert set to true.
     */
    private void reportCustomCertificateError(CustomCertificateException e, String hostname) throws ApiProvidersException {
        logger.error(String.format("NSX manager certificate is not trusted. hostname:%s.", hostname));
        throw new ApiProvidersException(
            HttpResponseCode.SSL_CERTIFICATE_ERROR,
            new ErrorBody(
                "SSL connection failed. NSX Manager certificate is not trusted. " +
                    "Use \"acceptCert\":true in request to automatically accept not trusted certificate.",
                ErrorCode.NSX_INTEGRATION_ERROR,
                new CertificateInfoResponse(getCertificateInfo(e.getCertificatesToAccept()[0]))
            )
        );
    }

    /**
     * Only one NSX Manager may exist; a configured one produces a 409 before any connection test.
     * The request values are then written into the loaded config object, which keeps its other
     * settings such as SSL verification.
     */
    public void addNSXServer(NSXServerPostRequest request, RBACUser user) throws ApiProvidersException {
        request.validateRequest();
        NSXConfig config = getNSXConfiguration(false);

        if (NSXConfig.isConfigured(config)) {
            logger.error("Failed to integrate NSX Manager.");
            raiseApiProvidersException(
                HttpResponseCode.CONFLICT,
                ErrorCode.NSX_INTEGRATION_ERROR,
                "There is already one NSX manager configured.", NSXError.CONFIGURATION_ALREADY_EXISTS);
        }

        testNSXServerConnection(request);

        config.setHostname(request.getHostname());
        config.setUsername(request.getUsername());
        config.setPassword(request.getPassword());

        ApiProvidersHelper.saveConfig(config);

        auditLogger.logAudit("Added NSX Server configuration: '" + config.getHostname() + "'.", user);
    }

    /** checks source IPs are not duplicated */
    private void checkSourceIPUniqueness(NSXConfig nsxConfig, String providerId, Set<String> newIps) throws ApiProvidersException {
        // Gathers source IPs of every provider except the one with the given id, so an edit does
        // not conflict with that provider's own current addresses.
        Set<String> sourceIPs = new HashSet<>();
        for (LogProviderConfig logProvider : nsxConfig.getLogProviderConfigs()) {
            if (!logProvider.getId().equals(providerId)) {
                sourceIPs.addAll(logProvider.getSourceIPs());
            }
        }

        for (String ip : newIps) {
            if (!sourceIPs.add(ip)) {
                raiseApiProvidersException(
                    HttpResponseCode.CONFLICT,
                    ErrorCode.NSX_INTEGRATION_ERROR,
                    "Failed to add provider: source IP address in this provider is already defined for another.",
                    NSXError.PROVIDER_CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Requires a configured server and an existing provider id, otherwise 404. Source uniqueness
     * is checked before any field changes. Edits go to the object returned by getProvider, and
     * then the whole NSX config is saved.
     */
    public LogProviderResponse editProvider(LogProviderPatchRequest request, String providerId, RBACUser user) throws ApiProvidersException {
        NSXConfig nsxConfig = getNSXConfiguration(true);

        LogProviderConfig providerConfig = nsxConfig.getProvider(providerId);
        if (providerConfig == null) {
            raiseApiProvidersException(
                HttpResponseCode.NOT_FOUND,
                ErrorCode.NSX_INTEGRATION_ERROR,
                "Provider by id '" + providerId + "' is not found for edit.",
                NSXError.PROVIDER_CONFIGURATION_ERROR);
        }

        // The steps below assume the raise above ended the method whenever providerConfig is null.
        checkSourceIPUniqueness(nsxConfig, providerConfig.getId(), LogProviderConfig.getSetFromString(request.getSources()));

        editProvider(request, providerConfig);

        ApiProvidersHelper.saveConfig(nsxConfig);

        auditLogger.logAudit("Updated log provider configuration: '" + providerConfig.getName() + "'.", user);

        return new LogProviderResponse(providerConfig);
    }

    /**
     * Patch semantics: a null request field leaves the stored value untouched, while a non-null
     * value, even an empty one, replaces it. Sources are passed as the raw request string.
     */
    private void editProvider(LogProviderPatchRequest request, LogProviderConfig providerConfig) {
        if (request.getIpAddressPattern() != null) {
            providerConfig.setIpAddressPattern(request.getIpAddressPattern());
        }

        if (request.getUsernamePattern() != null) {
            providerConfig.setUsernamePattern(request.getUsernamePattern());
        }

        if (request.getDomainPattern() != null) {
            providerConfig.setDomainPattern(request.getDomainPattern());
        }

        if (request.getEventTypePattern() != null) {
            providerConfig.setEventTypePattern(request.getEventTypePattern());
        }

        if (request.getSources() != null) {
            providerConfig.setSourceIPs(request.getSources());
        }
    }

    /**
     * The provider is looked up before deletion so its name is still available for the audit
     * message.
     */
    public void deleteProvider(String providerId, RBACUser user) throws ApiProvidersException {
        NSXConfig nsxConfig = getNSXConfiguration(true);
        LogProviderConfig providerConfig = nsxConfig.getProvider(providerId);
        if (providerConfig == null) {
            raiseApiProvidersException(
                HttpResponseCode.NOT_FOUND,
                ErrorCode.NSX_INTEGRATION_ERROR,
                "Provider by id '" + providerId + "' is not found for delete.",
                NSXError.PROVIDER_CONFIGURATION_ERROR);
        }

        nsxConfig.deleteProvider(providerId);
        ApiProvidersHelper.saveConfig(nsxConfig);

        auditLogger.logAudit("Deleted log provider configuration: '" + providerConfig.getName() + "'.", user);
    }

    public LogProviderResponse getProvider(String providerId) throws ApiProvidersException {
        NSXConfig nsxConfig = getNSXConfiguration(true);
        LogProviderConfig providerConfig = nsxConfig.getProvider(providerId);

        if (providerConfig == null) {
            raiseApiProvidersException(
                HttpResponseCode.NOT_FOUND,
                ErrorCode.NSX_INTEGRATION_ERROR,
                "Provider by id '" + providerId + "' is not found.",
                NSXError.PROVIDER_CONFIGURATION_ERROR);
        }

        return new LogProviderResponse(providerConfig);
    }

    /**
     * Returns one response per stored provider, or an empty list when none exist. Still fails with
     * 404 when no server is configured.
     */
    public List<LogProviderResponse> getProviders() throws ApiProvidersException {
        NSXConfig nsxConfig = getNSXConfiguration(true);
        List<LogProviderResponse> providersResponse = new ArrayList<>();

        for (LogProviderConfig providerConfig : nsxConfig.getLogProviderConfigs()) {
            providersResponse.add(new LogProviderResponse(providerConfig));
        }

        return providersResponse;
    }

    public LogProviderResponse addProvider(
        LogProviderPostRequest request, RBACUser user) throws ApiProvidersException {

        // Provider requests are validated before the config is read. The provider object is built
        // from the request, then its source IPs are checked against all other providers before it
        // is added and saved.
        request.validateRequest();

        NSXConfig nsxConfig = getNSXConfiguration(true);
        LogProviderConfig providerConfig = request.getLogProviderConfigObject();

        checkSourceIPUniqueness(nsxConfig, providerConfig.getId(), providerConfig.getSourceIPs());

        addProvider(nsxConfig, providerConfig);

        ApiProvidersHelper.saveConfig(nsxConfig);

        auditLogger.logAudit("Added log provider configuration: '" + providerConfig.getName() + "'.", user);

        return new LogProviderResponse(providerConfig);
    }

    /**
     * A false result from addProvider is reported as a 409 name conflict. An
     * InvalidConfigException becomes a 400 with its message. The 409 raise inside the try block is
     * not caught by the InvalidConfigException handler.
     */
    private void addProvider(NSXConfig config, LogProviderConfig providerConfig) throws ApiProvidersException {
        try {
            if (!config.addProvider(providerConfig)) {
                logger.error("Failed to add provider: provider with specified name already exists.");
                raiseApiProvidersException(
                    HttpResponseCode.CONFLICT,
                    ErrorCode.NSX_INTEGRATION_ERROR,
                    "Failed to add provider: provider with specified name already exists.",
                    NSXError.PROVIDER_CONFIGURATION_ERROR);
            }
        } catch (InvalidConfigException e) {
            logger.error("Failed to add provider: " + e.getLocalizedMessage());
            raiseApiProvidersException(
                HttpResponseCode.BAD_REQUEST,
                ErrorCode.NSX_INTEGRATION_ERROR,
                "Failed to add provider: " + e.getLocalizedMessage(),
                NSXError.PROVIDER_CONFIGURATION_ERROR);
        }
    }

    /**
     * Every NSX error passes through here so that the inner NSXError code is resolved with
     * NSXError.errorsMap.
     */
    private void raiseApiProvidersException(HttpResponseCode httpCode, ErrorCode commonErrorCode,
                                            String commonMessage, Enum<?> innerErrorCode)
        throws ApiProvidersException {
        ApiProvidersHelper.raiseApiProvidersException(
            httpCode, commonErrorCode, commonMessage, innerErrorCode, NSXError.errorsMap);
    }
}
