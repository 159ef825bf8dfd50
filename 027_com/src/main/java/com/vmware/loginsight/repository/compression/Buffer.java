/*
 * Fixed-capacity byte array paired with a separately tracked count of valid bytes.
 */
package com.vmware.loginsight.repository.compression;

public interface Buffer {
  int getSize();

  void setSize(int size);

  byte[] get();
}
