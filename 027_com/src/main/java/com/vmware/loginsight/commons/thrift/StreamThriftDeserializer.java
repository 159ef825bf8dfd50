/*
 * Reads Thrift binary-encoded records of one class from an input stream, one record per call to
 * next. hasMoreBytes peeks one byte and puts it back, so it can be called before each next to
 * check for more data. The stream and the protocol wrapped around it are shared by all calls, and
 * close closes the stream.
 */
package com.vmware.loginsight.commons.thrift;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class StreamThriftDeserializer<T extends TBase<?, ?>> {
   private static final Logger logger = CustomLogger.getLogger(StreamThriftDeserializer.class);

   protected final Class<T> tClass;
   protected InputStream in;
   protected TBinaryProtocol thriftProtocol;

   public StreamThriftDeserializer(InputStream in, Class<T> tClass) throws IOException {
      this.in = in;
      this.tClass = tClass;
      try {
         // A TTransportException is rethrown as an IOException, so the constructor throws only one
         // kind of checked exception.
         this.thriftProtocol = new TBinaryProtocol(new TIOStreamTransport(in));
      } catch (TTransportException ex) {
         throw new IOException(ex);
      }
   }

   public boolean hasMoreBytes() throws IOException {
      // mark(1) followed by reset leaves the peeked byte unread, so the next record still starts
      // with it. This needs a stream that supports mark, such as the BufferedInputStream that the
      // file subclass supplies.
      in.mark(1);
      int nextByte = in.read();
      in.reset();
      return nextByte != -1;
   }

   public T next() throws IOException {
      try {
         // tClass needs a no-argument constructor that can be called. If newInstance fails, the
         // general catch below handles it and the method returns null.
         T t = tClass.newInstance();
         t.read(thriftProtocol);
         return t;
      } catch (OutOfMemoryError e) {
         StringBuilder sb = new StringBuilder();
         TTransport tr = thriftProtocol.getTransport();
         byte[] buf = tr.getBuffer();
         sb.append("OOM error handled during deserialization, Buffer bytes: '").append(Arrays.toString(buf)).append("', Buffer : '")
                 .append(buf == null ? "null" : new String(buf))
                 .append("', CurrentPos: ").append(tr.getBufferPosition())
                 .append(", RemainingInBuffer: ").append(tr.getBytesRemainingInBuffer())
                 .append(", Size: ").append(buf == null ? "null" : String.valueOf(buf.length));
         logger.error(sb.toString(), e);
      } catch (Exception ex) {
      }
      return null;
   }

   public void close() throws IOException {
      in.close();
   }
}
