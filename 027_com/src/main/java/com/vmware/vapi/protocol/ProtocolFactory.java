/*
 * Maps a protocol name to a server-side ProtocolHandler or a client-side ProtocolConnection, each
 * in a secure and an insecure variant. Names are compared with the Protocol constant names, so
 * matching is exact and case-sensitive. An unmatched name returns null, and a null name throws
 * NullPointerException. The secure variants pass keystore or trust material to the chosen
 * implementation.
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.protocol.client.rpc.amqp.AmqpClient;
import com.vmware.vapi.protocol.client.rpc.cgi.StdioConnection;
import com.vmware.vapi.protocol.client.rpc.http.HttpClient;
import com.vmware.vapi.protocol.client.rpc.vmware.ProtoBufConnection;
import com.vmware.vapi.protocol.server.rpc.amqp.AmqpServer;
import com.vmware.vapi.protocol.server.rpc.cgi.StdioProtocolHandler;
import com.vmware.vapi.protocol.server.rpc.http.impl.HttpServer;
import com.vmware.vapi.protocol.server.rpc.vmware.ProtoBufProtocolHandler;

import java.security.KeyStore;

public class ProtocolFactory
{
   /**
    * These constant names are the accepted protocol strings, so renaming a constant changes what
    * callers must pass.
    */
   private enum Protocol
   {
      vmware, http, amqp, stdio
   };

   /**
    * There is no secure stdio handler here, so "stdio" returns null. keyPass reaches only the http
    * server.
    */
   public ProtocolHandler getProtocolHandler(final String protocol,
                                             final String serverListenPoint,
                                             final String secureListenPoint,
                                             final String keystorePath,
                                             final String storePass,
                                             final String keyPass)
   {
      if (protocol.equals(Protocol.vmware.toString())) {
         // The true flag selects secure mode; vmware receives keystorePath and storePass but not
         // keyPass.
         return new ProtoBufProtocolHandler(serverListenPoint, true, keystorePath, storePass);
      } else if (protocol.equals(Protocol.amqp.toString())) {
         return new AmqpServer(serverListenPoint);
      } else if (protocol.equals(Protocol.http.toString())) {
         return new HttpServer(serverListenPoint, secureListenPoint, keystorePath, storePass, keyPass);
      }
      return null;
   }

   public ProtocolHandler getInsecureProtocolHandler(final String protocol,
                                                     final String serverListenPoint)
   {
      // Insecure handlers take only a listen point; vmware gets false and null keystore arguments.
      if (protocol.equals(Protocol.vmware.toString())) {
         return new ProtoBufProtocolHandler(serverListenPoint, false, null, null);
      } else if (protocol.equals(Protocol.amqp.toString())) {
         return new AmqpServer(serverListenPoint);
      } else if (protocol.equals(Protocol.stdio.toString())) {
         return new StdioProtocolHandler(serverListenPoint);
      } else if (protocol.equals(Protocol.http.toString())) {
         return new HttpServer(serverListenPoint);
      }
      return null;
   }

   public ProtocolConnection getConnection(final String protocol,
                                           final String connectUrl,
                                           final KeyStore trustedCerts)
   {
      // connectUrl must be "host:port"; for example, "localhost:8080" gives host "localhost" and
      // port 8080. Without a colon, parts[1] throws ArrayIndexOutOfBoundsException, and a
      // non-numeric port throws NumberFormatException.
      if (protocol.equals(Protocol.vmware.toString())) {
         final String[] parts = connectUrl.split(":");
         return new ProtoBufConnection(parts[0], Integer.parseInt( parts[1]), true);
      } else if (protocol.equals(Protocol.amqp.toString())) {
         return new AmqpClient(connectUrl);
      } else if (protocol.equals(Protocol.stdio.toString())) {
         return new StdioConnection(connectUrl);
      } else if (protocol.equals(Protocol.http.toString())) {
         // trustedCerts is used only by the http client; the other protocols ignore it.
         return new HttpClient(connectUrl, trustedCerts);
      }
      return null;
   }

   public ProtocolConnection getInsecureConnection(final String protocol,
                                                   final String connectUrl)
   {
      if (protocol.equals(Protocol.vmware.toString())) {
         // This uses the same "host:port" split as the secure path, with false selecting a plain
         // connection.
         final String[] parts = connectUrl.split(":");
         return new ProtoBufConnection(parts[0], Integer.parseInt( parts[1]), false);
      } else if (protocol.equals(Protocol.amqp.toString())) {
         return new AmqpClient(connectUrl);
      } else if (protocol.equals(Protocol.stdio.toString())) {
         return new StdioConnection(connectUrl);
      } else if (protocol.equals(Protocol.http.toString())) {
         return new HttpClient(connectUrl);
      }
      return null;
   }
}
