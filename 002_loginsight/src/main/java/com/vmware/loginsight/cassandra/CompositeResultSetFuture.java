/*
 * Gathers the result sets of several statements and completes once, either with one
 * CompositeResultSet over all of them when done is called or with the exception passed to
 * setException. add and done lock on the future, so a result added from another thread is either
 * in the composite or comes too late to change it. The get methods unwrap a failure so that the
 * cause itself reaches the caller.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Collects the result sets of several statements; done completes it with a CompositeResultSet of
 * all of them, and the first exception set fails it instead.
 */
public class CompositeResultSetFuture extends AbstractFuture<ResultSet> implements ResultSetFuture {

   /**
    * Failure of one of the statements, with the future it belongs to.
    */
   public static class CompositeResultSetFutureException extends RuntimeException {

      private static final long serialVersionUID = 1L;

      /**
       * Transient, so a deserialized copy of the exception holds null here.
       */
      private final transient CompositeResultSetFuture future;

      public CompositeResultSetFutureException(CompositeResultSetFuture future, Exception cause) {
         super(cause);
         this.future = future;
      }

      public CompositeResultSetFuture getFuture() {
         return future;
      }
   }

   private final List<ResultSet> resultSets = new ArrayList<>();

   public synchronized void add(ResultSet resultSet) {
      resultSets.add(resultSet);
   }

   /**
    * Copies the list, so adds after this call do not reach the composite; if the future has
    * already failed, set has no effect and the failure stands.
    */
   public synchronized void done() {
      set(new CompositeResultSet(new ArrayList<>(resultSets)));
   }

   @Override
   public boolean setException(Throwable throwable) {
      // Overridden only to make the protected AbstractFuture method public; whichever of this and
      // done runs first decides the outcome.
      return super.setException(throwable);
   }

   @Override
   public ResultSet getUninterruptibly() {
      try {
         return Uninterruptibles.getUninterruptibly(this);
      } catch (ExecutionException e) {
         throw asRuntimeException(e);
      }
   }

   @Override
   public ResultSet getUninterruptibly(long timeout, TimeUnit unit) throws TimeoutException {
      try {
         return Uninterruptibles.getUninterruptibly(this, timeout, unit);
      } catch (ExecutionException e) {
         throw asRuntimeException(e);
      }
   }

   private static RuntimeException asRuntimeException(ExecutionException e) {
      // A RuntimeException cause is thrown as it is; any other cause is wrapped in a new
      // RuntimeException.
      return (e.getCause() instanceof RuntimeException) ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
   }
}
