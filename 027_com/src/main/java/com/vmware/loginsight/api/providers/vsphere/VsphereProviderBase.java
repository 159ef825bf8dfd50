/*
 * Base class for the vSphere API providers. It reads the vSphere configuration from
 * APIConfigManager and writes changes back through the local daemon. It finds stored credentials
 * by UUID or hostname, tests a connection with a credential, and builds warnings about integration
 * limits and ESXi syslog over SSL. Most failures are turned into ApiProvidersException with an
 * HTTP code, so callers handle only that one exception type. Every lookup reloads the
 * configuration, so results reflect the state at the time of the call.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.errors.vsphere.VSphereError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.vsphere.connector.VsphereConnector;
import com.vmware.loginsight.web.settings.VsphereEsxiConfigParams;
import com.vmware.loginsight.web.settings.VsphereEsxiHost;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.vmware.loginsight.web.utilities.ConfigureEsxiHelper;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.io.Reader;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class VsphereProviderBase {
    private static final Logger logger = CustomLogger.getLogger(VsphereProviderBase.class);

    /**
     * Generic message used wherever an underlying failure is hidden from the API caller; the cause
     * is not passed on.
     */
    private static String defaultInternalErrorMessage = "Failed to process request.";

    /**
     * Integrations allowed per connected node before getVsphereLimitExceededWarning returns a
     * warning.
     */
    private static final int RECOMMENDED_VSPHERE_NUMBER_PER_NODE = 15;
    
    protected VsphereConfig getVsphereConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getVsphereConfig();
        } catch (MissingConfigurationException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }
    
    protected SetConfigResult setConfig(IConfigSectionHandler config) throws Exception {
        // A negative generation lets the daemon determine the generation itself
        SetConfigRequest setConfigRequest = new SetConfigRequest()
                .setConfigBlob(ConfigWriter.generateConfigXml(Arrays.asList(config), (Reader) null, true))
                .setConfigGeneration(-42);

        // The request goes to the local daemon's client stub, and the daemon's result is returned
        // to the caller as is.
        return DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(setConfigRequest);
    }
    
    protected void setVsphereConfig(VsphereConfig config) throws ApiProvidersException {
        try {
            setConfig(config);
        } catch (Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }
    
    /**
     * Does a linear scan of the freshly loaded credentials with exact, case-sensitive matching;
     * returns null when no hostname matches.
     */
    protected VsphereCredential credentialForHostname(String hostname) throws ApiProvidersException {
        VsphereConfig config = getVsphereConfig();

        for (VsphereCredential credential : config.getCredentials()) {
            if (credential.getHostname().equals(hostname)) {
                return credential;
            }
        }

        return null;
    }

    protected VsphereCredential credentialForUuid(String uuid) throws ApiProvidersException {
        VsphereConfig config = getVsphereConfig();

        for (VsphereCredential credential : config.getCredentials()) {
            // The stored UUID is compared in its string form, so the identifier must match
            // UUID.toString() exactly, in lowercase with hyphens.
            if (credential.getUuid().toString().equals(uuid)) {
                return credential;
            }
        }

        return null;
    }
    
    protected VsphereCredential getCredential(String identifier) throws ApiProvidersException {
        // UUID lookup is tried first, so an identifier that matches one credential's UUID wins
        // even if it also equals another credential's hostname; null means neither matched.
        VsphereCredential credential = credentialForUuid(identifier);
        
        if (credential == null) {
            credential = credentialForHostname(identifier);    
        }
        
        return credential;
    }
    
    protected List<VsphereCredential> getCredentials(VsphereConfig config) {
        return config.getCredentials();
    }
    
    /**
     * Works on the config object the caller passes in, not a fresh load, so the index stays valid
     * for edits to that same object before it is saved.
     */
    protected int credentialIndexForHostnameOrUuid(VsphereConfig config, String identifierToUpdate) {
        List<VsphereCredential> credentials = getCredentials(config);

        for (int i = 0; i < credentials.size(); i++) {
            // Returns the first position where either the UUID string or the hostname equals the
            // identifier; for example, with credentials [a.host, b.host], "b.host" gives 1 and an
            // unknown value gives -1.
            if (credentials.get(i).getUuid().toString().equals(identifierToUpdate) ||
                (credentials.get(i).getHostname()).equals(identifierToUpdate)) {

                return i;
            }
        }
        return -1;
    }

    protected void raiseApiProvidersException(ApiProvidersException.HttpResponseCode httpCode, ErrorBody.ErrorCode commonErrorCode, String commonMessage,Enum<?> innerErrorCode)
            throws ApiProvidersException {
        // Adds the vSphere error map so that innerErrorCode is resolved against vSphere-specific
        // errors.
        ApiProvidersHelper.raiseApiProvidersException(httpCode, commonErrorCode, commonMessage, innerErrorCode, VSphereError.errorsMap);
    }

    protected String getVsphereLimitExceededWarning(int vsphereNumber) {
        try {
            // The limit scales with cluster size: 3 connected nodes give 15 * 3 = 45, so 45
            // integrations pass and 46 return the warning; with zero connected nodes the limit is
            // 0, so any positive count warns.
            int recommendedNumber = RECOMMENDED_VSPHERE_NUMBER_PER_NODE * ApiProvidersHelper.getConnectedNodes(APIConfigManager.getInstance().getDistributedConfig()).size();
            if (recommendedNumber >= vsphereNumber) {
                return "";
            } else {
                return "The recommended number of " + recommendedNumber + " vSphere integrations exceeded";
            }
        } catch (Exception e) {
            // If the node list can't be read, no warning is given, so a lookup failure never
            // blocks the request.
            logger.warn("Failed to get connectedNodeTokens. " + e.getMessage());
            return "";
        }
    }

    /**
     * This methods checks if custom certificate is used and if ESXi links configuration using syslog protocol is defined.
     * If ESXi links configuration is defined and SSL(TLS) syslog protocol is specified and also custom certificate is not used
     * then returns warning about SSL(TLS) usage caused with self-signed certificate that is default in case of no custom
     * certificate is uploaded.
     * @param configParams the ESXi hosts configuration parameters
     * @return readable warning otherwise empty string if any
     */
    protected String checkAndGetEsxiSslCertificateWarning(VsphereEsxiConfigParams configParams) {
        boolean customCertificateInUse = false;
        try {
            DaemonCommands.Iface client = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE,
                    "isCustomCertificateUsed");
            customCertificateInUse = client.isCustomCertificateUsed();
        } catch (TException e) {
            // Only Thrift failures are caught here; they leave the flag false, so the SSL warning
            // is shown whenever it could apply.
            logger.trace("Cannot determine if custom certificate is used. Using default false value.");
        }

        // All three conditions must hold: ESXi configuration requested, the protocol string parsed
        // to SSL, and no custom certificate.
        if (configParams.getConfigure() &&
                ConfigureEsxiHelper.getSyslogProtocolFromString(configParams.getSyslogProtocol()) == SyslogProtocol.SSL && !customCertificateInUse) {
            return "ESXi hosts configuration warning - VMware Aria Operations for Logs is using self-signed certificate. Syslog events from ESXi hosts might not be ingested";
        }

        return "";
    }

    protected VSphereConfigResponse testConnectionWith(VsphereCredential credential, boolean acceptCert) throws ApiProvidersException {
        return testConnectionWith(credential, acceptCert, null);
    }

    protected VSphereConfigResponse testConnectionWith(VsphereCredential credential, boolean acceptCert, VSphereConfigResponse testResponse) throws ApiProvidersException {
        VsphereConnector connector = null;

        // Callers may pass a response to fill, which lets the retry after accepting a certificate
        // keep the info message set by the first attempt.
        if (testResponse == null) {
            testResponse = new VSphereConfigResponse();
        }

        try {
            // Whether the server certificate must be verified comes from the stored vSphere
            // configuration, not from the credential or the request.
            connector = new VsphereConnector(credential, APIConfigManager.getInstance().getVsphereConfig().isVerifySslCertificate());
            connector.connect();

            try {
                connector.login();
            } catch (InvalidLocaleFaultMsg | InvalidLoginFaultMsg | RuntimeFaultFaultMsg ex) {
                // Login faults from the server become a bad-request error; this
                // ApiProvidersException is rethrown by the catch below and not swallowed by the
                // generic handler.
                raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR, null, VSphereError.UNAUTHORIZED);
            }
        } catch (CustomCertificateException ex) {
            // Certificate rejection during connect or login lands here; with acceptCert true, the
            // server's certificate is trusted and the test runs once more.
            if (acceptCert) {
                logger.info(String.format("Automatically trusting vCenter Server certificate. hostname:%s", credential.getHostname()));

                // Only the first certificate of the offered chain is stored, under an alias built
                // from the hostname, so later connections to that host find it.
                ApiProvidersHelper.acceptCert(ex.getCertificatesToAccept()[0], CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.VSPHERE, credential.getHostname()));
                testResponse.setInfo("The SSL certificate was automatically accepted");

                // The retry passes acceptCert as false, so a second certificate failure ends in
                // the SSL error below and cannot recurse again.
                return testConnectionWith(credential, false, testResponse);
            } else {
                logger.error(String.format("VCenter Server certificate is not trusted. hostname:%s, user:%s.", credential.getHostname(), credential.getUsername()));
                // The error body carries details of the rejected certificate, which the client can
                // inspect before retrying with acceptCert.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                        new ErrorBody("SSL connection failed. vCenter Server certificate is not trusted. Use \"acceptCert\":true in request to automatically accept not trusted certificate.",
                                ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                                new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0]))));
            }
        } catch (ApiProvidersException ex) {
            // Rethrown as is so that errors already raised keep their code and are not replaced by
            // the generic internal error below.
            throw ex;
        } catch (UnknownHostException e) {
            // An unresolvable hostname is mapped to a gateway timeout with the HOST_UNREACHABLE
            // test error.
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.GATEWAY_TIMEOUT, ErrorBody.ErrorCode.TEST_ERROR, "Host unreachable.", CommonErrors.TestErrors.HOST_UNREACHABLE);
        } catch (MalformedURLException e) {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.TEST_ERROR, "Malformed vsphere url.", CommonErrors.TestErrors.HOST_CONNECTION_PROBLEM);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_GATEWAY, ErrorBody.ErrorCode.TEST_ERROR, "Host connection problem.", CommonErrors.TestErrors.HOST_CONNECTION_PROBLEM);
        } catch (Exception e) {
            logger.error("Unable to perform connection test.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Unable to perform connection test.");
        } finally {
            // Logout runs on every path, including after the connection fails, and its errors are
            // discarded so they never replace the real outcome.
            try {
                if (connector != null) {
                    connector.logout();
                }
            } catch (Exception e) {
            }
        }

        return testResponse;
    }
    
    protected VSphereConfigResponse testVsphereConnection(VSphereRequest request) throws ApiProvidersException {
        // An empty target is filled in before validation, so validation always sees a target.
        if (StringUtils.empty(request.getTarget())) {
            request.setTarget(ApiProvidersHelper.getValidTarget());
        }
        
        request.validateVSpherePostRequest();
        // The credential is built only after validation passes; it is used just for the test and
        // is not saved here.
        VsphereCredential credential = constructCredential(request);
        
        return testConnectionWith(credential, request.getAcceptCert());
    }

    protected VsphereCredential constructCredential(VSphereRequest request) {
        // Optional boolean request fields default to false and user tags to an empty string when
        // absent.
        VsphereCredential result = new VsphereCredential(request.getHostname(),
                request.getUsername(),
                request.showPassword(),
                request.getVsphereEventsEnabled()!=null?request.getVsphereEventsEnabled() : false,
                VsphereConfig.DEFAULT_PROTOCOL,
                request.getTarget(),
                request.getConfigureEsxiHostsAutomatically()!=null?request.getConfigureEsxiHostsAutomatically() : false,
                request.getConfigureEsxiHostsAutomatically()!=null?request.getConfigureEsxiHostsAutomatically() : false,
                request.getUserTags()!=null?request.getUserTags() : "");
            // An unrecognized or missing syslog protocol string falls back to the default
            // protocol.
            SyslogProtocol protocol = ConfigureEsxiHelper.getSyslogProtocolFromString(request.getSyslogProtocol());
            result.setSyslogProtocol(protocol == null ? VsphereConfig.DEFAULT_PROTOCOL : protocol);
            // Each call assigns a new random UUID, so two credentials built from the same request
            // never share an identifier.
            result.setUuid(UUID.randomUUID());
            return result;
    }

    /**
     * Returns a list of ESXi hosts connected to the vSphere instance of the given credential.
     * @param credential the VSphere credentials
     * @return list of ESXi hosts
     * @throws ApiProvidersException if error happened
     */
    protected List<VsphereEsxiHost> loadEsxiHosts(VsphereCredential credential) throws ApiProvidersException {
        try {
            // Any failure while loading hosts becomes the generic internal error; the cause is not
            // logged.
            return ConfigureEsxiHelper.loadHosts(credential, true);
        } catch (Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }

    /**
     * Applies the specified configuration to ESXi hosts.
     *
     * @param configParams the configuration parameters
     * @return list of configured ESXi hosts
     * @throws ApiProvidersException if error happens
     */
    protected List<VsphereEsxiHost> configureVcenters(VsphereEsxiConfigParams configParams) throws ApiProvidersException {
        try {
            // Failures while applying the ESXi configuration are reported only as the generic
            // internal error.
            return ConfigureEsxiHelper.configureVcenters(configParams, true, false);
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }

    protected String getHighAvailabilityAddress() {
        // An empty string is returned both when high availability is disabled and when the load
        // balancer configuration is missing, so callers can't tell the two apart.
        String stringAddress = "";
        try {
            LoadBalancerConfig lbc = APIConfigManager.getInstance().getLoadBalancerConfig();
            if (lbc.getHighAvailabilityEnabled() == true) {
                stringAddress = lbc.getHighAvailabilityAddress();
            }
        } catch (MissingConfigurationException  ex) {
            logger.error("Unable to get ILB VIP due to missing configuration.", ex);
        }
        return stringAddress;
    }

}
