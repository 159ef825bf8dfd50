/*
 * Builds an HTTP-only server, or an HTTPS server with optional HTTP, from Spring XML contexts.
 * Ports and keystore settings are passed through system properties that are set before the context
 * is created. The constructors fetch the server and endpoint beans, create one service per URL
 * with the URL's path, and hand the endpoints and services to the server. Servlets are attached
 * only in start, once the provider is known: each service gets a BlockingServlet with the optional
 * trust chain bean, and then the server starts. For this reason, start must follow construction;
 * stop just stops the server and logs any failure.
 */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.protocol.server.rpc.http.Endpoint;
import com.vmware.vapi.protocol.server.rpc.http.Server;
import com.vmware.vapi.protocol.server.rpc.http.Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Provides implementation of an HTTP/HTTPS server configured through Spring
 * contexts. API requests on the configured paths are handled by a
 * BlockingServlet bound to the provider.
 */
public final class HttpServer implements ProtocolHandler {

    private static final Logger logger = Logger.getLogger(HttpServer.class);

    private static String vapiTCServerSpringConfig = "vapi-tcserver-spring.xml";
    private static String vapiHttpSpringConfig = "vapi-http-spring.xml";
    private static String vapiHttpsSpringConfig = "vapi-https-spring.xml";
    private static String httpServerBeanId = "httpServer";

    private static final String stsTrustChainBeanId = "stsTrustChain";

    private Server server;
    private AbstractApplicationContext ctx;
    private URL httpUrl;
    private URL httpsUrl;

    private Service httpService;
    private Service httpsService;

    /**
     * Creates a HTTP Server listening on the port and path of the given URL
     *
     * @param args HTTP URL
     */
    public HttpServer(String args) {
        // Any failure in this block, whether a bad URL, a missing bean or an error loading the
        // context, surfaces as the same invalid http url RuntimeException.
        try {
            List<String> contexts = new ArrayList<String>();
            contexts.add(vapiTCServerSpringConfig);
            contexts.add(vapiHttpSpringConfig);
            // null for secureArgs since we are creating HTTP server.
            populateUrls(args, null);
            System.setProperty("http.port", String.valueOf(httpUrl.getPort()));
            ctx = new ClassPathXmlApplicationContext(contexts.toArray(new String[0]));
            List<Endpoint> endpoints = new ArrayList<Endpoint>();
            server = (Server) ctx.getBean(httpServerBeanId);
            HttpEndpoint httpEndpoint = (HttpEndpoint) ctx.getBean("httpServerEndpoint");
            endpoints.add(httpEndpoint);
            httpService = new ServiceImpl();
            httpService.setPath(httpUrl.getPath());
            server.setServices(new Service[] {httpService});
            server.setEndpoints(endpoints.toArray(new Endpoint[0]));
        } catch (Exception ex) {
            String msg = MessageFactory.getMessage(
                "vapi.http.invalidarguments", "http url").toString();
            throw new RuntimeException(msg);
        }
    }

    public HttpServer(String args, String secureArgs, String keystore, String password,
                      String keypassword) {
        // Here args may be null, which gives an HTTPS-only server. secureArgs must still yield a
        // URL, because httpsUrl is dereferenced below without a null check.
        populateUrls(args, secureArgs);
        setServerProperties(httpUrl, httpsUrl, keystore, password, keypassword);
        List<String> contexts = new ArrayList<String>();
        contexts.add(vapiTCServerSpringConfig);
        contexts.add(vapiHttpsSpringConfig);
        // The HTTP context, the HTTP endpoint bean and the HTTP service are only used when an HTTP
        // URL was given.
        if (httpUrl != null) {
            contexts.add(vapiHttpSpringConfig);
        }
        ctx = new ClassPathXmlApplicationContext(contexts.toArray(new String[0]));
        List<Service> services = new ArrayList<Service>();
        server = (Server) ctx.getBean(httpServerBeanId);
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        if (httpUrl != null) {
            HttpEndpoint httpEndpoint = (HttpEndpoint) ctx.getBean("httpServerEndpoint");
            endpoints.add(httpEndpoint);
            httpService = new ServiceImpl();
            httpService.setPath(httpUrl.getPath());
            services.add(httpService);
        }
        HttpsEndpoint httpsEndpoint = (HttpsEndpoint) ctx.getBean("httpsServerEndpoint");
        endpoints.add(httpsEndpoint);
        httpsService = new ServiceImpl();
        httpsService.setPath(httpsUrl.getPath());
        services.add(httpsService);
        server.setEndpoints(endpoints.toArray(new Endpoint[0]));
        server.setServices(services.toArray(new Service[0]));
    }

    private void populateUrls(String args, String secureArgs) {
        // A null argument leaves the matching URL field null, and a malformed one throws
        // RuntimeException naming either http url or https url.
        if (args != null) {
            try {
                httpUrl = new URL(args);
            } catch (MalformedURLException ex) {
                String msg = MessageFactory.getMessage(
                    "vapi.http.invalidarguments", "http url").toString();
                throw new RuntimeException(msg);
            }
        }
        if (secureArgs != null) {
            try {
                httpsUrl = new URL(secureArgs);
            } catch (MalformedURLException ex) {
                String msg = MessageFactory.getMessage(
                    "vapi.http.invalidarguments", "https url").toString();
                throw new RuntimeException(msg);
            }
        }
    }

    private void setServerProperties(URL httpUrl, URL httpsUrl, String keystore, String password,
                                     String keyPassword) {
        if (httpUrl != null) {
            System.setProperty("http.port", String.valueOf(httpUrl.getPort()));
        }
        if (httpsUrl != null) {
            System.setProperty("https.port", String.valueOf(httpsUrl.getPort()));
        }
        String invalidArgs = null;
        // The keystore path is checked first, so when both are missing only the path is reported.
        // The key password is optional, and its property is left unset when it is null.
        if (keystore == null) {
            invalidArgs = "keystore path";
        } else if (password == null) {
            invalidArgs = "keystore password";
        }
        if (invalidArgs != null) {
            String msg = MessageFactory.getMessage(
                "vapi.http.invalidarguments", invalidArgs).toString();
            throw new RuntimeException(msg);
        }
        System.setProperty("keystore.path", keystore);
        System.setProperty("keystore.password", password);
        if (keyPassword != null) {
            System.setProperty("key.password", keyPassword);
        }
    }

    @Override
    public void start(ApiProvider provider) {
        // A null provider is rejected before any servlet is bound.
        if (null == provider) {
            throw new IllegalArgumentException("Provider cannot be null");
        }
        // Only services created by a constructor are bound; in the HTTPS-only case httpService is
        // null and is skipped.
        if (httpService != null) {
            bindServiceToServlet(httpService, provider);
        }
        if (httpsService != null) {
            bindServiceToServlet(httpsService, provider);
        }
        try {
            // Start failures are logged and rethrown, so callers see that the server did not start.
            server.start();
        } catch (Exception e) {
            logger.error("Caught exception during start of Http server", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops the currently running server
     */
    @Override
    public void stop() {
        System.out.println("XXXX Stopping server");
        logger.debug("Stopping HttpServer");
        try {
            // Any failure while stopping, including a runtime exception, is only logged, so stop
            // does not throw to its caller.
            server.stop();
        } catch (Exception e) {
            logger.error("Caught exception while trying to stop Http server", e);
        }
    }

    private void bindServiceToServlet(Service vapiService, ApiProvider provider) {
        StsTrustChain trustChain = null;

        try {
            // The trust chain bean is looked up again for each service. When the bean is not
            // defined, the servlet gets null and handles JSON requests without a verifier.
            trustChain = (StsTrustChain) ctx.getBean(stsTrustChainBeanId);
        } catch (NoSuchBeanDefinitionException e) {
            // SSO is not enabled. Signature verification will be disabled
            logger.trace("SSO not configured", e);
        }

        BlockingServlet vapiServlet = new BlockingServlet(provider, trustChain);
        vapiService.setServlet(vapiServlet);
    }
}
