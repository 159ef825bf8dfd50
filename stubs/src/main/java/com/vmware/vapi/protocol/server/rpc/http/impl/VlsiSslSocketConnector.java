// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.VlsiSslSocketConnector, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import org.mortbay.jetty.security.SslSocketConnector;

/** An HTTPS connector with blocking sockets. */
public class VlsiSslSocketConnector extends SslSocketConnector implements VlsiSslConnector {
}
