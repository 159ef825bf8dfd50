/*
 * Factory methods that create standard fixed-size or cached thread pools whose threads come from a
 * NamedThreadFactory built with the given name.
 */
package com.vmware.loginsight.commons.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NamedExecutor {
   public static ExecutorService newFixedThreadPool(String name, int numThreads) {
      return Executors.newFixedThreadPool(numThreads, new NamedThreadFactory(name));
   }

   public static ExecutorService newCachedThreadPool(String name) {
      return Executors.newCachedThreadPool(new NamedThreadFactory(name));
   }
}
