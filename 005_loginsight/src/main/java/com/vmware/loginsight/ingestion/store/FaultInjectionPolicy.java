package com.vmware.loginsight.ingestion.store;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * Decides, before bytes are written to or released from a directory, whether the write fails.
 */
public abstract class FaultInjectionPolicy {

   public abstract void beforeWrite(long bytes, Directory indexDir, String name) throws IOException;

   public abstract void beforeWrite(long bytes, RepositoryDirectory repoDir, String name) throws IOException;

   public abstract void beforeRelease(long bytes) throws IOException;
}
