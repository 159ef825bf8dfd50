/*
 * Adds to Lucene's RAMDirectory the two RepositoryDirectory operations it lacks: writing into an
 * existing file without dropping its content, and copying a file within the same directory.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.IOException;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.RAMFile;
import org.apache.lucene.store.RAMOutputStream;

public class RAMRepositoryDirectory extends RAMDirectory implements RepositoryDirectory {

   @Override
   public IndexOutput openOutput(String name, IOContext context) throws IOException {
      ensureOpen();
      // A missing name falls back to createOutput; an existing RAMFile gets a new stream over that
      // same object, so the writes land in the file the map already holds.
      RAMFile file = fileMap.get(name);
      if (file == null) {
         return createOutput(name, context);
      }
      return new RAMOutputStream(file);
   }

   @Override
   public void copy(String src, String dest) throws IOException {
      // Lucene's Directory.copy with this directory as the target, so source and destination both
      // live here.
      copy(this, src, dest, IOContext.DEFAULT);
   }
}
