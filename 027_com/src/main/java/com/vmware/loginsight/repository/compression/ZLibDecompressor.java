/*
 * Presents an in-memory zlib byte range as an InputStream backed by a pooled Inflater. The
 * constructor borrows an inflater, resets it and points it at the input. Reads inflate directly
 * into the caller's array, and close gives the inflater back to the static pool that is shared
 * with borrowInflater and returnInflater.
 */
package com.vmware.loginsight.repository.compression;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;

public class ZLibDecompressor extends StreamDecompressor {
  private static final StackObjectPool inflaterPool;

  static {
    inflaterPool = new StackObjectPool(new InflaterFactory());
  }

  private final Inflater inflater;

  public ZLibDecompressor(final byte[] inputData, final int offset, final int length) {
    try {
      // Borrow failures surface as an unchecked RuntimeException, because the constructor declares
      // no checked exceptions.
      inflater = (Inflater) inflaterPool.borrowObject();
      inflater.reset();
      inflater.setInput(inputData, offset, length);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Inflater borrowInflater() throws Exception {
    return (Inflater) inflaterPool.borrowObject();
  }

  public static void returnInflater(final Inflater inflater) throws Exception {
    inflaterPool.returnObject(inflater);
  }

  @Override public int read() throws IOException {
    throw new NotImplementedException();
  }

  @Override public int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override public int read(final byte[] b, final int off, final int len) throws IOException {
    // After the end of the zlib stream, reads return -1. With truncated input, inflate returns 0
    // without finishing, so this method keeps returning 0 instead.
    if (inflater.finished()) {
      return -1;
    }
    try {
      return inflater.inflate(b, off, len);
    } catch (DataFormatException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    try {
      inflaterPool.returnObject(inflater);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Reports compressed input bytes still unconsumed, not decompressed bytes ready to read, and 0
   * once the stream has ended.
   */
  @Override public int available() throws IOException {
    return inflater.finished() ? 0 : inflater.getRemaining();
  }

  /**
   * Mirrors the deflater factory: there are no checks or hooks on borrow or return, and end()
   * releases native memory when an inflater is destroyed.
   */
  public static class InflaterFactory implements PoolableObjectFactory {
    public Object makeObject() throws Exception {
      return new Inflater();
    }

    public void destroyObject(final Object obj) throws Exception {
      ((Inflater) obj).end();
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
