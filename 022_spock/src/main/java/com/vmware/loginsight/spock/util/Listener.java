package com.vmware.loginsight.spock.util;

/**
 * @param <T> Input type.
 * @param <U> Output type.
 * @param <V> Exception type.
 */
public interface Listener<T, U, V extends SpockException> {
   /**
    * A listener listens to changes in the result of a given operation.
    * 
    * @param result the {@link Result} to observe
    */
   void changed(Result<T, U, V> result);
}
