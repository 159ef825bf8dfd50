/*
 * Keeps added elements in a linked list, so iteration returns them in insertion order.
 */
package com.vmware.loginsight.spock.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** A list-based implementation of a stream. */
public class ListStream<T> extends SimpleStream<T> {

   /**
    * createReceiver in SimpleStream builds an empty instance through this no-argument constructor,
    * so it must stay public.
    */
   public ListStream() {
   }

   public ListStream(final Collection<T> c) {
      l.addAll(c);
   }

   @SafeVarargs
   public ListStream(final T... e) {
      for (final T i : e)
         add(i);
   }

   @Override
   public boolean add(final T t) {
      return l.add(t);
   }

   @Override
   public Iterator<T> iterator() {
      return l.iterator();
   }

   private final List<T> l = new LinkedList<T>();
}
