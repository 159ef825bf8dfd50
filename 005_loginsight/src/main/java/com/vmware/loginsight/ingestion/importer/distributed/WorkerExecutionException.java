/*
 * Unchecked wrapper carrying a worker call's failure out of its Callable so transport errors can
 * be unwrapped.
 */
package com.vmware.loginsight.ingestion.importer.distributed;

class WorkerExecutionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public WorkerExecutionException(Throwable cause) {
      super(cause);
   }
}
