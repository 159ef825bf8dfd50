/*
 * Opens a file as a buffered input stream and passes it to the stream deserializer, which reads
 * Thrift binary records of the given class from it.
 */
package com.vmware.loginsight.commons.thrift;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.thrift.TBase;

public class FileThriftDeserializer<T extends TBase<?, ?>> extends StreamThriftDeserializer<T> {
   protected static final int DEFAULT_BUFFERED_READER_BYTES = 8196;

   public FileThriftDeserializer(File dataFile, Class<T> tThrift) throws IOException {
      this(dataFile, tThrift, DEFAULT_BUFFERED_READER_BYTES);
   }

   public FileThriftDeserializer(File dataFile, Class<T> tThrift, int bufBytes) throws IOException {
      // The buffered stream also provides the mark and reset that hasMoreBytes relies on.
      super(new BufferedInputStream(new FileInputStream(dataFile), bufBytes), tThrift);
   }
}
