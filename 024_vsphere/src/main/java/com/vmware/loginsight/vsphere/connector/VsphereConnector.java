package com.vmware.loginsight.vsphere.connector;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.FullTrustHostnameVerifier;
import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vsphere.VsphereURL;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.BindingProvider;

import org.apache.logging.log4j.Logger;

/**
 * Connects to a vCenter Server.
 */
public class VsphereConnector {

    private static final Logger logger = CustomLogger.getLogger(VsphereConnector.class);

    private static final String SVC_INST_NAME = "ServiceInstance";
    private static final ManagedObjectReference SVC_INST_REF = new ManagedObjectReference();
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private VsphereCredential credential;
    private VsphereURL url;
    private boolean isLoggedIn;
    private boolean verifySslCertificate;
    private VimService vimService;
    private VimPortType vimPort;
    private ServiceContent serviceContent;

    public VsphereConnector(VsphereCredential credential, boolean verifySslCertificate) throws UnknownHostException, MalformedURLException {
        this.credential = credential;
        this.verifySslCertificate = verifySslCertificate;
        final InetAddress inetAddress = InetAddress.getByName(credential.getHostname());
        this.url = new VsphereURL(inetAddress.getCanonicalHostName());
        isLoggedIn = false;
    }

    /**
     * Creates a connection to the vCenter Server and retrieves its service
     * content, but does not create a session.
     *
     * If certificate verification is turned off, this connection accepts
     * untrusted certificates. See {@linkplain UrlConnectionManager} for more
     * information.
     *
     * @throws GeneralSecurityException
     *             a certificate error occurred while connecting
     */
    public void connect() throws GeneralSecurityException {

        logger.info("connecting to vCenter " + url);

        if (!verifySslCertificate) {
            logger.info("verifySslCertificate is set to false, trusting all https certificates");
        } else {
            logger.info("verifySslCertificate is set to true, check for https certificates to be trusted.");
            HttpsURLConnection.setDefaultHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
            UrlConnectionManager.enableDefaultCertificateVerifier();
        }
        SVC_INST_REF.setType(SVC_INST_NAME);
        SVC_INST_REF.setValue(SVC_INST_NAME);
        vimService = new VimService();
        vimPort = vimService.getVimPort();
        Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
        ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toExternalForm());
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        if (!verifySslCertificate) {
            ctxt.put(JAXWSProperties.HOSTNAME_VERIFIER, new FullTrustHostnameVerifier());
            ctxt.put(JAXWSProperties.SSL_SOCKET_FACTORY, SSLFullTrustManager.getSSLSocketFactory());
        }
        try {
            serviceContent = vimPort.retrieveServiceContent(SVC_INST_REF);
        } catch (Throwable ex) {
            Throwable customCertificateException = ExceptionUtils.getCauseOfType(ex, CustomCertificateException.class);
            if (customCertificateException != null) {
                logger.error(String.format("VSphere connection certificate error. hostname:%s, user/client:%s. %s ", credential.getHostname(), credential.getUsername(), ((CustomCertificateException) customCertificateException).getMessage()));
                throw (CustomCertificateException) customCertificateException;
            }
        }
    }

    /**
     * Establishes a session with the server.
     *
     * @throws InvalidLocaleFaultMsg
     *             the server rejected the locale
     * @throws InvalidLoginFaultMsg
     *             the credential is invalid
     * @throws RuntimeFaultFaultMsg
     *             a general server error
     */
    public void login()
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        vimPort.login(serviceContent.getSessionManager(), credential.getUsername(), credential.unencryptedPassword(), null);
        isLoggedIn = true;
    }

    /**
     * Disconnects the session.
     *
     * @throws RuntimeFaultFaultMsg
     *             a general server error
     */
    public void logout() throws RuntimeFaultFaultMsg {
        logger.info("logging out of vCenter " + url);
        if (isLoggedIn)
            vimPort.logout(serviceContent.getSessionManager());
        isLoggedIn = false;
    }

}
