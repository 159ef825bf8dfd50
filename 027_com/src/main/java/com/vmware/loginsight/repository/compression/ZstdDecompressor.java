/*
 * Presents an in-memory zstd byte range as an InputStream, decoding with the library's streaming
 * decoder. available() reads one byte ahead, so it is 0 exactly when the frame has been read to
 * its end, the way the segment decompression loop expects.
 */
package com.vmware.loginsight.repository.compression;

import com.github.luben.zstd.RecyclingBufferPool;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ZstdDecompressor extends StreamDecompressor {
  private final ZstdInputStreamNoFinalizer zstdIs;
  private int pending = -1;
  private boolean finished = false;

  public ZstdDecompressor(final byte[] inputData, final int offset, final int length) throws IOException {
    zstdIs = new ZstdInputStreamNoFinalizer(new ByteArrayInputStream(inputData, offset, length), RecyclingBufferPool.INSTANCE);
  }

  @Override public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
  }

  @Override public int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override public int read(final byte[] b, final int off, final int len) throws IOException {
    int count = 0;
    if (pending >= 0 && len > 0) {
      b[off] = (byte) pending;
      pending = -1;
      count = 1;
    }
    while (count < len && !finished) {
      int n = zstdIs.read(b, off + count, len - count);
      if (n < 0) {
        finished = true;
      } else {
        count += n;
      }
    }
    return (count == 0 && finished) ? -1 : count;
  }

  @Override public int available() throws IOException {
    if (pending < 0 && !finished) {
      pending = zstdIs.read();
      finished = pending < 0;
    }
    return finished ? 0 : 1;
  }

  @Override
  public void close() throws IOException {
    zstdIs.close();
  }
}
