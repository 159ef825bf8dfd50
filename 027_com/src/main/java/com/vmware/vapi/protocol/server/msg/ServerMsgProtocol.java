package com.vmware.vapi.protocol.server.msg;

import java.io.IOException;

/**
 * General API client for messaging protocols
 *
 */
public interface ServerMsgProtocol {
    /**
     * Process a remote request
     */
    void processRequest() throws IOException;
}
