// Stand-in for the Xenon service framework's NettyChannelPool (the framework is not on Maven
// Central): a named pool's settings and channel hooks; it holds no connections of its own, so none
// is ever in use.
package com.vmware.xenon.common.http.netty;

import com.vmware.xenon.common.Operation;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

public class NettyChannelPool {

    private final String name;
    private String threadTag;
    private int threadCount;
    private ExecutorService executor;
    private SSLContext sslContext;
    private BiConsumer<NettyChannelPool, Channel> onChannelInitialization;
    private BiConsumer<NettyChannelPool, Bootstrap> onBootstrapInitialization;

    public NettyChannelPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public NettyChannelPool setThreadTag(String threadTag) {
        this.threadTag = threadTag;
        return this;
    }

    public NettyChannelPool setThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    public NettyChannelPool setExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public NettyChannelPool setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public NettyChannelPool setOnChannelInitialization(BiConsumer<NettyChannelPool, Channel> handler) {
        this.onChannelInitialization = handler;
        return this;
    }

    public NettyChannelPool setOnBootstrapInitialization(BiConsumer<NettyChannelPool, Bootstrap> handler) {
        this.onBootstrapInitialization = handler;
        return this;
    }

    public NettyChannelPool setConnectionLimitPerTag(String connectionTag, int limit) {
        return this;
    }

    public NettyChannelPool setPendingRequestQueueLimit(int limit) {
        return this;
    }

    public NettyChannelPool setRequestPayloadSizeLimit(int limit) {
        return this;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean isContextInUse(NettyChannelContext context) {
        return false;
    }

    public void handleMaintenance(Operation op) {
        op.complete();
    }
}
