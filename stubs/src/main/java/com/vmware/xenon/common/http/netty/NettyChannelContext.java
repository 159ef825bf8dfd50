// Stand-in for the Xenon service framework's NettyChannelContext (the framework is not on Maven
// Central): one pooled connection.
package com.vmware.xenon.common.http.netty;

public class NettyChannelContext {
}
