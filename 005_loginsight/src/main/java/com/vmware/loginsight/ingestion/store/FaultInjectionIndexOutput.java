/*
 * Wraps a Lucene IndexOutput so the policy is asked, with the byte count, before each writeByte or
 * writeBytes reaches the wrapped output; every other call is forwarded as it is.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexOutput;

/**
 * Asks the policy before each write to the wrapped output; the directory is either an index
 * directory or a repository directory, the other one is null.
 */
public class FaultInjectionIndexOutput extends IndexOutput {

   private final IndexOutput wrapped;

   private final FaultInjectionPolicy policy;

   private final Directory indexDir;

   private final RepositoryDirectory repoDir;

   private final String name;

   public FaultInjectionIndexOutput(IndexOutput wrapped, FaultInjectionPolicy policy, Directory indexDir,
         RepositoryDirectory repoDir, String name) {
      this.wrapped = wrapped;
      this.policy = policy;
      this.indexDir = indexDir;
      this.repoDir = repoDir;
      this.name = name;
   }

   /**
    * Picks the Directory overload when an index directory was given, otherwise the repository
    * overload, which then receives repoDir even if it is null too.
    */
   private void beforeWrite(long bytes) throws IOException {
      if (indexDir != null) {
         policy.beforeWrite(bytes, indexDir, name);
      } else {
         policy.beforeWrite(bytes, repoDir, name);
      }
   }

   @Override
   public void writeByte(byte b) throws IOException {
      beforeWrite(1);
      wrapped.writeByte(b);
   }

   @Override
   public void writeBytes(byte[] b, int offset, int length) throws IOException {
      // The charge is length, not b.length, so writing 4 bytes at offset 10 of a 100-byte array
      // asks for 4; an exception from the policy stops the call before anything is written.
      beforeWrite(length);
      wrapped.writeBytes(b, offset, length);
   }

   @Override
   public void flush() throws IOException {
      wrapped.flush();
   }

   @Override
   public void close() throws IOException {
      wrapped.close();
   }

   @Override
   public long getFilePointer() {
      return wrapped.getFilePointer();
   }

   @Override
   public void seek(long pos) throws IOException {
      wrapped.seek(pos);
   }

   @Override
   public long length() throws IOException {
      return wrapped.length();
   }

   @Override
   public void setLength(long length) throws IOException {
      wrapped.setLength(length);
   }
}
