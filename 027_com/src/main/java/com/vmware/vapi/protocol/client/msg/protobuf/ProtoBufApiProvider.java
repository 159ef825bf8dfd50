package com.vmware.vapi.protocol.client.msg.protobuf;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.client.msg.AbstractProtoBufApiProvider;
import com.vmware.vapi.protocol.protobuf.ProtoBufProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This class offers a synchronous ApiProvider implementation, that translates
 * each call to a protobuf request.
 *
 * The streams supplied by the creator provide the underlying transport
 * (Piped stream, socket, etc.)
 */

public class ProtoBufApiProvider extends AbstractProtoBufApiProvider implements ApiProvider {
    static Logger logger = Logger.getLogger(ProtoBufApiProvider.class);

    private DataOutputStream dos;
    private DataInputStream dis;

    /**
     * Requests are written to out and replies read from in. Both streams come from the creator.
     */
    public ProtoBufApiProvider(String uri, InputStream in, OutputStream out) {
        super(uri);
        dos=new DataOutputStream(out);
        dis=new DataInputStream(in);
    }

    /**
     * This method is called by its base class for each outgoing request.
     * It writes the size-prefixed request and returns the deserialized
     * response, or null if it could not be read.
     *
     * Current implementation is synchronous.
     */
    @Override
    protected ProtoBufProvider.Response sendRequest(ProtoBufProvider.Request req) {
        ProtoBufProvider.Response resp = null;

        int reqSize = req.getSerializedSize();
        try {
            logger.debug("Sending request of size "+reqSize);

            // Frame: a 4-byte big-endian length, then the serialized bytes. The reply must use the
            // same framing.
            dos.writeInt(reqSize);
            req.writeTo(dos);

            // Blocks until the peer writes the reply length, so each call is one request followed
            // by one reply.
            int respSize = dis.readInt();
            ProtoBufProvider.Response.Builder respBuilder = ProtoBufProvider.Response.newBuilder();
            
            // Replies over 16*1024*1024 = 16,777,216 bytes are skipped, and the method returns
            // null.
            if (respSize > 16*1024*1024) {
               logger.error("Request for buffer of size "+respSize+" waaaaaaay to big");
               dis.skipNBytes(respSize);
            } else {
               logger.debug("waiting for response of size "+respSize);
               byte[] buffer=new byte[respSize];
               dis.readFully(buffer);
               respBuilder.mergeFrom(buffer);
               resp = respBuilder.build();
            }
        } catch (IOException e) {
            // Any I/O failure leaves resp null, so callers must handle a null response.
            e.printStackTrace();
        }

        return resp;
    }
}
