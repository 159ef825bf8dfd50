package com.vmware.admin.impl;

import com.vmware.admin.SessionService;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.bindings.BindingsThreadLocal;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vapi.bindings.exception.Unauthorized;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

public class SessionServiceImpl implements SessionService {

    /**
     * Key in the environment that points at the SSO host. If not defined,
     * <tt>localhost</tt> is assumed.
     */
    public static final String SSO_SERVER = "SSO_SERVER";

    private Map<String, UserSession> sessionIdMap;
    private X509Certificate[] trustedCerts;
    private final String ssoURL;

    public SessionServiceImpl() {
        super();
        sessionIdMap = new HashMap<String, UserSession>();
        /*
         * Make sure the SSO binding classes are registered for use by this program
         */
        VmodlContext.initContext(new String[]{"com.vmware.vim.binding.sso"});
        String ssoServer = System.getenv(SSO_SERVER);
        if (ssoServer == null) {
            ssoServer = "localhost";
        }
        ssoURL = "https://" + ssoServer + ":7444";
        loginToSSO();
    }


    /**
     * Acquire a token from SSO for the given user.
     *
     * @param user SSO user name
     * @param password SSO user password
     * @return a SAML token
     * @throws SsoException any errors (eg. authorization) during token acquisition
     * @throws MalformedURLException eg. bad IP address or port
     */
    private SamlToken acquireSamlToken(String user, String password)
            throws SsoException, MalformedURLException {

        // Generate STS configuration
        SecurityTokenServiceConfig.ConnectionConfig connCfg = new SecurityTokenServiceConfig.ConnectionConfig(new URL(ssoURL
                + "/ims/STSService"), trustedCerts, "");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            SecurityTokenServiceConfig cfg = new SecurityTokenServiceConfig(
                    connCfg, trustedCerts, executor);
            SecurityTokenService stsClient = DefaultSecurityTokenServiceFactory.getSecurityTokenService(cfg);

            //Initialize TokenSpec
            TokenSpec tokenSpec = new TokenSpec.Builder(60L).createTokenSpec();
            return stsClient.acquireToken(user, password, tokenSpec);
        } finally {
            executor.shutdown();
        }
    }



    /**
     * Retrieves the trusted certificates from the SSO Server to be used for SSO
     * token validation.
     */
    void loginToSSO(){
        Client client = null;
        try {
            URI uri = new URI(ssoURL + "/sso-adminserver/sdk");

            HttpConfigurationImpl httpConfig = new HttpConfigurationImpl();
            httpConfig.setTimeoutMs(10000);

            HttpClientConfiguration httpClientConfig = HttpClientConfiguration.Factory.newInstance();
            httpClientConfig.setHttpConfiguration(httpConfig);

            client = Client.Factory.createClient(uri, version1.class, httpClientConfig);


            //create a ManagedObjectReference for the ServiceInstance:
            String serviceInsType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class).getWsdlName();
            ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference(serviceInsType,"SsoAdminServiceInstance", null);

            //create a stub for the ServiceInstance:
            ServiceInstance ssoServerInstance = client.createStub(
                                           ServiceInstance.class,
                                           serviceInstanceMoRef);

            //retrieve the ServiceContent:
            ServiceContent sc = ssoServerInstance.retrieveServiceContent();

            //Retrieve ConfigurationManagementServiceRef from ServiceContent:
            ManagedObjectReference cfgMgmtSvcRef = sc.getConfigurationManagementService();

            //Create stub for Configuration Management service instance:
            ConfigurationManagementService cfgMgmtSvc =
                        client.createStub(
                                ConfigurationManagementService.class,
                                cfgMgmtSvcRef);


            //Retrieve all trusted certificates associated with the SSO Server:
            String[] encodedCerts = cfgMgmtSvc.getTrustedCertificates();
            trustedCerts = new X509Certificate[encodedCerts.length];
            int i=0;
            for (String cert : encodedCerts) {
                CertificateFactory factory = CertificateFactory.getInstance("X509");
                X509Certificate xCert = (X509Certificate) factory.generateCertificate(
                  new ByteArrayInputStream(Base64.decodeBase64(cert.getBytes("UTF-8"))));
                trustedCerts[i] = xCert;
                i++;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot retrieve the trusted certificates from " + ssoURL, ex);
        } finally {
            if (client != null) {
                client.shutdown();
            }
        }
    }

    /**
     * Logs the user into the admin.session interface.
     *
     */
    public UserSession login(String userName, String type, String password, String token) {
        SamlToken samlToken = null;
        UserSession vapiSession = null;

        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        String loginTime = dateFormat.format(date).toString();

        try {
            if (type.equals("password")) {
                // Authenticate user using SSO, and retrieve the token
                samlToken = this.acquireSamlToken(userName, password);
                // Store the token, the user name and the login time in a VAPI session
                vapiSession = new UserSession();
                vapiSession.setToken(samlToken.toXml());
                vapiSession.setUserName(userName);
                vapiSession.setLoginTime(loginTime);
            } else if (type.equals("token")) {
                if (validateToken(token)) {
                    vapiSession = new UserSession();
                    vapiSession.setToken(token);
                    vapiSession.setUserName(userName);
                    vapiSession.setLoginTime(loginTime);

                }
            }
            sessionIdMap.put(vapiSession.getToken(), vapiSession);
        } catch (Exception ex) {
            Message msg = MessageFactory.getMessage("vapi.invoke.invalidlogin");
            List<Message> messages = new ArrayList<Message>();
            messages.add(msg);
            throw new Unauthorized(messages);
        }

        return vapiSession;
    }

    /**
     * Validates the bearer token to login into the admin.session interface.
     *
     */
    private boolean validateToken(String token) {
        boolean isValid = false;
        try {
            SamlToken samlToken = DefaultTokenFactory.createToken(token,trustedCerts);
            // Generate STS configuration
            SecurityTokenServiceConfig.ConnectionConfig connCfg = new SecurityTokenServiceConfig.ConnectionConfig(new URL(ssoURL+ "/ims/STSService"), trustedCerts, "");
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                SecurityTokenServiceConfig cfg = new SecurityTokenServiceConfig(connCfg, trustedCerts, executor);
                SecurityTokenService stsClient = DefaultSecurityTokenServiceFactory.getSecurityTokenService(cfg);
                isValid = stsClient.validateToken(samlToken);
            } finally {
                executor.shutdown();
            }
        }
        catch (Exception ex) {
            throw new InternalServerError(MessageFactory.getMessage("vapi.invoke.invalidlogin"));
        }

        return isValid;
    }

    /**
     * Logs out the user from the admin.session interface.
     *
     */
    public void logout(String id) {
        if (sessionIdMap.containsKey(id)) {
            sessionIdMap.remove(id);
        }
    }

    /**
     * Lists all the users currently logged in the admin.session interface.
     *
     */
    public List<UserSession> list() {
        List<UserSession> sessions = new ArrayList<UserSession>();

        Iterator<Map.Entry<String, UserSession>> it =
          sessionIdMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, UserSession> pairs = it.next();
          UserSession curSession = pairs.getValue();
          UserSession newSession = new UserSession();
          newSession.setToken("");
          newSession.setUserName(curSession.getUserName());
          newSession.setLoginTime(curSession.getLoginTime());
          sessions.add(newSession);
        }
        return sessions;
    }

    /**
     * Validates the token of the calling session, if there is one.
     *
     */
    public boolean validate(String interfaceName,String methodName,DataValue methodInput) {
        ExecutionContext ctx = BindingsThreadLocal.getExecutionContext();
        com.vmware.vapi.core.UserSession ctxSession = ctx.getUserSession();
        // Based on the execution context - retrieve the user session and validate its token
        if (ctxSession != null ) {
            String token = ctxSession.getId();
            return validateToken(token);
        }

        return true;
    }

}
