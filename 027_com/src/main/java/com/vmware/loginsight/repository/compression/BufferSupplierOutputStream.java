/*
 * Spreads the bytes of bulk writes across a chain of buffers pulled on demand from a supplier,
 * filling each one to its array length before asking for the next. The stream keeps only the
 * buffer in use, so earlier buffers are reachable only through whatever the supplier kept. A
 * running byte total is kept for callers such as the Zstd compressor to report the output size.
 */
package com.vmware.loginsight.repository.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang.NotImplementedException;

/**
 * This {@link OutputStream} implementation will write data to the {@link Buffer}s supplied by the {@link Supplier}
 * given to its constructor. Writing is done through {@link BufferSupplierOutputStream#write(byte[], int, int)};
 * {@link BufferSupplierOutputStream#write(int)} throws {@link NotImplementedException}. If a single write operation
 * exceeds the current buffer's remaining free space, a new buffer will be requested from the {@link Supplier<Buffer>}
 * and its internal {@code byte[]} data will be used for subsequent writes. Only the last {@link Buffer} may be
 * incompletely filled.
 */
public class BufferSupplierOutputStream extends OutputStream {
    private final Supplier<Buffer> bufferSupplier;
    /**
     * Stays null until the first write, so a stream that is never written takes no buffer from the
     * supplier.
     */
    private Buffer current;
    /**
     * Number of bytes already used in current; it is reset to zero whenever a new buffer is
     * fetched.
     */
    private int curSize;
    private int totalSize;
    
    /**
     * Create this {@link OutputStream} with a {@link Supplier<Buffer>} that each time provides a new {@link Buffer}
     * for this {@link OutputStream} to write to.
     * 
     * @param bufferSupplier the {@link Supplier<Buffer>} that supplies new {@link Buffer}s
     */
    public BufferSupplierOutputStream(Supplier<Buffer> bufferSupplier) {
        this.bufferSupplier = bufferSupplier;
    }
    
    @Override
    public void write(int b) throws IOException {
        throw new NotImplementedException();
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, b.length);
        if (current == null){
            current = getAndVerifyNextBuffer();
        }
        int remain;
        // When the rest of the current array is too small, fill it, mark it full and move on.
        // Example: 10-byte arrays, curSize 7, len 8 gives remain 3, so 3 bytes are copied, the
        // buffer is sized 10, a new one is fetched and the last 5 bytes land at index 0. If remain
        // equals len exactly, no new buffer is fetched until the next write.
        while ((remain = current.get().length - curSize) < len) {
            System.arraycopy(b, off, current.get(), curSize, remain);
            off += remain;
            totalSize += remain;
            len -= remain;
            current.setSize(current.get().length);
            current = getAndVerifyNextBuffer();
            curSize = 0;
        }
        System.arraycopy(b, off, current.get(), curSize, len);
        totalSize += len;
        curSize += len;
        // The size is updated after every write, so the last, partly filled buffer always reports
        // how many bytes it holds.
        current.setSize(curSize);
    }
    
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    public int getTotalSize() {
        return totalSize;
    }
    
    /**
     * Checks both the buffer and its array so that a bad supplier fails here with a clear message
     * rather than later inside System.arraycopy.
     */
    private Buffer getAndVerifyNextBuffer() {
        Buffer buf = bufferSupplier.get();
        if (buf == null) {
            throw new IllegalStateException("Supplied buffer can not be null!");
        }
        if (buf.get() == null) {
            throw new IllegalStateException("Supplied buffer's internal byte[] can not be null!");
        }
        return buf;
    }
}
