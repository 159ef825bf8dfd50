package com.vmware.loginsight.spock.util;

/**
 * 2-argument function that throws an exception.
 * 
 * @param <T1> 1st argument type
 * @param <T2> 2nd argument type
 * @param <T3> return type
 * @param <E> exception type
 */
public interface Function2E<T1, T2, T3, E extends Throwable> {
   /**
    * E may be a checked exception type, so implementations can throw it without wrapping.
    */
   T3 apply(T1 i1, T2 i2) throws E;
}
