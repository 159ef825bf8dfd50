/*
 * Checked exception the query builder raises for invalid or missing columns, failed collection
 * clears and unreadable counts.
 */
package com.vmware.loginsight.cassandra;

public class CassandraException extends Exception {

   private static final long serialVersionUID = 1L;

   public CassandraException(String s) {
      super(s);
   }

   public CassandraException(Exception e) {
      super(e);
   }

   public CassandraException(String s, Exception e) {
      super(s,e);
   }
}
