/*
 * Base for aggregating one request fanned out to many nodes. A subclass fetches each node's result
 * through its client, folds each successful result into its own state via aggregateNodeResponse,
 * and builds the final result in getAllSuccessResponse. Failures are reported through the handle
 * methods, and a partial failure logs an error and then returns the same aggregate a full success
 * would.
 */
package com.vmware.loginsight.ingestion.importer.distributed;

import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public abstract class AbstractSearchResponseAggregator<TClient, TReq, TResult> {
   private static final Logger logger = CustomLogger
         .getLogger(AbstractSearchResponseAggregator.class);

   protected final TReq request;

   protected AbstractSearchResponseAggregator(TReq request) {
      this.request = request;
   }

   public abstract TResult getNodeResponse(String worker, TClient client)
         throws TException;

   public abstract void aggregateNodeResponse(String worker, TResult response);

   public abstract TResult getAllSuccessResponse();

   /**
    * Default does nothing, so an unreachable node is silently left out of the aggregate unless a
    * subclass overrides this.
    */
   public void handleUnavailableNode(String node, TTransportException e) {
   };

   public void handleUnexpectedError(String worker, Exception cause) {
      if (cause == null) {

         logger.error("Unexpected exception (unknown cause)"
               + " while collecting response "
               + "for request "
               + getRequestId()
               + " from " + worker);
      } else {
         logger.error("Unexpected exception while collecting response"
               + " for " + getRequestId() + " from " + worker, cause);
      }
   }

   /**
    * For example, failed = 2 and total = 5 logs "2 out of 5 nodes failed" and returns whatever was
    * aggregated from the other three.
    */
   public TResult getPartialFailureResponse(int failed, int total) {
      logger.error(unavailableWorkersError(failed, total));
      return getAllSuccessResponse();
   }

   protected String unavailableWorkersError(int failed, int total) {
      return String
            .format("Partial results are being returned as %d out of %d nodes failed to respond. "
                  + "Request %s. Please contact an admin user for more information.",
                  failed, total, getRequestId());
   }

   /**
    * Falls back to "Void" so log messages still read when no request was given.
    */
   public String getRequestId() {
      String id = "Void";
      if (request != null) {
         id = request.toString();
      }
      return id;
   }
}
