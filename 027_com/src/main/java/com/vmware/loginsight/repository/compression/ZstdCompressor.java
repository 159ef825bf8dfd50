/*
 * Compresses with zstd by layering the library's streaming encoder over a
 * BufferSupplierOutputStream, so compressed bytes land in supplier buffers as the encoder emits
 * them. Every write goes straight to the encoder. The encoder may hold data back until flush or
 * close, which is why the reported size can lag behind what has been written.
 */
package com.vmware.loginsight.repository.compression;

import com.github.luben.zstd.RecyclingBufferPool;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;
import com.github.luben.zstd.util.Native;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Supplier;

public class ZstdCompressor extends StreamCompressor {
  static {
    // Runs once per class load and passes the working directory, or null when the property is
    // absent, as the folder argument for loading the zstd native library.
    Native.load(Optional.ofNullable(System.getProperty("user.dir")).map(File::new).orElse(null));
  }

  private final ZstdOutputStreamNoFinalizer zstdOs;
  private final BufferSupplierOutputStream bsOs;
  
  public ZstdCompressor(final Supplier<Buffer> bufferSupplier) throws Exception {
    this(bufferSupplier, Zstd.defaultCompressionLevel());
  }
  
  public ZstdCompressor(final Supplier<Buffer> bufferSupplier, final int level) throws Exception {
    bsOs = new BufferSupplierOutputStream(bufferSupplier);
    // RecyclingBufferPool lets the encoder reuse its internal buffers across instances instead of
    // allocating new ones each time.
    zstdOs = new ZstdOutputStreamNoFinalizer(bsOs, RecyclingBufferPool.INSTANCE, level);
  }
  
  @Override
  public int getTotalCompressedSize() {
    return bsOs.getTotalSize();
  }

  @Override
  public void write(int b) throws IOException {
    // Unlike ZLibCompressor, single-byte writes work here and feed the encoder directly.
    zstdOs.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    zstdOs.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    zstdOs.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    zstdOs.flush();
  }

  @Override
  public void close() throws IOException {
    // Closing ends the zstd frame and flushes the remaining bytes into the supplier buffers, so
    // getTotalCompressedSize is complete only after this call.
    zstdOs.close();
  }
}
