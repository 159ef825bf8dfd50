/*
 * Holds a fixed plaintext and two fixed compressed byte arrays, one for ZLib and one for Zstd, for
 * use as known inputs and expected outputs.
 */
package com.vmware.loginsight.repository.compression;

import java.nio.charset.StandardCharsets;

public class TestData {
  /**
   * The text is plain ASCII, so its UTF-8 byte length equals its character count.
   */
  public static final byte[] TEST_DECOMPRESSED_DATA = "This is the test data before compression".getBytes(StandardCharsets.UTF_8);
  /**
   * These arrays are public, static and mutable: changing one element changes it for every test
   * that reads the array later in the same JVM.
   */
  public static final byte[] TEST_ZLIB_COMPRESSED_DATA = new byte[] {
      120, -100, 11, -55, -56, 44, 86, 0, -94, -110, -116, 84, -123, -110, -44,
      -30, 18, -123, -108, -60, -110, 68, -123, -92, -44, -76, -4, -94, 84,
      -123, -28, -4, -36, -126, -94, -44, -30, -30, -52, -4, 60, 0, 39, -89,
      14, -11 };
  public static final byte[] TEST_ZSTD_COMPRESSED_DATA = new byte[] {
      40, -75, 47, -3, 0, 88, 64, 1, 0, 84, 104, 105, 115, 32, 105, 115, 32,
      116, 104, 101, 32, 116, 101, 115, 116, 32, 100, 97, 116, 97, 32, 98, 101,
      102, 111, 114, 101, 32, 99, 111, 109, 112, 114, 101, 115, 115, 105, 111,
      110, 1, 0, 0 };
}
