/*
 * Implements RepositoryDirectory over a RAMRepositoryDirectory, routing deletions and every
 * output, whether created or opened, through a FaultInjectionPolicy and delegating everything else
 * to the wrapped directory. A deletion reports the file's length to policy.beforeRelease before
 * removing the file. createOutput and openOutput both wrap the wrapped directory's output in a
 * FaultInjectionIndexOutput with the policy, this directory and the file name. copy goes straight
 * to the wrapped directory, so the bytes it writes are not seen by the policy.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class FaultInjectionRAMRepositoryDirectory implements RepositoryDirectory {

   public final RAMRepositoryDirectory wrapped;

   public final FaultInjectionPolicy policy;

   public FaultInjectionRAMRepositoryDirectory(RAMRepositoryDirectory wrapped, FaultInjectionPolicy policy) {
      this.wrapped = wrapped;
      this.policy = policy;
   }

   @Override
   public String[] listAll() throws IOException {
      return wrapped.listAll();
   }

   @Override
   public boolean fileExists(String name) throws IOException {
      return wrapped.fileExists(name);
   }

   @Override
   public long fileLength(String name) throws IOException {
      return wrapped.fileLength(name);
   }

   @Override
   public void deleteFile(String name) throws IOException {
      // A length that cannot be read is reported as 0; the wrapped delete still runs afterwards.
      long length = 0;
      try {
         length = fileLength(name);
      } catch (IOException ex) {
         // the released length stays 0 when it cannot be determined
      }
      // If the policy throws here, the wrapped delete does not happen and the file stays.
      policy.beforeRelease(length);
      wrapped.deleteFile(name);
   }

   @Override
   public IndexInput openInput(String name, IOContext context) throws IOException {
      return wrapped.openInput(name, context);
   }

   @Override
   public IndexOutput createOutput(String name, IOContext context) throws IOException {
      // Here the Directory argument is null and this wrapper fills the RepositoryDirectory one.
      return new FaultInjectionIndexOutput(wrapped.createOutput(name, context), policy, null, this, name);
   }

   @Override
   public IndexOutput openOutput(String name, IOContext context) throws IOException {
      // The wrapped openOutput keeps the file's existing content, and writes through the returned
      // stream still reach the policy.
      return new FaultInjectionIndexOutput(wrapped.openOutput(name, context), policy, null, this, name);
   }

   @Override
   public void sync(Collection<String> names) throws IOException {
      wrapped.sync(names);
   }

   @Override
   public void copy(String src, String dest) throws IOException {
      // The copy runs inside the wrapped directory, which creates the destination itself.
      wrapped.copy(src, dest);
   }

   @Override
   public String toString() {
      return "FaultInjectionRAMRepositoryDirectory Wrapping (" + wrapped.toString() + ")";
   }
}
