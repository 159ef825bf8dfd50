/*
 * Runs each protobuf request through a separate child process launched from the command string
 * given to the constructor. sendRequest starts the process, writes the serialized request to its
 * standard input with no length prefix, closes that input to mark the end, and parses everything
 * on its standard output as the response. It then closes the streams and destroys the process.
 * connect() and disconnect() do nothing, and every getApiProvider() call builds a new provider, so
 * no process outlives a single request.
 */
package com.vmware.vapi.protocol.client.rpc.cgi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.client.msg.AbstractProtoBufApiProvider;
import com.vmware.vapi.protocol.protobuf.ProtoBufProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/*
 * This implements pbuf over stdio transport
 */

public class StdioConnection implements ProtocolConnection{
    static Logger logger=Logger.getLogger(StdioConnection.class);
    private UserSession session;
    private String command;
    private ApiProvider apiProvider;


    public StdioConnection(String args) {
        command = args;
    }


    @Override
    public UserSession getSession() {
        return this.session;
    }

    @Override
    public void setSession(UserSession session) {
        this.session = session;
    }

    @Override
    public void connect() {
        //Nothing to do here
    }

    @Override
    public void disconnect() {
        //Nothing to do here
    }

    @Override
    public ApiProvider getApiProvider() {
        // The empty string is passed as the provider's URI.
        apiProvider = new StdioProtoBufApiProvider("", command);
        return apiProvider;
    }

    private class StdioProtoBufApiProvider extends AbstractProtoBufApiProvider implements ApiProvider {

        //This is the command to use to create a subprocess.
        String[] command;

        public StdioProtoBufApiProvider(String uri, String procCommand) {
            super(uri);
            String rawCommand = procCommand;
            // Splitting on single spaces turns 'java -jar srv.jar' into three arguments; quoting
            // is not honoured, and a double space yields an empty argument.
            command = rawCommand.split(" ");
        }

        @Override
        protected ProtoBufProvider.Response sendRequest (ProtoBufProvider.Request req){
            ProtoBufProvider.Response resp = null;
            Runtime rt = Runtime.getRuntime();
            Process pr = null;

            try{
                // If the program cannot be started, exec throws IOException and leaves pr null, so
                // the finally block skips cleanup and the method returns null.
                pr = rt.exec(command);
                DataInputStream dis = new DataInputStream(pr.getInputStream());
                DataOutputStream dos = new DataOutputStream(pr.getOutputStream());

                int reqSize = req.getSerializedSize();
                logger.debug("Sending request "+ req.toString());
                logger.debug("Sending request of size "+reqSize);

                req.writeTo(dos);
                // Closing standard input signals the end of the request; without it the child
                // would keep waiting for more bytes, and mergeFrom below would block.
                dos.close();

                // The subprocess (StdioProtocolHandler) reads the request up to end of input and
                // writes the bare reply, without a length in front, then closes its output.
                ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
                respBuilder.mergeFrom(dis);
                resp = respBuilder.build();
            }catch(IOException e) {
                logger.error(e);
            }finally {
                if (pr != null) {
                    try {
                        pr.getOutputStream().close();
                        pr.getInputStream().close();
                        pr.getErrorStream().close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                    // destroy ends the child even if it is still running after its output has been
                    // read.
                    pr.destroy();
                }
            }

            return resp;
        }
    }

    @Override
    public ExecutionContext newContext() {
        // Each context gets a new random operation id and carries the session when one has been
        // set.
        String opId = UUID.randomUUID().toString();
        if(session!=null) {
            return new ExecutionContext(opId, session);
        }else{
            return new ExecutionContext(opId);
        }    }
}
