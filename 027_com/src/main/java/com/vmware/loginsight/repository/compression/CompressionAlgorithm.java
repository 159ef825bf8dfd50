/*
 * Lists the available compression choices, each with a one-byte code and a short label. Either
 * form maps back to a constant through a switch, and anything unknown throws
 * IllegalArgumentException.
 */
package com.vmware.loginsight.repository.compression;

public enum CompressionAlgorithm {
  ZLIB((byte)0, "legacy"),
  ZSTD((byte)1, "normal"),
  ZSTD_FAST_1((byte)2, "fast"),
  ZSTD_FAST_3((byte)3, "faster"),
  ZSTD_FAST_4((byte)4, "fastest"),
  ;
  private final byte value;
  /**
   * This label differs from Enum.name(): ZLIB.getName() returns "legacy" while ZLIB.name() returns
   * "ZLIB".
   */
  private final String name;

  CompressionAlgorithm(byte value, String name) {
    this.value = value;
    this.name = name;
  }


  /**
   * Inverse of getValue; for example, byte 3 maps to ZSTD_FAST_3. Any byte outside 0 to 4 throws.
   */
  public static CompressionAlgorithm fromValue(byte value) {
    switch (value) {
      case 0:
        return ZLIB;
      case 1:
        return ZSTD;
      case 2:
        return ZSTD_FAST_1;
      case 3:
        return ZSTD_FAST_3;
      case 4:
        return ZSTD_FAST_4;
      default:
        throw new IllegalArgumentException("Unknown compression algorithm value: " + value);
    }
  }

  /**
   * Inverse of getName. The match is exact and case-sensitive, and a null name throws
   * NullPointerException from the string switch.
   */
  public static CompressionAlgorithm fromName(String name) {
    switch (name) {
      case "legacy":
        return ZLIB;
      case "normal":
        return ZSTD;
      case "fast":
        return ZSTD_FAST_1;
      case "faster":
        return ZSTD_FAST_3;
      case "fastest":
        return ZSTD_FAST_4;
      default:
        throw new IllegalArgumentException("Unknown compression algorithm name: " + name);
    }
  }

  public byte getValue() {
    return value;
  }
  public String getName() {
    return name;
  }
}
