/*
 * Builds and starts a Xenon ServiceClient whose TLS trusts the JDK's default trust store. It uses
 * a LemansNettyClient when a proxy is configured and a plain NettyHttpServiceClient otherwise.
 * getServiceClient is the only entry point, and it logs setup's checked exceptions before wrapping
 * them in a RuntimeException.
 */
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.client.LemansNettyClient;
import com.vmware.lemans.client.ProxyConfiguration;
import com.vmware.xenon.common.ServiceClient;
import com.vmware.xenon.common.Utils;
import com.vmware.xenon.common.http.netty.NettyHttpServiceClient;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a {@link ServiceClient} object.
 */
class ServiceClientProvider {
    public static final Logger logger = LoggerFactory.getLogger(ServiceClientProvider.class);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ServiceClientProvider() {
    }

    /**
     * Each call creates a new client with its own fixed and scheduled thread pools of
     * Utils.DEFAULT_THREAD_COUNT threads. The SSL context is set before start() is called.
     */
    public static ServiceClient getServiceClient(ProxyConfiguration proxyConfig) {
        try {

            ServiceClient serviceClient = createServiceClient(proxyConfig);
            SSLContext clientContext = getSslContext();
            serviceClient.setSSLContext(clientContext);
            serviceClient.start();
            return serviceClient;
        } catch (URISyntaxException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            logger.error(Utils.toString(e));
            throw new RuntimeException("Could not configure client", e);

        }
    }

    private static ServiceClient createServiceClient(ProxyConfiguration proxyConfig) throws URISyntaxException {
        ServiceClient serviceClient;
        // A proxy is used only with a non-null, non-empty host and a non-zero port, so host
        // "proxy" with port 0 still yields a direct client. A null proxyConfig throws
        // NullPointerException here.
        if (proxyConfig.getHost() == null || proxyConfig.getHost().isEmpty() || proxyConfig.getPort() == 0) {
            serviceClient = NettyHttpServiceClient.create(
                    ServiceClientProvider.class.getSimpleName(),
                    Executors.newFixedThreadPool(Utils.DEFAULT_THREAD_COUNT),
                    Executors.newScheduledThreadPool(Utils.DEFAULT_THREAD_COUNT));
        } else {
            logger.info("Configuring the {} client to work with proxy Host: '{}', Port: '{}'",
                    LemansNettyClient.class.getSimpleName(), proxyConfig.getHost(), proxyConfig.getPort());
            serviceClient = LemansNettyClient.create(ServiceClientProvider.class.getSimpleName(),
                    Executors.newFixedThreadPool(Utils.DEFAULT_THREAD_COUNT),
                    Executors.newScheduledThreadPool(Utils.DEFAULT_THREAD_COUNT),
                    null, proxyConfig);
        }
        return serviceClient;
    }

    /**
     * Initialising the factory with a null KeyStore makes the JDK use its default trust store. No
     * key managers are supplied, so no client certificate is offered, and a null SecureRandom
     * selects the default source.
     */
    private static SSLContext getSslContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagerFactory
                .getTrustManagers(), null);
        return clientContext;
    }

}
