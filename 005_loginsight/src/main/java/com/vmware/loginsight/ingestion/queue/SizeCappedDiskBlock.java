/*
 * Stores elements as length-prefixed Thrift records in one file, capped by the sum of their gauge
 * sizes. A block is written first: add lazily opens the file through OnDiskSerializer and appends
 * records, and seal closes that stream so buffered bytes reach the file. Only a sealed block can
 * be read: consumeVia opens OnDiskDeserializer on the file and hands records to another block in
 * batches, holding one refused element over for the next call. The constructor without a capacity
 * builds an already sealed block for reading a file written earlier.
 */
package com.vmware.loginsight.ingestion.queue;

import com.vmware.loginsight.commons.thrift.StreamThriftDeserializer;
import com.vmware.loginsight.commons.thrift.StreamThriftSerializer;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;

public class SizeCappedDiskBlock<E extends TBase<?, ?>> extends CappedBlock<E> {
    private static Logger logger = CustomLogger.getLogger(SizeCappedDiskBlock.class);

    /**
     * Each record is a 4-byte big-endian length, the serialized bytes, and a 2-byte check equal to
     * the low 16 bits of the length. A 300-byte payload takes 306 bytes on disk, with check value
     * 300.
     */
    protected static class OnDiskSerializer<E extends TBase<?, ?>> {
        protected final DataOutputStream output;
        protected OnDiskSerializer(File file) throws FileNotFoundException {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }
        protected void append(E e) throws IOException {
            byte [] bytes = serializeElement(e);
            int dataLength = bytes.length;

            output.writeInt(dataLength);
            output.write(bytes, 0, bytes.length);
            short checksum = (short)(dataLength & 0xFFFF);
            output.writeShort(checksum);
        }

        protected byte [] serializeElement(E e) throws IOException {
            // Serializes into memory first so the length is known before any of the record's bytes
            // are written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            StreamThriftSerializer<E> serializer = new StreamThriftSerializer<E>(baos);
            serializer.serialize(e);
            byte [] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        }

        protected void close() throws IOException {
            output.close();
        }
    }

    protected static class OnDiskDeserializer<E extends TBase<?, ?>> {
        private final DataInputStream input;
        private final Class<E> elementClass;
        /**
         * Bytes not yet accounted for. This starts at the file length and is reduced before each
         * read, so a short file fails with a clear message.
         */
        private long available = 0;
        protected OnDiskDeserializer(File file, Class<E> elementClass) throws FileNotFoundException {
            input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            this.elementClass = elementClass;
            available = file.length();
        }
        protected E next() throws IOException {
            // Zero left means the previous record ended exactly at the end of the file, so null
            // marks the normal end.
            if (available == 0) {
                return null;
            }

            // Trace for a 306-byte file holding one record: 306 becomes 302 after the length
            // field, then 0 after 300 data bytes and 2 check bytes, and the next call returns
            // null.
            available -= Integer.SIZE / 8;
            if (available <= 0) {
                throw new IOException("Not enough data to read");
            }

            int dataLength = input.readInt();
            // A length of zero or less cannot describe a record, so it is rejected as corrupt
            // data.
            if (dataLength <= 0) {
                throw new IOException("Invalid data length (" + dataLength + ")");
            }

            // data + checksum
            available -= (dataLength + (Short.SIZE / 8));
            if (available < 0) {
                throw new IOException("Not enough data to read");
            }

            byte[] bytes = new byte[dataLength];
            input.readFully(bytes, 0, dataLength);
            short checkSum = input.readShort();
            // The check only confirms that the trailing two bytes agree with the length. It
            // catches misaligned or truncated framing, not damage inside the payload.
            short expected = (short)(dataLength & 0xFFFF);
            if (expected != checkSum) {
                throw new IOException("Data block is corrupted: the expected checksum is " + expected
                        + " but it is " + checkSum);
            }

            return deserializeElement(bytes);
        }
        protected E deserializeElement(byte []bytes) throws IOException {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            StreamThriftDeserializer<E> deserializer = new StreamThriftDeserializer<E>(bais, elementClass);
            E e = deserializer.next();
            deserializer.close();
            return e;
        }
        protected void close() throws IOException {
            input.close();
        }
    }

    private final Class<E> eClass;
    protected final File dataFile;
    protected OnDiskSerializer<E> serializer = null;
    protected OnDiskDeserializer<E> deserializer = null;
    /**
     * Counted in gauge units, not file bytes, so the file may be larger or smaller than the
     * capacity.
     */
    private int remainCapacity;
    private boolean sealed = false;
    /** An element the consumer refused; the next call offers it first. */
    private E refused = null;
    private final Lock lock = new ReentrantLock();

    public SizeCappedDiskBlock(File dataFile, SizeGauge<E> sizeGauge, Class<E> elementClass) {
        // With capacity 0, add throws for any element, either as too big or as sealed, so a block
        // built this way can only be consumed.
        this(dataFile, 0, sizeGauge, elementClass);
        this.sealed = true;
    }

    public SizeCappedDiskBlock(File dataFile, int capacity, SizeGauge<E> sizeGauge, Class<E> elementClass) {
        super(capacity, sizeGauge);
        this.dataFile = dataFile;
        this.remainCapacity = capacity;
        this.eClass = elementClass;
    }

    @Override
    public boolean add(E e) throws IOException {
        final int size = sizeGauge.sizeOf(e);
        if (size > capacity) {
            throw new IllegalArgumentException("Element too big (" + size + " > " + capacity + ")");
        }
        lock.lock();
        try {
            if (sealed) {
                throw new IllegalStateException("No more elements can be added because the block is sealed");
            }
            if (remainCapacity < size) {
                return false;
            }

            // The file is created on the first accepted element, so a block that never receives
            // one leaves no file behind.
            if (serializer == null) {
                createSerializer();
            }
            serializer.append(e);
            remainCapacity -= size;
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        return remainCapacity;
    }

    @Override
    public boolean consumeVia(CappedBlock<E> consumer, int batchSize) throws IOException {
        lock.lock();
        try {
            if (!sealed) {
                throw new IllegalStateException("The block cannot be consumed because it is not sealed yet");
            }

            // The file is opened once per block, and deletion is attempted right after opening. If
            // the deletion succeeds, a later recovery will not reload this block, and reading goes
            // on through the already open stream.
            if (deserializer == null) {
                deserializer = new OnDiskDeserializer<E>(dataFile, eClass);
                if (!dataFile.delete()) {
                    logger.error("Failed to remove data file: " + dataFile.getAbsolutePath());
                }
            }
            int batchCount = 0;
            boolean hasMore = true;
            try {
                for (; batchCount < batchSize; batchCount++) {
                    E e = refused != null ? refused : deserializer.next();
                    refused = null;
                    // A null from next means the file is exhausted; the stream is then closed in
                    // the finally block and false is returned.
                    if (e == null) {
                        hasMore = false;
                        break;
                    }
                    // A refused element has already been read from the stream, so it is kept and
                    // offered again by the next call. The method then returns true.
                    if (!consumer.add(e)) {
                        refused = e;
                        break;
                    }
                }
            } catch (IOException e) {
                // Read errors also close the stream before the exception is rethrown to the
                // caller.
                hasMore = false;
                throw e;
            } finally {
                if (!hasMore) {
                    deserializer.close();
                }
            }
            return hasMore;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void seal() {
        lock.lock();
        try {
            // Closing flushes the buffered output. A failure is only logged, and the block is
            // still marked sealed with the writer dropped.
            if (serializer != null) {
                serializer.close();
            }
        } catch (IOException e) {
            logger.warn("Failed to seal disk block " + this.toString(), e);
        } finally {
            serializer = null;
            sealed = true;
            lock.unlock();
        }
    }

    @Override
    public boolean isSealed() {
        return sealed;
    }

    @Override
    public String toString() {
        return dataFile.getName() + " (size=" + dataFile.length() +")";
    }

    protected void createSerializer() throws IOException {
        logger.info("Create disk queue: " + dataFile.getName());
        serializer = new OnDiskSerializer<E>(dataFile);
    }
}
