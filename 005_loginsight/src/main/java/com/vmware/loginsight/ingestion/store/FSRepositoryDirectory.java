/*
 * An NIO-based Lucene directory that also serves as a RepositoryDirectory. It creates its folder
 * on first write and can copy a file to a new name within itself.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NIOFSDirectory;

public class FSRepositoryDirectory extends NIOFSDirectory implements RepositoryDirectory {

   public FSRepositoryDirectory(File path, LockFactory lockFactory) throws IOException {
      super(path, lockFactory);
   }

   public FSRepositoryDirectory(File path) throws IOException {
      // Passes a null lock factory, leaving the choice of default locking to the Lucene
      // superclass.
      super(path, null);
   }

   @Override
   public IndexOutput openOutput(String name, IOContext context) throws IOException {
      ensureOpen();
      // Creates any missing parent folders on first output. mkdirs is attempted only when the
      // directory does not exist, and its failure becomes an IOException.
      if (!directory.exists() && !directory.mkdirs()) {
         throw new IOException("Cannot create directory: " + directory);
      }
      return new FSDirectory.FSIndexOutput(this, name);
   }

   @Override
   public void copy(String src, String dest) throws IOException {
      // The source and target directory are both this instance, so the copy stays within the same
      // folder.
      copy(this, src, dest, IOContext.DEFAULT);
   }

   @Override
   public String toString() {
      return this.getDirectory().getAbsolutePath();
   }
}
