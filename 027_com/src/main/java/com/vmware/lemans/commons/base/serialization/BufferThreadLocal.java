/*
 * Gives each thread its own 4096-byte array, created lazily on the first get and then reused.
 */
package com.vmware.lemans.commons.base.serialization;

public class BufferThreadLocal extends ThreadLocal<byte[]> {
  @Override
  protected byte[] initialValue() {
    return new byte[4096];
  }
}
