package com.vmware.loginsight.spock.util;

/**
 * size() must match the number of elements iterator() yields; asArray() gives the same features as
 * an array.
 */
public interface FeatureVector<T> extends Iterable<T> {
   /**
    * The number of features in the vector.  The returned iterator should enumerate
    * {@code size()} elements.
    *
    * @return number of features in the vector
    */
   int size();

   /**
    * The features of the vector as an array.
    *
    * @return an array to the features
    */
   T[] asArray();

   /** Generate a GUID representation. */
   long generateGuid();
}
