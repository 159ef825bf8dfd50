package com.vmware.loginsight.spock.util;

/**
 * A sequence of elements that can be enumerated and appended to.
 */
public interface Stream<T> extends Iterable<T> {

   <U> Stream<U> createReceiver();

   /** @throws UnsupportedOperationException if the stream does not accept elements */
   boolean add(T t) throws UnsupportedOperationException;
}
