/*
 * Exposes the stored Active Directory authentication settings to the API layer, and turns a client
 * request into a new AD section that is probed before it is stored. Save and test share one path:
 * check the request's field errors, build a fresh section from the request, find domain
 * controllers (explicit list or DNS lookup), drop unreachable ones, optionally check and accept
 * SSL certificates, then attempt an AD login. Only save stores the section and writes a change
 * audit entry. Config loading and saving go through protected methods backed by
 * ApiProvidersHelper, and a single lazily created instance is shared.
 */
package com.vmware.loginsight.api.providers.ad;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator;
import com.vmware.loginsight.aaa.krb5.DomainServerResolver;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.logging.LogUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.AuthenticationAdPortType;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

public class ADProvider {
    private static final Logger logger = CustomLogger.getLogger(ADProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * still get one instance.
     */
    private static ADProvider instance = null;

    public static synchronized ADProvider getInstance() {
        if (instance == null) {
            instance = new ADProvider();
        }
        return instance;
    }

    /**
     * Retrieves AD configuration.
     */
    public ADConfigRequest getADAuthenticationConfig() throws ApiProvidersException {
        ADAuthenticationConfig adAuthConfig = loadConfig().getADAuthConfig();
        ADConfigRequest adConfigObj = new ADConfigRequest();
        // acceptCert is never read back from storage; every response carries null for it.
        adConfigObj.setAcceptCert(null);
        if (adAuthConfig.isEnabled()) {
            adConfigObj.setEnableAD(true);
            adConfigObj.setDomain(adAuthConfig.getAuthAdDomain());
            adConfigObj.setUsername(adAuthConfig.getAuthAdUsername());
            adConfigObj.setDomainServers(Arrays.asList(adAuthConfig.getAdDomainServers()));
            // The stored password is never returned; an empty string is sent instead.
            adConfigObj.setPassword("");
            adConfigObj.fromPortType(adAuthConfig.getAdPortType());
            // A numeric port is exposed only when the stored port type maps to CUSTOM; for the
            // other connection types the port is not set.
            if (adConfigObj.getConnType() != null && adConfigObj.toPortType() == AuthenticationAdPortType.CUSTOM) {
                adConfigObj.setPort(adAuthConfig.getAuthAdPort());
            }
            adConfigObj.setSslOnly(adAuthConfig.getAuthAdRequireSsl());
        } else {
            // When disabled, only the enable flag is set and the remaining fields are left as a
            // new ADConfigRequest holds them.
            adConfigObj.setEnableAD(false);
        }
        return adConfigObj;
    }

    /**
     * Creates a new AD configuration if it doesn't exist or updates it otherwise.
     */
    public void saveADAuthenticationConfig(ADConfigRequest request, RBACUser user) throws ApiProvidersException {
        // Field errors fail with BAD_REQUEST before any config is loaded or any network access
        // happens.
        validateRequest(request);

        AuthenticationConfig authConfig = loadConfig();
        ADAuthenticationConfig oldConfig = authConfig.getADAuthConfig();

        ADAuthenticationConfig adAuthConfig = createADAuthenticationConfigFromRequest(request, oldConfig);

        // The network checks run only when AD is being enabled; disabling goes straight to storing
        // the cleared section.
        if (adAuthConfig.isEnabled()) {
            List<String> domainControllers = getDomainControllers(request);
            filterUnreachableDCs(domainControllers, adAuthConfig.getAuthAdPort());
            if (domainControllers.isEmpty()) {
                logger.warn("Failed to connect to AD host/port");
                throw new ApiProvidersException(
                        ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        "Failed to connect to AD server"
                );
            } else {
                // A null sslOnly is treated as false, so the certificate check is skipped.
                if (request.getSslOnly() != null && request.getSslOnly()) {
                    checkCertificate(request, adAuthConfig, domainControllers, user);
                }
            }

            // Certificates are checked, and possibly accepted, before the login attempt is made.
            validateConnection(adAuthConfig);
        }

        authConfig.setADAuthConfig(adAuthConfig);

        // The change type comes from the old and new enabled flags. It is written before
        // saveConfig, so it is logged even if the save then throws.
        auditLogger.logAudit(LogUtils.getChangeType(oldConfig.isEnabled(), adAuthConfig.isEnabled(), "Active Directory"), user);

        saveConfig(authConfig);
    }

    /**
     * Runs the same checks as save but stores no AD section and writes no change audit entry;
     * certificates accepted in checkCertificate are still stored and audited.
     */
    public void testADAuthenticationConfig(ADConfigRequest request, RBACUser user) throws ApiProvidersException {
        validateRequest(request);
        AuthenticationConfig authConfig = loadConfig();

        ADAuthenticationConfig adAuthConfig = createADAuthenticationConfigFromRequest(request, authConfig.getADAuthConfig());
        List<String> domainControllers = getDomainControllers(request);
        filterUnreachableDCs(domainControllers, adAuthConfig.getAuthAdPort());

        if (domainControllers.isEmpty()) {
            logger.warn("Failed to connect to AD host/port");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Failed to connect to AD server");
        } else {
            if (request.getSslOnly() != null && request.getSslOnly()) {
				checkCertificate(request, adAuthConfig, domainControllers, user);
            }
        }
        validateConnection(adAuthConfig);
    }

    /**
     * Builds a new section from the request alone; request fields that are null are not set and
     * stay as a new ADAuthenticationConfig holds them.
     */
    private ADAuthenticationConfig createADAuthenticationConfigFromRequest(ADConfigRequest request, ADAuthenticationConfig oldAdAuthConfig) {
        ADAuthenticationConfig adAuthConfig = new ADAuthenticationConfig();
        Boolean isADEnabled = request.getEnableAD();
        // A null enableAD counts as disabled.
        if (isADEnabled != null && isADEnabled) {
            adAuthConfig.setEnabled(true);
            if (request.getDomain() != null) {
                adAuthConfig.setAuthAdDomain(request.getDomain());
            }
            if (request.getDomainServers() != null) {
                List<String> domainServerList = request.getDomainServers();
                adAuthConfig.setAdDomainServers(domainServerList.toArray(new String[0]));
            }
            if (request.getUsername() != null) {
                adAuthConfig.setAuthAdUsername(request.getUsername());
            }
            if (request.getPassword() != null) {
                adAuthConfig.setAuthAdPassword(request.getPassword());
            }
            if (request.getSslOnly() != null) {
                adAuthConfig.setAuthAdRequireSsl(request.getSslOnly());
            }
            if (request.getConnType() != null) {
                AuthenticationAdPortType portType = request.toPortType();
                // CUSTOM stores the request's explicit port; any other type stores only the port
                // type. For example, a CUSTOM request with port 3269 calls setAuthAdPort(3269) and
                // never setAdPortType.
                if (portType == AuthenticationAdPortType.CUSTOM) {
                    adAuthConfig.setAuthAdPort(request.getPort());
                } else {
                    adAuthConfig.setAdPortType(portType);
                }
            }
        } else {
            // Disabling overwrites domain, servers, username, password and the SSL flag with empty
            // or false values.
            adAuthConfig.setEnabled(false);
            adAuthConfig.setAuthAdDomain("");
            adAuthConfig.setAdDomainServers(new String[0]);
            adAuthConfig.setAuthAdUsername("");
            adAuthConfig.setAuthAdPassword("");
            adAuthConfig.setAuthAdRequireSsl(false);
        }
        return adAuthConfig;
    }

    protected void validateRequest(ADConfigRequest request) throws ApiProvidersException {
        final ValidationErrors vErrors = request.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(),
                    "Some fields have incorrect values"
            );
        }
    }

    /**
     * Returns without contacting AD when the section is disabled. Only AuthenticationException and
     * LoginException are mapped, to BAD_REQUEST with errorCode WRONG_CREDENTIALS; other exceptions
     * propagate unchanged.
     */
    protected void validateConnection(ADAuthenticationConfig authConfig) throws ApiProvidersException {
        if (!authConfig.isEnabled()) {
            return;
        }
        try {
            ActiveDirectoryValidator validator = new ActiveDirectoryValidator(authConfig);
            validator.validateActiveDirectoryConnection();
        } catch (AuthenticationException | LoginException e) {
            logger.info("Failed validation of AD Domain.", e);
            HashMap<String, CommonErrors.TestErrors> errorDetails = new HashMap<>();
            errorDetails.put("errorCode", CommonErrors.TestErrors.WRONG_CREDENTIALS);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    new ErrorBody("AD authentication failed.", ErrorBody.ErrorCode.TEST_ERROR, errorDetails)
            );
        }
    }

    protected void saveConfig(IConfigSectionHandler newConfig) throws ApiProvidersException {
        ApiProvidersHelper.saveConfig(newConfig);
    }

    protected AuthenticationConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
    }

    /**
     * Gathers at most one untrusted certificate per controller, keyed by host. If any are found,
     * it either rejects the request listing their details or stores each one, depending on
     * acceptCert.
     */
    protected void checkCertificate(ADConfigRequest req, ADAuthenticationConfig adAuthConfig, List<String> domainControllers, RBACUser user) throws ApiProvidersException {
        if (!req.getEnableAD()) {
            // Check is not required
            return;
        }
        // The same configured port is used for every controller.
        int port = adAuthConfig.getAuthAdPort();
        Map<String, X509Certificate> certs = new HashMap<>();

        for (String adDomanServer : domainControllers) {
            X509Certificate cert = getCertificateToAccept(adDomanServer, port, req.isAcceptCert());

            if (cert != null) {
                certs.put(adDomanServer, cert);
            }
        }
        if (!certs.isEmpty()) {
            // Without acceptCert, all untrusted certificates are reported together in one
            // SSL_CERTIFICATE_ERROR response, so the caller sees every one before retrying with
            // acceptCert set to true.
            if (!req.isAcceptCert()) {
                ArrayList<CertificateInfoResponse> infos = certs.values().stream()
                        .map(e -> new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(e)))
                        .collect(Collectors.toCollection(ArrayList::new));

                throw new ApiProvidersException(
                        ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                        new ErrorBody("SSL connection failed. " +
                                "AD Server certificates are not trusted. " +
                                "Use \"acceptCert\":true in request to automatically " +
                                "accept not trusted certificate.",
                                ErrorBody.ErrorCode.AD_ERROR,
                                infos)
                );
            } else {
                for (Map.Entry<String, X509Certificate> cert : certs.entrySet()) {
                    // The alias is built from the AD provider and the controller's host, so each
                    // controller's certificate is stored under its own alias.
                    String alias = CertificateUtils.constructCertificateAlias(
                            CertificateUtils.CertificateProvider.AD, cert.getKey());
                    ApiProvidersHelper.acceptCert(cert.getValue(), alias);
                    auditLogger.logAudit(String.format("Accepted SSL certificate '%s'", alias), user);
                }
                logger.info("SSL certificates from AD are received and accepted");
            }
        } else {
            // No controller presented an untrusted certificate, so acceptCert true has no effect
            // beyond this warning.
            if (req.isAcceptCert()) {
                logger.warn("All SSL certificates are already accepted.");
            }
        }
    }

    /**
     * Returns certificate to accept if required by actual host certificate.
     * Returns null if the host certificate passes the SSL check.
     */
    private X509Certificate getCertificateToAccept(String host, int port, boolean isAcceptCert) throws ApiProvidersException {
        // An untrusted certificate is signalled by CustomCertificateException; a normal return
        // means the host passed the check and null is returned.
        try {
            UrlConnectionManager.checkSslCertificate(host, port);
        } catch (CustomCertificateException e) {

            // Only the first certificate to accept is used
            return e.getCertificatesToAccept()[0];
        }
        return null;
    }

    private List<String> getDomainControllers(ADConfigRequest req) {
        // An explicit, non-empty server list takes priority over DNS. It is copied so that
        // filterUnreachableDCs can remove entries without changing the request's own list. For
        // example, ["dc1", "dc2"] is used as given, while null or [] triggers a lookup of the
        // request's domain.
        if (req.getDomainServers() != null && !req.getDomainServers().isEmpty()) {
            return new ArrayList<>(req.getDomainServers());
        }

        List<String> domainControllers = new ArrayList<>();
        DomainServerResolver resolver = new DomainServerResolver();
        try {
            List<DomainServerResolver.HostPort> hosts = resolver.getAdServers(req.getDomain());
            for (DomainServerResolver.HostPort host : hosts) {
                // Only the host is kept; the resolved port is discarded and the configured AD port
                // is used for all later checks.
                domainControllers.add(host.host);
            }
        } catch (NamingException e) {
            // A failed DNS lookup is logged at debug level and yields an empty list, which callers
            // report as "Failed to connect to AD server".
            logger.debug("DNS query failed when looking up for AD domain controllers for domain: " + req.getDomain(), e);
        }
        return domainControllers;
    }

    protected void filterUnreachableDCs(List<String> domainControllers, int port) {
        // A host counts as unreachable only when checkHostReachable throws IOException. For
        // example, with dc1 accepting connections on the port and dc2 refusing them, the list
        // becomes [dc1].
        Predicate<String> hostIsUnreachable = host -> {
            try {
                UrlConnectionManager.checkHostReachable(host, port);
                return false;
            } catch (IOException ignore) {
                logger.debug("Failed to reach to AD domain controller: " + host);
            }
            return true;
        };
        // removeIf changes the caller's list in place, so the list passed in must be mutable.
        domainControllers.removeIf(hostIsUnreachable);
    }

}
