// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.VlsiSslSelectChannelConnector, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import org.mortbay.jetty.security.SslSocketConnector;

/** The non-blocking HTTPS connector; this stand-in serves HTTPS through Jetty's socket connector. */
public class VlsiSslSelectChannelConnector extends SslSocketConnector implements VlsiSslConnector {
}
