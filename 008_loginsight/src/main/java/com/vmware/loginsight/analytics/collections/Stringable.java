package com.vmware.loginsight.analytics.collections;

/**
 * Stringable objects can be represented as a string.
 */
public interface Stringable {
  /**
   * Constructs a new object from the given string
   * <p>
   * Should never return NULL. If so, the constructFromString for the class is malformed.
   */
  Stringable constructFromString(String s);
}
