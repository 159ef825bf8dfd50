package com.vmware.vapi.protocol.server.rpc.cgi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.protocol.server.msg.protobuf.ProtoBufServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Implements a protocol handler based on provided I/O streams.
 *
 */
public class StdioProtocolHandler implements ProtocolHandler {

    private static Logger logger = Logger.getLogger(StdioProtocolHandler.class);
    private static final String STDIO_PROVIDER_ID = "stdio";
    private InputStream in = System.in;
    private OutputStream out = System.out;

    public StdioProtocolHandler(String args) {

    }

    /**
     * Start processing requests, using the given provider to answer calls
     *
     * @param provider recipient of requests to answer
     */
    @Override
    public void start(ApiProvider provider) {
        // The provider answers requests read from the process's standard input and writes replies
        // to standard output. The constructor argument is ignored. An IOException is only logged,
        // so start returns normally even when processing fails.
        ProtoBufServerConnection conn = new ProtoBufServerConnection(
                                                    in, out, provider, STDIO_PROVIDER_ID);
        try {
            conn.processRequest();
        }
        catch (IOException e) {
            logger.error("Unable to Launch Process", e);
        }
    }

    /**
     * Nothing is held open here, so there is nothing to release.
     */
    @Override
    public void stop() {

    }

}
