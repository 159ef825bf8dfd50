/*
 * Writes Thrift records to an output stream using the binary protocol, one record per serialize
 * call. Each call flushes, so the record has passed through any buffering before the call returns.
 */
package com.vmware.loginsight.commons.thrift;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

public class StreamThriftSerializer<T extends TBase<?, ?>> {
   protected OutputStream out;
   protected TBinaryProtocol thriftProtocol;

   public StreamThriftSerializer(OutputStream out) throws IOException {
      this.out = out;
      try {
         this.thriftProtocol = new TBinaryProtocol(new TIOStreamTransport(this.out));
      } catch (TTransportException ex) {
         throw new IOException(ex);
      }
   }

   public void serialize(T t) throws IOException {
      try {
         t.write(thriftProtocol);
         // Flushing after every record pushes it through buffering streams such as the
         // BufferedOutputStream of the file subclass.
         out.flush();
      } catch (TException e) {
         // Thrift errors are rethrown as IOException, so callers only need to handle one checked
         // exception type.
         throw new IOException(e);
      }
   }

   public void close() throws IOException {
      out.close();
   }
}
