package com.vmware.loginsight.ingestion.store;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * The files of one repository bucket.
 */
public interface RepositoryDirectory {

   String[] listAll() throws IOException;

   boolean fileExists(String name) throws IOException;

   long fileLength(String name) throws IOException;

   void deleteFile(String name) throws IOException;

   IndexInput openInput(String name, IOContext context) throws IOException;

   /**
    * Creates the file anew, dropping what it held.
    */
   IndexOutput createOutput(String name, IOContext context) throws IOException;

   /**
    * Opens the file for writing at position 0 while keeping its content, creating it if missing.
    */
   IndexOutput openOutput(String name, IOContext context) throws IOException;

   void sync(Collection<String> names) throws IOException;

   void copy(String src, String dest) throws IOException;
}
