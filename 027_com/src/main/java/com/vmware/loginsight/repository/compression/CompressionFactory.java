/*
 * Turns a CompressionAlgorithm into a concrete compressor writing into supplied buffers, or a
 * decompressor reading one filled buffer. The choice of constant alone selects the class and, for
 * Zstd, the level.
 */
package com.vmware.loginsight.repository.compression;

import java.util.function.Supplier;

public class CompressionFactory {
  public static StreamCompressor getCompressor(
      final CompressionAlgorithm alg,
      final Supplier<Buffer> bufferSupplier) throws Exception {
    // A null alg throws NullPointerException at this switch before any case is reached.
    switch (alg) {
      case ZLIB: {
        return new ZLibCompressor(bufferSupplier);
      }
      case ZSTD: {
        return new ZstdCompressor(bufferSupplier);
      }
      // The fast variants pass negative zstd levels (-1, -3, -4), which trade compression ratio
      // for speed.
      case ZSTD_FAST_1: {
        return new ZstdCompressor(bufferSupplier, -1);
      }
      case ZSTD_FAST_3: {
        return new ZstdCompressor(bufferSupplier, -3);
      }
      case ZSTD_FAST_4: {
        return new ZstdCompressor(bufferSupplier, -4);
      }
      default: {
        throw new IllegalStateException("Unknown compression algorithm: " + alg);
      }
    }
  }

  public static StreamDecompressor getDecompressor(final CompressionAlgorithm alg, final Buffer input) throws Exception {
    switch (alg) {
      case ZLIB: {
        // Only the first getSize() bytes of the array are decompressed; anything beyond the valid
        // size is ignored.
        return new ZLibDecompressor(input.get(), 0, input.getSize());
      }
      // All Zstd variants share one decoder, because the level changes only how data is encoded
      // and not the frame format.
      case ZSTD:
      case ZSTD_FAST_1:
      case ZSTD_FAST_3:
      case ZSTD_FAST_4: {
        return new ZstdDecompressor(input.get(), 0, input.getSize());
      }
      default: {
        throw new IllegalStateException("Unknown decompression algorithm: " + alg);
      }
    }
  }
}
