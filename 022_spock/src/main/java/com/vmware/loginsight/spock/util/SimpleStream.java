package com.vmware.loginsight.spock.util;

public abstract class SimpleStream<T> implements Stream<T> {
   /**
    * A stream creates a receiver simply by creating a new object of the same class.  This
    * may be undesirable and thus be overwritten on per-class basis.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <U> Stream<U> createReceiver() {
      try {
         // Needs an accessible no-arg constructor, and any reflective failure is wrapped in
         // RuntimeException. The cast is unchecked because U is erased.
         return (SimpleStream<U>) getClass().newInstance();
      } catch (Exception x) {
         throw new RuntimeException(x);
      }
   }
}
