/*
 * Wraps a Lucene RAMDirectory so that deleting a file and creating an output pass through a
 * FaultInjectionPolicy, while listing, lengths, reads, sync, locking and close go straight to the
 * wrapped directory. A deletion first looks up the file's length and hands it to
 * policy.beforeRelease, and only then removes the file. Each new output is created in the wrapped
 * directory and then wrapped in a FaultInjectionIndexOutput that gets the same policy, this
 * directory and the file name.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.RAMDirectory;

public class FaultInjectionRAMDirectory extends Directory {

   /**
    * Holds the actual files; calls made on it directly do not go through this wrapper or its
    * policy.
    */
   public final RAMDirectory wrapped;

   public final FaultInjectionPolicy policy;

   public FaultInjectionRAMDirectory(RAMDirectory wrapped, FaultInjectionPolicy policy) {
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
   public void deleteFile(String name) throws IOException {
      // Starts at 0 so that a file whose length lookup throws is reported to the policy as
      // releasing nothing; the wrapped delete below still runs.
      long length = 0;
      try {
         length = fileLength(name);
      } catch (IOException ex) {
         // the released length stays 0 when it cannot be determined
      }
      // The policy is told before the file goes, so if it throws, the wrapped delete is skipped
      // and the file stays.
      policy.beforeRelease(length);
      wrapped.deleteFile(name);
   }

   @Override
   public long fileLength(String name) throws IOException {
      return wrapped.fileLength(name);
   }

   @Override
   public IndexOutput createOutput(String name, IOContext context) throws IOException {
      // This wrapper is passed as the third argument and null as the fourth, the mirror image of
      // how FaultInjectionRAMRepositoryDirectory calls the same constructor.
      return new FaultInjectionIndexOutput(wrapped.createOutput(name, context), policy, this, null, name);
   }

   @Override
   public void sync(Collection<String> names) throws IOException {
      wrapped.sync(names);
   }

   @Override
   public IndexInput openInput(String name, IOContext context) throws IOException {
      // Inputs are returned unwrapped, so the policy never sees reads.
      return wrapped.openInput(name, context);
   }

   @Override
   public Lock makeLock(String name) {
      return wrapped.makeLock(name);
   }

   @Override
   public void clearLock(String name) throws IOException {
      wrapped.clearLock(name);
   }

   @Override
   public void setLockFactory(LockFactory lockFactory) throws IOException {
   }

   @Override
   public LockFactory getLockFactory() {
      return wrapped.getLockFactory();
   }

   @Override
   public String getLockID() {
      return wrapped.getLockID();
   }

   @Override
   public void close() {
      wrapped.close();
   }

   @Override
   public String toString() {
      return "FaultInjectionRAMDirectory Wrapping (" + wrapped.toString() + ")";
   }
}
