/*
 * Opens a vAPI protocol connection to a host and port and builds a client-side StrataService stub
 * over it, exposed as the public api field; disconnect closes that same connection.
 */
package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.ProtocolFactory;

public class StrataApiClient {

    private final ProtocolConnection conn;
    public final StrataService api;

    private StrataApiClient(String rpcProtocol, String endpoint, boolean ssl) {
        ProtocolFactory protocolFactory = new ProtocolFactory();
        this.conn = protocolFactory.getInsecureConnection(rpcProtocol, endpoint);
        // The connection is opened before the stub is made, so the stub starts on an open
        // connection.
        this.conn.connect();
        StubFactory stubFactory = new StubFactory(this.conn);
        this.api = stubFactory.createStub(StrataService.class);
    }

    private StrataApiClient(String rpcProtocol, String endpoint) {
        this(rpcProtocol, endpoint, false);
    }

    public StrataApiClient(String host, int port) {
        // The endpoint joins host and port with a colon, so port 9000 gives "host:9000".
        this("vmware", host + ":" + Integer.toString(port), false);
    }

    public void disconnect() {
        this.conn.disconnect();
    }

}
