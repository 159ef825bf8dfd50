/*
 * Wraps a Xenon NettyHttpServiceClient as a ServiceClient and adds two channel pools that reach
 * targets through an HTTP proxy, one plain and one with TLS. create builds the wrapper and applies
 * default limits, which the setters copy into all three pools. start registers pool-selection
 * callbacks on the inner client, starts it, and then configures and starts the proxy pools.
 * Requests whose URI host is listed in the proxy configuration are routed to the proxy pool that
 * matches their scheme. Stop reaches all three pools.
 */
package com.vmware.lemans.client;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceClient;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.UriUtils;
import com.vmware.xenon.common.Utils;
import com.vmware.xenon.common.http.netty.MaintenanceProxyService;
import com.vmware.xenon.common.http.netty.NettyChannelContext;
import com.vmware.xenon.common.http.netty.NettyChannelPool;
import com.vmware.xenon.common.http.netty.NettyHttpServiceClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.resolver.NoopAddressResolverGroup;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LemansNettyClient implements ServiceClient {

    public static final String CHANNELPOOL_NAME_SSL_PROXY = "channelpool-ssl-proxy";
    public static final String CHANNELPOOL_NAME_PROXY = "channelpool-proxy";
    public static final Logger logger = LoggerFactory.getLogger(LemansNettyClient.class);

    private NettyHttpServiceClient nettyClient;
    private NettyChannelPool sslProxyChannelPool;
    private NettyChannelPool proxyChannelPool;
    private ExecutorService executor;
    private ServiceHost host;
    /**
     * Supplies the proxy address, optional credentials and the list of hosts to proxy. The
     * callbacks below dereference it, so it must be set before start.
     */
    private ProxyConfiguration proxyConfig;

    /**
     * Runs for each channel a proxy pool creates. It puts the proxy handler at the very front of
     * the pipeline, ahead of handlers added later. Credentials are passed only when the user name
     * is non-null and non-empty.
     */
    private BiConsumer<NettyChannelPool, Channel> addHttpProxyHandler = (nettyChannelPool, channel) -> {
        InetSocketAddress address = new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort());
        HttpProxyHandler httpProxyHandler ;

        if(proxyConfig.getUser() != null && !proxyConfig.getUser().isEmpty()) {
            httpProxyHandler = new HttpProxyHandler(address, proxyConfig.getUser(), proxyConfig.getPassword());
        }else {
            httpProxyHandler = new HttpProxyHandler(address);
        }
        channel.pipeline().addFirst("http-proxy-handler", httpProxyHandler);
    };

    /**
     * With a no-op resolver, the target host name is not resolved locally and is handed to the
     * proxy unresolved.
     */
    private BiConsumer<NettyChannelPool, Bootstrap> addNoopResolver = (pool, bootstrap) -> {
        // Noop resolver will be used for http proxy because dns lookup would be skipped.
        logger.info("Configuring pipeline boostrap for Http Proxy. Adding a resolver NoopAddressResolverGroup to the pool {}", pool.getName());
        bootstrap.resolver(NoopAddressResolverGroup.INSTANCE);
    };

    /**
     * Gets the operation and the pool the inner client would use. Hosts not in the proxy list keep
     * that pool, matched by exact string. A listed host with scheme "https" goes to the SSL proxy
     * pool, and any other scheme, such as "http", goes to the plain proxy pool.
     */
    private BiFunction<Operation, NettyChannelPool, NettyChannelPool> selectPool = (op, pool) -> {
        if(!proxyConfig.getHosts().contains(op.getUri().getHost())) {
            return pool;
        }
        boolean isHttpsScheme = op.getUri().getScheme().equals("https");
        if(isHttpsScheme){
            return sslProxyChannelPool ;
        }
        return proxyChannelPool;
    };

    /**
     * On failure, the inner client needs the pool that owns the failed channel context. The proxy
     * pools are checked first, and the given pool is the fallback.
     */
    private BiFunction<NettyChannelContext, NettyChannelPool, NettyChannelPool> selectPoolForFailure = (nettyContext, pool) -> {
        if(proxyChannelPool.isContextInUse(nettyContext)) {
            return proxyChannelPool;
        }
        if(sslProxyChannelPool.isContextInUse(nettyContext)) {
            return sslProxyChannelPool;
        }
        return pool;
    };

    /**
     * Both proxy pools are built before the limit setters run, so the defaults reach all three
     * pools. The cast relies on NettyHttpServiceClient.create returning that class.
     */
    public static ServiceClient create(String userAgent, ExecutorService executor,
                                       ScheduledExecutorService scheduledExecutor, ServiceHost host,
                                       ProxyConfiguration proxyConfiguration) throws URISyntaxException {

        LemansNettyClient lemansNettyClient = new LemansNettyClient();
        lemansNettyClient.nettyClient = (NettyHttpServiceClient) NettyHttpServiceClient.create(userAgent, executor,
                scheduledExecutor, host);
        lemansNettyClient.sslProxyChannelPool = new NettyChannelPool(CHANNELPOOL_NAME_SSL_PROXY);
        lemansNettyClient.proxyChannelPool = new NettyChannelPool(CHANNELPOOL_NAME_PROXY);
        lemansNettyClient.executor = executor;
        lemansNettyClient.host = host;
        lemansNettyClient.proxyConfig = proxyConfiguration;
        lemansNettyClient.setPendingRequestQueueLimit(ServiceClient.DEFAULT_PENDING_REQUEST_QUEUE_LIMIT);
        lemansNettyClient.setConnectionLimitPerTag("xn-cnx-tag-default",
                NettyHttpServiceClient.DEFAULT_CONNECTIONS_PER_HOST);
        lemansNettyClient.setConnectionLimitPerTag("xn-cnx-tag-http2-default",
                ServiceClient.DEFAULT_CONNECTION_LIMIT_PER_TAG);
        lemansNettyClient.setRequestPayloadSizeLimit(ServiceClient.REQUEST_PAYLOAD_SIZE_LIMIT);
        return lemansNettyClient;
    }

    @Override public void sendRequest(Operation op) {
        nettyClient.sendRequest(op);
    }

    @Override public ServiceClient setSSLContext(SSLContext context) {
        nettyClient.setSSLContext(context);
        return this;
    }

    @Override public SSLContext getSSLContext() {
        return this.nettyClient.getSSLContext();
    }

    /**
     * The selection callbacks are registered before the inner client starts. An SSL context
     * therefore has to be set before this call for the SSL proxy pool to start.
     */
    @Override public void start() {
        nettyClient.setOnPoolSelection(selectPool);
        nettyClient.setOnPoolSelectionForFailure(selectPoolForFailure);
        nettyClient.setHttpProxy(null); //  Verify the use of setHttpProxy and its need

        // Start the client component
        nettyClient.start();

        // Thread tag, thread count, executor and both callbacks are set before the pool starts, so
        // every bootstrap and channel it creates is set up for the proxy.
        proxyChannelPool.setThreadTag(buildThreadTag());
        proxyChannelPool.setThreadCount(Utils.DEFAULT_IO_THREAD_COUNT);
        proxyChannelPool.setExecutor(this.executor);
        proxyChannelPool.setOnChannelInitialization(addHttpProxyHandler);
        proxyChannelPool.setOnBootstrapInitialization(addNoopResolver);

        proxyChannelPool.start();

        // The SSL proxy pool starts only when the inner client already has an SSL context, and it
        // reuses that same context.
        if (nettyClient.getSSLContext() != null) {
            sslProxyChannelPool.setThreadTag(buildThreadTag());
            sslProxyChannelPool.setThreadCount(Utils.DEFAULT_IO_THREAD_COUNT);
            sslProxyChannelPool.setExecutor(this.executor);
            sslProxyChannelPool.setSSLContext(this.nettyClient.getSSLContext());
            sslProxyChannelPool.setOnChannelInitialization(addHttpProxyHandler);
            sslProxyChannelPool.setOnBootstrapInitialization(addNoopResolver);
            sslProxyChannelPool.start();
        }

        // With a host, MaintenanceProxyService drives maintenance by calling handleMaintenance.
        // Without one, nothing here schedules it.
        if (this.host != null) {
            MaintenanceProxyService.start(host, this::handleMaintenance);
        }

    }

    /**
     * Each pool gets its own new POST to the same URI, and the incoming operation is completed
     * once at the end. The inner client is maintained here only when there is no host.
     */
    @Override public void handleMaintenance(Operation op) {

        if (proxyChannelPool != null) {
            proxyChannelPool.handleMaintenance(Operation.createPost(op.getUri()));
        }
        if (sslProxyChannelPool != null) {
            sslProxyChannelPool.handleMaintenance(Operation.createPost(op.getUri()));
        }
        if (host == null) {
            nettyClient.handleMaintenance(Operation.createPost(op.getUri()));
        }
        op.complete();
    }

    @Override public void stop() {
        nettyClient.stop();
        proxyChannelPool.stop();
        sslProxyChannelPool.stop();
    }

    @Override public void send(Operation op) {
        nettyClient.send(op);
    }

    /**
     * Each limit setter applies to the inner client and to whichever proxy pools exist. The
     * getters read only the inner client, which stays in step with the pools as long as limits
     * change through these setters.
     */
    @Override public ServiceClient setConnectionLimitPerTag(String connectionTag, int limit) {
        nettyClient.setConnectionLimitPerTag(connectionTag,limit);
        if(proxyChannelPool !=null) {
            proxyChannelPool.setConnectionLimitPerTag(connectionTag, limit);
        }
        if(sslProxyChannelPool!=null) {
            sslProxyChannelPool.setConnectionLimitPerTag(connectionTag, limit);
        }
        return this;
    }

    @Override public int getConnectionLimitPerTag(String connectionTag) {
        return nettyClient.getConnectionLimitPerTag(connectionTag);
    }

    @Override public ServiceClient setPendingRequestQueueLimit(int limit) {
        nettyClient.setPendingRequestQueueLimit(limit);
        if(proxyChannelPool !=null) {
            proxyChannelPool.setPendingRequestQueueLimit(limit);
        }
        if(sslProxyChannelPool!=null) {
            sslProxyChannelPool.setPendingRequestQueueLimit(limit);
        }
        return this;
    }

    @Override public int getPendingRequestQueueLimit() {
        return nettyClient.getPendingRequestQueueLimit();
    }

    @Override public ServiceClient setRequestPayloadSizeLimit(int limit) {
        nettyClient.setRequestPayloadSizeLimit(limit);
        if(proxyChannelPool !=null) {
            proxyChannelPool.setRequestPayloadSizeLimit(limit);
        }
        if(sslProxyChannelPool!=null) {
            sslProxyChannelPool.setRequestPayloadSizeLimit(limit);
        }
        return this;
    }

    @Override public int getRequestPayloadSizeLimit() {
        return nettyClient.getRequestPayloadSizeLimit();
    }

    @Override public ConnectionPoolMetrics getConnectionPoolMetrics(boolean http2) {
        return nettyClient.getConnectionPoolMetrics(http2);
    }

    @Override public ConnectionPoolMetrics getConnectionPoolMetricsPerTag(String connectionTag) {
        return nettyClient.getConnectionPoolMetricsPerTag(connectionTag);
    }

    /**
     * With a host, the tag is the host URI extended by "netty-client". Otherwise it is the class's
     * simple name, a colon and the current time in microseconds, so the two pools' tags can
     * differ.
     */
    private String buildThreadTag() {
        if (this.host != null) {
            return UriUtils.extendUri(this.host.getUri(), "netty-client").toString();
        }
        return getClass().getSimpleName() + ":" + Utils.getSystemNowMicrosUtc();
    }

}
