/*
 * Runs a single-threaded, non-blocking TCP server that sends each client's bytes back to it.
 * start() opens a selector, binds a listening channel and launches a thread running loopForever.
 * That loop passes each ready key to handleAccept, handleRead or handleWrite. Each connection's
 * key carries one ByteBuffer and is switched between read interest and write interest, so received
 * bytes are written back in full before more are read. stop() closes the listening socket, sets
 * stopped and wakes the selector so the loop closes all registered channels and the selector;
 * after that, start() does nothing.
 */
package com.vmware.loginsight.commons.net;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class EchoServer {

   private static final Logger logger = CustomLogger.getLogger(EchoServer.class);
   /**
    * Shared by all instances so each server thread gets its own name suffix, starting at
    * EchoServer-0.
    */
   private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);
   private static final int DEFAULT_READ_BUFFER_SIZE = 1024;
   private static final long JOIN_WAIT_TIMEOUT_MS = 1000L;

   private final int port;
   private final InetAddress address;
   private final int readBufferSize;

   private SocketAddress socketAddr;
   private Selector selector;
   private ServerSocket socket;

   /**
    * mutex guards started and serverThread; stopped is volatile because the loop thread reads it
    * without holding mutex.
    */
   private final Object mutex = new Object();
   private boolean started;
   private volatile boolean stopped;
   private Thread serverThread;

   public EchoServer(int port) {
     this(null, port, DEFAULT_READ_BUFFER_SIZE);
   }

   public EchoServer(InetAddress address, int port) {
      this(address, port, DEFAULT_READ_BUFFER_SIZE);
   }

   protected EchoServer(int port, int readBufferSize) {
      this(null, port, readBufferSize);
   }

   protected EchoServer(InetAddress address, int port, int readBufferSize) {
      this.address = address;
      this.port = port;
      this.readBufferSize = readBufferSize;
   }

   public void start() throws IOException {
      synchronized (mutex) {
         // A second start, or a start after stop, returns without doing anything.
         if (started || stopped) {
            return;
         }

         // Create the selector
         this.selector = SelectorProvider.provider().openSelector();

         // Create a new non-blocking server socket channel
         ServerSocketChannel channel = ServerSocketChannel.open();
         // A channel must be non-blocking before it can be registered with a selector.
         channel.configureBlocking(false);

         // Bind the server socket to the specified address and port
         socket = channel.socket();
         // Must be set before bind so the port can be bound again while earlier connections linger
         // in TIME_WAIT.
         socket.setReuseAddress(true);
         try {
            // A null address binds the wildcard address; port 0 picks a free port, which is why
            // the bound address is read back afterwards.
            socket.bind(new InetSocketAddress(this.address, port));
         } catch (IOException e) {
            // On a failed bind both resources are closed and started stays false, so start may be
            // called again.
            channel.close();
            this.selector.close();
            throw e;
         }
         socketAddr = socket.getLocalSocketAddress();

         // Register the server socket channel, indicating an interest in accepting new connections
         channel.register(this.selector, SelectionKey.OP_ACCEPT);

         serverThread = new Thread(String.format("EchoServer-%d", INSTANCE_COUNTER.getAndIncrement())) {
            public void run() {
               try {
                  loopForever();
               } catch (IOException e) {
                  logger.error("Encountered IO error in select loop", e);
               }
            }
         };

         serverThread.start();
         // Set only after the thread is running, so a start that throws leaves the server
         // unstarted.
         started = true;
      }
   }

   public void stop() {
      synchronized (mutex) {
         if (!started || stopped) {
            return;
         }

         try {
            socket.close();
         } catch (IOException e) {
            logger.error("IO error while closing echo server", e);
         }
         // Set before wakeup so the loop sees the flag as soon as select returns.
         stopped = true;
         // Without this, select() could block indefinitely and the loop would never recheck
         // stopped.
         selector.wakeup();

         try {
            // Waits at most 1000 ms; stop returns even if the loop thread is still closing
            // channels.
            serverThread.join(JOIN_WAIT_TIMEOUT_MS);
         } catch (InterruptedException e) {
            logger.error("Timed out while waiting for echo server thread to join.");
         }
      }
   }

   public InetSocketAddress getSocketAddress() {
      // Null before start; the cast holds because the socket was bound with an InetSocketAddress.
      return (InetSocketAddress) socketAddr;
   }

   private void loopForever() throws IOException {
      // Here's where everything happens. The select method will
      // block until something interesting happens.
      while (!stopped) {
         // Wait for something interesting to happen
         selector.select();

         // Get an iterator over the set of selected keys
         Iterator<SelectionKey> it = selector.selectedKeys().iterator();

         // Look at each key in the selected set
         while (it.hasNext()) {
            SelectionKey key = it.next();

            // Remove the current key
            it.remove();

            // A cancelled or closed key is dropped by closing its channel.
            if (!key.isValid()) {
               cleanUpSelectionKey(key);
               continue;
            }

            // If the server-socket is ready, then accept the incoming connection
            if (key.isAcceptable()) {
               handleAccept(key);
               continue;
            }

            if (key.isReadable()) {
               handleRead(key);
               continue;
            }

            if (key.isWritable()) {
               handleWrite(key);
            }
         }
      }
      // Closes every channel still registered, including the listening one, before the selector
      // itself.
      for (SelectionKey key : selector.keys()) {
         key.channel().close();
      }
      selector.close();
   }

   protected void handleAccept(SelectionKey key) throws IOException {
      ServerSocketChannel sc = (ServerSocketChannel) key.channel();
      SocketChannel c = sc.accept();
      c.configureBlocking(false);
      c.socket().setSoLinger(false, 0);
      c.socket().setTcpNoDelay(true);

      // Each connection gets its own buffer of readBufferSize bytes (1024 by default), kept as the
      // key's attachment.
      c.register(selector,  SelectionKey.OP_READ)
         .attach(ByteBuffer.allocate(readBufferSize));
   }

   protected void handleRead(SelectionKey key) throws IOException {
      SocketChannel c = (SocketChannel) key.channel();
      ByteBuffer bb = (ByteBuffer) key.attachment();

      if (bb == null) {
         cleanUpSelectionKey(key);
         return;
      }

      int bytesRead = 0;
      try {
         bytesRead = c.read(bb);
      } catch (IOException e) {
         logger.error("Encountered IO while reading from " + c.socket(), e);
         cleanUpSelectionKey(key);
         return;
      }

      // -1 means the peer closed its side, so the connection is closed.
      if (bytesRead == -1) {
         cleanUpSelectionKey(key);
         return;
      }

      // Example: 5 bytes read into a 1024-byte buffer leave position 5; flip sets position 0 and
      // limit 5, so the write sends exactly those 5 bytes.
      bb.flip();
      // Re-registering replaces the interest set with write only, so no reads happen until the
      // buffer is drained.
      c.register(selector, SelectionKey.OP_WRITE).attach(bb);
   }

   protected void handleWrite(SelectionKey key) throws IOException {
      SocketChannel c = (SocketChannel) key.channel();
      ByteBuffer bb = (ByteBuffer) key.attachment();

      if (bb != null) {
         try {
            c.write(bb);
            // On a partial write the key keeps write interest and the next pass continues from the
            // buffer's position.
            if (bb.hasRemaining()) {
               return;
            }
            bb.clear();
         } catch (IOException e) {
            logger.error("Encountered IO while writing to " + c.socket(), e);
            cleanUpSelectionKey(key);
            return;
         }
      }

      // Switches back to read interest; with a null buffer, the next handleRead closes the
      // connection.
      c.register(selector, SelectionKey.OP_READ).attach(bb);
   }

   protected void cleanUpSelectionKey(SelectionKey key) throws IOException {
      key.channel().close();
      key.cancel();
   }

   public static void main(String[] args) throws Exception {
      // The port comes from the first argument; the server thread is not a daemon, so it keeps the
      // JVM running after main returns.
      EchoServer s = new EchoServer(Integer.parseInt(args[0]));
      s.start();
   }
}
