/*
 * Compresses each write call as its own complete zlib stream, pulling buffers from the supplier
 * until the Deflater reports it is finished. Deflaters come from a static pool shared by all
 * instances and by the static borrow and return helpers. The constructor borrows a deflater and
 * close returns it, so an instance must not be written to after close.
 */
package com.vmware.loginsight.repository.compression;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.zip.Deflater;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;

public class ZLibCompressor extends StreamCompressor {
  /**
   * Shared by every instance and thread; deflaters that are handed back stay on the stack for
   * later borrowers.
   */
  private static final StackObjectPool deflaterPool;

  static {
    deflaterPool = new StackObjectPool(new DeflaterFactory());
  }

  private final Deflater deflater;
  private final Supplier<Buffer> bufferSupplier;
  private int totalSize;

  public ZLibCompressor(final Supplier<Buffer> bufferSupplier) throws Exception {
    deflater = (Deflater) deflaterPool.borrowObject();
    this.bufferSupplier = bufferSupplier;
  }

  public static Deflater borrowDeflater() throws Exception {
    return (Deflater) deflaterPool.borrowObject();
  }

  public static void returnDeflater(final Deflater deflater) throws Exception {
    deflaterPool.returnObject(deflater);
  }

  @Override
  public void write(final int b) throws IOException {
    throw new NotImplementedException();
  }

  @Override
  public void write(final byte[] b) throws IOException {
    this.write(b, 0, b.length);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    Objects.checkFromIndexSize(off, len, b.length);
    // Reset is required because a pooled deflater may still hold state from an earlier owner or
    // from the previous write.
    deflater.reset();
    deflater.setInput(b, off, len);
    deflater.finish();
    // Each pass takes a fresh buffer and deflates into its whole array, and the returned byte
    // count becomes the buffer size. Example: 100 compressed bytes with 64-byte arrays yield two
    // buffers sized 64 and 36. Even empty input emits a header and trailer, so at least one buffer
    // is taken.
    while (!deflater.finished()) {
      Buffer cur = bufferSupplier.get();
      cur.setSize(deflater.deflate(cur.get()));
      totalSize += cur.getSize();
    }
  }

  @Override
  public void close() throws IOException {
    try {
      deflaterPool.returnObject(deflater);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override public int getTotalCompressedSize() {
    return totalSize;
  }

  /**
   * Validation always passes and activation and passivation do nothing, so each borrower must
   * reset the deflater itself. Destroying a deflater calls end() to free its native memory.
   */
  public static class DeflaterFactory implements PoolableObjectFactory {
    public Object makeObject() throws Exception {
      return new Deflater();
    }

    public void destroyObject(final Object obj) throws Exception {
      ((Deflater) obj).end();
    }

    public boolean validateObject(final Object obj) {
      return true;
    }

    public void activateObject(final Object obj) throws Exception {
      return;
    }

    public void passivateObject(final Object obj) throws Exception {
      return;
    }
  }
}
