/*
 * Builds a message-protocol endpoint over a pair of streams from a flavor string. The server side
 * serves an ApiProvider under a service name, and the client side returns an ApiProvider reached
 * through the streams. "protobuf" is the only flavor matched; any other flavor yields null.
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.client.msg.protobuf.ProtoBufApiProvider;
import com.vmware.vapi.protocol.server.msg.ServerMsgProtocol;
import com.vmware.vapi.protocol.server.msg.protobuf.ProtoBufServerConnection;

import java.io.InputStream;
import java.io.OutputStream;

public class MsgProtocolFactory {
	public ServerMsgProtocol getServerMsgProtocol(String serverMsgProtocolFlavor, InputStream in, OutputStream out, ApiProvider apiProvider, String apiProviderServiceName) {
		ServerMsgProtocol server = null;
		// A null flavor throws NullPointerException, because equals is called on it.
		if(serverMsgProtocolFlavor.equals("protobuf")){
			server = new ProtoBufServerConnection(in, out, apiProvider, apiProviderServiceName);
		}
		return server;
	}

	public ApiProvider getClientMsgProtocol(String clientMsgProtocolFlavor, String apiProviderServiceName, InputStream in, OutputStream out){
		ApiProvider client = null;
		if(clientMsgProtocolFlavor.equals("protobuf")){
			client = new ProtoBufApiProvider(apiProviderServiceName, in, out);
		}
		return client;
	}
}
