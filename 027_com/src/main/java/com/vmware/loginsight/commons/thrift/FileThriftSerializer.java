/*
 * Opens a file for writing behind a buffered output stream, either truncating it or appending to
 * it, and passes the stream to the serializer that writes Thrift binary records.
 */
package com.vmware.loginsight.commons.thrift;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.thrift.TBase;

public class FileThriftSerializer<T extends TBase<?, ?>> extends StreamThriftSerializer<T> {
   protected static final int DEFAULT_BUFFERED_READER_BYTES = 8192;

   /**
    * Passing append as false replaces any existing contents of the file. Because each serialize
    * call flushes, the buffer size limits how much is held in memory, not how long a record waits
    * before reaching the file.
    */
   public FileThriftSerializer(File dataFile, int bufBytes, boolean append) throws IOException {
      super(new BufferedOutputStream(new FileOutputStream(dataFile, append), bufBytes));
   }

   public FileThriftSerializer(File dataFile, int bufBytes) throws IOException {
      this(dataFile, bufBytes, false);
   }

   public FileThriftSerializer(File dataFile) throws IOException {
      this(dataFile, DEFAULT_BUFFERED_READER_BYTES, false);
   }

   public FileThriftSerializer(File dataFile, boolean append) throws IOException {
      this(dataFile, DEFAULT_BUFFERED_READER_BYTES, append);
   }
}
