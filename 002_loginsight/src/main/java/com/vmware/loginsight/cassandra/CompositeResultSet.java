/*
 * Presents the results of several statements as one driver ResultSet: the rows of each part follow
 * those of the part before it, in list order, through a single joined iterator. Queries about the
 * whole combine the parts: wasApplied and isFullyFetched require every part, and
 * getAvailableWithoutFetching sums them. Column definitions come from the first part and execution
 * info from the last. All row access shares one iterator, so rows taken by one call are gone for
 * the next.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The result sets of statements run one per partition, read one after the other as one result.
 */
public class CompositeResultSet implements ResultSet {

   private final List<ResultSet> resultSets;
   /**
    * A single iterator for the whole object, which iterator(), one(), all() and count() consume
    * and isExhausted() inspects; it can never be restarted.
    */
   private final Iterator<Row> rows;

   public CompositeResultSet(List<ResultSet> resultSets) {
      this.resultSets = resultSets;
      // Iterators.transform asks each part for its iterator only when concat reaches it, so a
      // later part is not touched until the earlier ones run out.
      this.rows = Iterators.concat(Iterators.transform(resultSets.iterator(), ResultSet::iterator));
   }

   /**
    * Total of a count query run once per partition: the sum of the first column of every row.
    */
   public long count() {
      long count = 0;
      // Iterates this object, so only rows not yet taken by one(), all() or an earlier loop are
      // summed; with parts holding one row each of 4, 0 and 6, a first call returns 10.
      for (Row row : this) {
         count += row.getLong(0);
      }
      return count;
   }

   @Override
   public Row one() {
      // Returns null instead of throwing once every part is used up.
      return rows.hasNext() ? rows.next() : null;
   }

   @Override
   public ColumnDefinitions getColumnDefinitions() {
      // With no parts there are no columns to describe, so null is returned.
      return resultSets.isEmpty() ? null : resultSets.get(0).getColumnDefinitions();
   }

   @Override
   public boolean wasApplied() {
      for (ResultSet resultSet : resultSets) {
         if (!resultSet.wasApplied()) {
            return false;
         }
      }
      // An empty list of parts also gives true.
      return true;
   }

   @Override
   public boolean isExhausted() {
      return !rows.hasNext();
   }

   @Override
   public boolean isFullyFetched() {
      for (ResultSet resultSet : resultSets) {
         if (!resultSet.isFullyFetched()) {
            return false;
         }
      }
      return true;
   }

   @Override
   public int getAvailableWithoutFetching() {
      int available = 0;
      for (ResultSet resultSet : resultSets) {
         available += resultSet.getAvailableWithoutFetching();
      }
      return available;
   }

   @Override
   public ListenableFuture<ResultSet> fetchMoreResults() {
      // Completes at once with this object itself; nothing is fetched here.
      return Futures.immediateFuture(this);
   }

   @Override
   public List<Row> all() {
      List<Row> all = new ArrayList<>();
      while (rows.hasNext()) {
         all.add(rows.next());
      }
      return all;
   }

   @Override
   public Iterator<Row> iterator() {
      return rows;
   }

   @Override
   public ExecutionInfo getExecutionInfo() {
      // Takes the info of the last part in the list; null when there are no parts.
      return resultSets.isEmpty() ? null : resultSets.get(resultSets.size() - 1).getExecutionInfo();
   }

   @Override
   public List<ExecutionInfo> getAllExecutionInfo() {
      List<ExecutionInfo> infos = new ArrayList<>();
      for (ResultSet resultSet : resultSets) {
         infos.addAll(resultSet.getAllExecutionInfo());
      }
      return infos;
   }
}
