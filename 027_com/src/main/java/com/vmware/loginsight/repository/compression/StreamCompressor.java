/*
 * Base type for compressors that write into supplier-provided buffers. It adds only a
 * compressed-size query on top of OutputStream.
 */
package com.vmware.loginsight.repository.compression;

import java.io.OutputStream;

/**
 * The {@link StreamCompressor} compresses the data written to it in the form of byte[] into its underlying buffers.
 * The amount of bytes written to it may not equal to the compressed size.
 * Therefore, {@link StreamCompressor#getTotalCompressedSize()} must be used to get the actual compressed data size
 *
 */
public abstract class StreamCompressor extends OutputStream {

    /**
     * For Zstd this counts only bytes the encoder has already pushed out, so read it after flush
     * or close.
     */
    public abstract int getTotalCompressedSize();
}
