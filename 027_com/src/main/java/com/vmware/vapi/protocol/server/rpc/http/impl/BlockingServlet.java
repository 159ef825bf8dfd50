/*
 * Handles each HTTP POST by choosing a message connection from the request's content type. That
 * connection reads the request body and writes the reply, and the output is then flushed. JSON
 * requests get a signature verifier only when a trust chain was supplied. Protobuf requests use
 * the plain protobuf connection, and any other content type fails with ServletException.
 */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.dsig.json.JsonCanonicalizer;
import com.vmware.vapi.dsig.json.JsonSignerImpl;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.protocol.server.msg.ServerMsgProtocol;
import com.vmware.vapi.protocol.server.msg.json.JsonServerConnection;
import com.vmware.vapi.protocol.server.msg.protobuf.ProtoBufServerConnection;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that binds to the given provider. Each post handles a request
 * and responds to it.
 */
public class BlockingServlet extends HttpServlet {

    private static final long serialVersionUID = 0L;

    private static String jsonProviderString = "jsonProvider";
    private static String protobufProviderString = "protobufProvider";
    private static Logger logger = Logger.getLogger(BlockingServlet.class);

    private ApiProvider provider;
    private StsTrustChain stsTrustChain = null;

    public BlockingServlet(ApiProvider provider, StsTrustChain stsTrustChain) {
        super();
        this.provider = provider;
        this.stsTrustChain = stsTrustChain;
    }

    /**
     * Handle a Post Request
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logRequest(request);
        ServerMsgProtocol msg;
        // The content type is compared with equals, so a header with parameters such as
        // "application/json; charset=UTF-8" does not match and falls through to the rejection
        // branch.
        if ("application/json".equals(request.getContentType())) {
        	response.setContentType("application/json");
            JsonSignerImpl jsonVerifier = null;
            // With no trust chain, the verifier stays null and is passed as null to the JSON
            // connection.
            if (stsTrustChain != null) {
                jsonVerifier = new JsonSignerImpl(new JsonCanonicalizer(), stsTrustChain);
            }
            msg = new JsonServerConnection(request.getInputStream(),
                                             response.getOutputStream(), provider,
                                             new ProviderDefinition(jsonProviderString), jsonVerifier);
        }
        else if ("application/x-protobuf".equals(request.getContentType())) {
        	response.setContentType("application/x-protobuf");
        	msg = new ProtoBufServerConnection(
        			request.getInputStream(), response.getOutputStream(),
        			provider, protobufProviderString);
        }
        else {
            // Reject requests whose content type is not what we expect
            throw new ServletException("Incorrect Content Type");
        }
        // The connection reads the request and writes its reply through the two streams given
        // above. The flush afterwards pushes any buffered response bytes to the client.
        msg.processRequest();
        response.getOutputStream().flush();
    }

    private void logRequest(HttpServletRequest request) {

    	// Logs at info level for every request. getContentLength returns -1 when the length is not
    	// known.
    	logger.info("Received request from agent '" +
    			request.getHeader("User-Agent") +
    			"' with content-length " + request.getContentLength() +
    			" and content-type '" +
    			request.getContentType() + "'"
    			);
    }
}
