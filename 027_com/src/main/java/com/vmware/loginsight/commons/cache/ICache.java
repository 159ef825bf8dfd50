/*
 * Generic key-value cache contract covering put, lookup, removal, flushing, key listing, a name
 * and a persistence flag.
 */
package com.vmware.loginsight.commons.cache;

import java.util.List;

public interface ICache<K,V> {
  void put(K key, V value);
  V retrieve(K key);
  boolean contains(K key);
  void clear();
  void remove(K key);
  void flush();
  List<K> getKeys();
  String getName();
  boolean isPersistent();
}
