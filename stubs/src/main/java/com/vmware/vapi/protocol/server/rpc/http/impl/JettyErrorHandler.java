// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.JettyErrorHandler, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import java.io.IOException;
import java.io.Writer;
import javax.servlet.http.HttpServletRequest;
import org.mortbay.jetty.handler.ErrorHandler;

/** Error pages that give the status only, with no server details or stack traces. */
public class JettyErrorHandler extends ErrorHandler {
    @Override
    protected void writeErrorPage(HttpServletRequest request, Writer writer, int code, String message,
            boolean showStacks) throws IOException {
        writer.write("<html><body><h2>HTTP " + code + "</h2></body></html>");
    }
}
