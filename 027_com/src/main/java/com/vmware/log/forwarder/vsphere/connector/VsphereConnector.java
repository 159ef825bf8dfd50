/*
 * Opens a SOAP session to a vCenter's vim25 API. The constructor resolves the configured hostname
 * and builds the https /sdk endpoint. connect() takes a port from the shared VimService, points it
 * at that endpoint and fetches the ServiceContent. login() and logout() then open and close the
 * session through the ServiceContent's session manager. connect() must run before login(), because
 * login() reads the vimPort and serviceContent that connect() sets; logout() only calls the server
 * while isLoggedIn records a completed login.
 */
package com.vmware.log.forwarder.vsphere.connector;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereURL;
import com.vmware.log.forwarder.vsphere.security.SSLFullTrustManager;

import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereConnector {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String SVC_INST_NAME = "ServiceInstance";
    /**
     * Static, so every connector shares this one reference; connect() sets its type and value to
     * "ServiceInstance" each time, before retrieveServiceContent uses it as the root object.
     */
    private static final ManagedObjectReference SVC_INST_REF = new ManagedObjectReference();
    private VsphereConfigDto credential;
    private VsphereURL url;
    private boolean isLoggedIn;
    /**
     * Shared by all instances; each connect() asks it for a port and configures that port's own
     * request context.
     */
    private static final VimService vimService = new VimService();
    private VimPortType vimPort;
    private ServiceContent serviceContent;

    public VsphereConnector(VsphereConfigDto credential) throws UnknownHostException, MalformedURLException {
        this.credential = credential;
        // The DNS lookup happens here, so an unresolvable hostname fails construction with
        // UnknownHostException. The endpoint uses the canonical name, which is the address literal
        // when reverse lookup gives no name.
        InetAddress inetAddress = InetAddress.getByName(credential.hostname);
        this.url = new VsphereURL(inetAddress.getCanonicalHostName());
        this.isLoggedIn = false;
    }

    public void connect() throws Exception {
        logger.info("connecting to vCenter " + url);
        SVC_INST_REF.setType(SVC_INST_NAME);
        SVC_INST_REF.setValue(SVC_INST_NAME);
        vimPort = vimService.getVimPort();
        Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
        ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toExternalForm());
        // Keeps the session cookie across calls, so the session opened by login() applies to later
        // calls on this port.
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        // Like the forwarder's sessions, a connection test trusts the vCenter's certificate.
        ctxt.put(JAXWSProperties.HOSTNAME_VERIFIER, new SSLFullTrustManager.FullTrustHostnameVerifier());
        ctxt.put(JAXWSProperties.SSL_SOCKET_FACTORY, SSLFullTrustManager.getSSLSocketFactory());

        // Any failure is logged and rethrown so the caller still sees it; serviceContent is then
        // left unchanged.
        try {
            serviceContent = vimPort.retrieveServiceContent(SVC_INST_REF);
        } catch (Throwable ex) {
            logger.error("Error while connecting to vSphere " + ex.getMessage());
            throw ex;
        }
    }

    public void login() throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
        // The locale argument is null. isLoggedIn becomes true only if login returns without a
        // fault.
        vimPort.login(serviceContent.getSessionManager(), credential.username, credential.password, null);
        isLoggedIn = true;
    }

    public void logout() throws RuntimeFaultFaultMsg {
        if(isLoggedIn) {
            logger.info("logging out of vCenter " + url);
            vimPort.logout(serviceContent.getSessionManager());
        } else {
            logger.info("Not logging out for vCenter " + url);
        }
        // Reached only when logout did not throw; a fault from the server leaves isLoggedIn true,
        // so a later logout() tries again.
        isLoggedIn = false;
    }
}
