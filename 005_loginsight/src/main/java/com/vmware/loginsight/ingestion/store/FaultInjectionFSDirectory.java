/*
 * Wraps an existing FSDirectory so that Lucene works through the wrapper while the wrapped
 * directory does the file operations. Each output it creates is wrapped in
 * FaultInjectionIndexOutput together with the policy. Before any file is deleted, that file's
 * length is reported to policy.beforeRelease, which keeps the policy's usage count in step with
 * what is on disk.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;

public class FaultInjectionFSDirectory extends FSDirectory {

   public final FSDirectory wrapped;

   public final FaultInjectionPolicy policy;

   public FaultInjectionFSDirectory(FSDirectory wrapped, FaultInjectionPolicy policy) throws IOException {
      // The superclass gets the same folder and lock factory as the wrapped directory, so any
      // inherited behaviour points at the same files.
      super(wrapped.getDirectory(), wrapped.getLockFactory());
      this.wrapped = wrapped;
      this.policy = policy;
   }

   @Override
   public String[] listAll() throws IOException {
      return wrapped.listAll();
   }

   @Override
   public boolean fileExists(String name) {
      return wrapped.fileExists(name);
   }

   @Override
   public void deleteFile(String name) throws IOException {
      long length = 0;
      try {
         // The length must be read before the delete, because afterwards it can no longer be read.
         // If the lookup fails, 0 is released.
         length = fileLength(name);
      } catch (IOException ex) {
         // the released length stays 0 when it cannot be determined
      }
      policy.beforeRelease(length);
      wrapped.deleteFile(name);
   }

   @Override
   public long fileLength(String name) throws IOException {
      return wrapped.fileLength(name);
   }

   @Override
   public IndexOutput createOutput(String name, IOContext context) throws IOException {
      // The real output is created first, so a failure to create it propagates before the policy
      // sees anything.
      IndexOutput actual = wrapped.createOutput(name, context);
      return new FaultInjectionIndexOutput(actual, policy, this, null, name);
   }

   @Override
   public void sync(Collection<String> names) throws IOException {
      wrapped.sync(names);
   }

   @Override
   public IndexInput openInput(String name, IOContext context) throws IOException {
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

   /**
    * Ignores its argument, so getLockFactory keeps returning the wrapped directory's factory.
    */
   public void setLockFactory(LockFactory lockFactory) throws IOException {
   }

   @Override
   public LockFactory getLockFactory() {
      return wrapped.getLockFactory();
   }

   /**
    * The lock ID is the wrapped directory's string form, so the wrapper and the wrapped directory
    * share one lock identity.
    */
   public String getLockID() {
      return wrapped.toString();
   }

   @Override
   public File getDirectory() {
      return wrapped.getDirectory();
   }

   @Override
   public void close() {
      wrapped.close();
   }

   @Override
   public String toString() {
      return "FaultInjectionFSDirectory Wrapping (" + wrapped.toString() + " lockFactory=" + this.getLockFactory()
            + ")";
   }
}
