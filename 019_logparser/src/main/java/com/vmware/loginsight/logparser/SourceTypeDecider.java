package com.vmware.loginsight.logparser;

import java.io.File;

public class SourceTypeDecider {
   public SourceTypeDecider() {
   }
   
   public static String getSourceTypeFromFileName(String path) {
      return getSourceTypeFromFile(new File(path));
   }
   
   public static String getSourceTypeFromFile(File file) {
      // Only the last path element is used; directories never affect the type.
      return unifyFileName(file.getName());
   }
   /**
    * unify the file name for source type
    * sample: vmware-worker.pre1.stdout => vmware_worker_pre_stdout
    * sample: nope => nope 
    */
   private static String unifyFileName(String filename) {
      // Each run of characters other than ASCII letters and '_' becomes one '_': "app-2.log" gives
      // "app_log".
      return filename.replaceAll("[^a-zA-Z_]+", "_").toLowerCase();
   }
}
