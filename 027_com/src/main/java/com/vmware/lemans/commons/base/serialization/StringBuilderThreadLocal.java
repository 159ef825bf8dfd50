/*
 * Hands each thread one reusable StringBuilder and empties it on every get, so callers always
 * start from an empty builder.
 */
package com.vmware.lemans.commons.base.serialization;

public class StringBuilderThreadLocal extends ThreadLocal<StringBuilder> {

  private static final int BUFFER_INITIAL_CAPACITY = 1024;

  @Override
  protected StringBuilder initialValue() {
    return new StringBuilder(BUFFER_INITIAL_CAPACITY);
  }

  @Override
  public StringBuilder get() {
    StringBuilder result = super.get();
    // If the previous user left more than 10240 chars, the builder is swapped for a fresh
    // 1024-capacity one, so an oversized buffer isn't kept for the thread.
    if (result.length() > 10 * BUFFER_INITIAL_CAPACITY) {
      result = new StringBuilder(BUFFER_INITIAL_CAPACITY);
      set(result);
    } else {
      result.setLength(0);
    }
    return result;
  }
}
