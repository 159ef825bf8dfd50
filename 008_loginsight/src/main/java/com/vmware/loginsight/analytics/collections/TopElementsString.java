/*
 * Wraps a plain string so it can be tracked by TopElementsStore, which keys elements by toString
 * and rebuilds them with constructFromString; equality and hashing follow the wrapped string.
 */
package com.vmware.loginsight.analytics.collections;

/**
 * A quick class wrapping up a string for its use with top tracked elements.
 */
public class TopElementsString implements Stringable {
  private final String s;

  public TopElementsString(String s) {
    this.s = s;
  }

  @Override
  public String toString() {
    return s;
  }

  @Override
  public Stringable constructFromString(String s) {
    // Round-trips with toString, so a rebuilt element equals the one originally added.
    return new TopElementsString(s);
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof TopElementsString) {
      // Delegates to the typed overload, which compares the wrapped strings.
      return equals((TopElementsString) that);
    }
    return false;
  }

  public boolean equals(TopElementsString that) {
    return that != null && s.equals(that.s);
  }

  @Override
  public int hashCode() {
    return s.hashCode();
  }
}
