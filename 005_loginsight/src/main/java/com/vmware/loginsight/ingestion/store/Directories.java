/*
 * Static factory for Lucene directories and repository directories. While a fault injection policy
 * is installed, each newly opened directory is wrapped so that its writes and releases are
 * reported to that policy. The policy is read at open time, so directories opened before a set or
 * reset call keep the behaviour they were opened with.
 */
package com.vmware.loginsight.ingestion.store;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.RAMDirectory;

public class Directories {

   /**
    * Null means no injection. It is shared by every open method and changed only through the two
    * methods below.
    */
   static FaultInjectionPolicy faultInjectionPolicy;

   /**
    * Null is rejected here. resetFaultInjectionPolicy is the only way to turn injection off.
    */
   public static void setFaultInjectionPolicy(FaultInjectionPolicy policy) {
      if (policy == null)
         throw new NullPointerException();
      faultInjectionPolicy = policy;
   }

   public static void resetFaultInjectionPolicy() {
      faultInjectionPolicy = null;
   }


   public static FSDirectory openFSDirectory(File dir) throws IOException {
      return openFSDirectory(dir, null);
   }

   public static FSDirectory openFSDirectory(File dir, LockFactory lockFactory) throws IOException {
      // The plain Lucene directory is opened first and then wrapped, so the wrapper delegates to a
      // fully opened directory.
      FSDirectory fsDirectory = FSDirectory.open(dir, lockFactory);
      if (faultInjectionPolicy != null)
         return new FaultInjectionFSDirectory(fsDirectory, faultInjectionPolicy);
      else
         return fsDirectory;
   }

   public static Directory openRAMDirectory() {
      RAMDirectory ramDirectory = new RAMDirectory();
      if (faultInjectionPolicy != null)
         return new FaultInjectionRAMDirectory(ramDirectory, faultInjectionPolicy);
      else
         return ramDirectory;
   }


   public static FSRepositoryDirectory openFSRepositoryDirectory(File dir) throws IOException {
      FSRepositoryDirectory fsRepositoryDirectory = new FSRepositoryDirectory(dir);
      if (faultInjectionPolicy != null)
         return new FaultInjectionFSRepositoryDirectory(fsRepositoryDirectory, faultInjectionPolicy);
      else
         return fsRepositoryDirectory;
   }

   public static RepositoryDirectory openRAMRepositoryDirectory() {
      RAMRepositoryDirectory ramRepositoryDirectory = new RAMRepositoryDirectory();
      if (faultInjectionPolicy != null)
         return new FaultInjectionRAMRepositoryDirectory(ramRepositoryDirectory, faultInjectionPolicy);
      else
         return ramRepositoryDirectory;
   }

}
