/*
 * Provides a disk-backed blocking queue whose blocks are files named prefix.N in a root directory,
 * and reloads any such files when it is constructed. The constructor runs recoverFromDisk, which
 * registers existing files oldest-first as sealed, read-only blocks and moves nextFileId past the
 * highest number found. Later, newBlock in the inner block list names each new file from
 * nextFileId and then increments it, so file numbers keep rising across restarts. newDiskQueue
 * returns that file-creating list in place of the base one.
 */
package com.vmware.loginsight.ingestion.queue;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;

public class RecoverableDiskBackedBlockingQueue<T extends TBase<?, ?>> extends DiskBackedBlockingQueue<T> {
    private static final Logger logger = CustomLogger.getLogger(RecoverableDiskBackedBlockingQueue.class);

    protected class DiskBackedLinkedBlocks extends LinkedBlocks<T> {
        DiskBackedLinkedBlocks(int perBlockSizeLimit, int maxBlocks) {
            super(perBlockSizeLimit, maxBlocks);
        }

        @Override
        protected CappedBlock<T> newBlock(int capacity) throws IOException {
            if (!rootDir.exists()) {
                if (!rootDir.mkdirs()) {
                    throw new IOException("Failed to create directory " + rootDir.getAbsolutePath());
                }
            }
            File dataFile = new File(rootDir, blockFileName + "." + nextFileId);
            nextFileId++;
            return new SizeCappedDiskBlock<T>(dataFile, capacity, sizeGauge, elementClass);
        }
    }

    private final Class<T> elementClass;
    protected final File rootDir;
    protected final String blockFileName;
    /**
     * Sequence number for the next block file. It is only ever raised, by newBlock and by
     * recovery.
     */
    protected long nextFileId;

    /**
     *
     * @param blockCapacity the maximum size (in unit of bytes) one block can hold.
     * @param maxBlocks the maximum number of blocks can be kept on disk.
     * @param sizeGauge the gauge used to evaluate the size of the elements.
     * @param rootDir the directory used to store on-disk blocks.
     * @param blockFileNamePrefix the prefix of all block files. The queue manages files in the form of {@code blockFileName.sequence}.
     * @param elementClass the class of the elements stored in the blocks.
     */
    public RecoverableDiskBackedBlockingQueue(int blockCapacity, int maxBlocks, SizeGauge<T> sizeGauge, File rootDir, String blockFileNamePrefix, Class<T> elementClass) {
        super(blockCapacity, maxBlocks, sizeGauge);
        this.elementClass = elementClass;
        this.rootDir = rootDir;
        this.blockFileName = blockFileNamePrefix;

        int r = recoverFromDisk();
        if (r > 0) {
            logger.info("Recovered " + r + " on-disk blocks from " + this.rootDir + "/" + blockFileName + ".*");
        }
    }

    /**
     * Returns the number of files reloaded, or 0 when the directory is missing, cannot be listed,
     * or holds no matching numbered names.
     */
    int recoverFromDisk() {
        if (!rootDir.exists()) {
            return 0;
        }

        int count = 0;
        String[] names = rootDir.list();
        if (names == null) {
            return 0;
        }

        List<Long> ids = new ArrayList<Long>();
        for (String name : names) {
            // Names with the prefix and a dot but a non-numeric suffix, such as blk.tmp, are
            // logged and skipped.
            if (name.startsWith(blockFileName + ".")) {
                String idStr = name.substring(blockFileName.length() + 1);
                try {
                    long id = Long.valueOf(idStr);
                    ids.add(id);
                } catch (NumberFormatException e) {
                    logger.warn("Ignored on-disk queue file: " + name);
                }
            }
        }
        if (ids.isEmpty()) {
            return 0;
        }
        // The sort is numeric, so blk.10 comes after blk.9. When there are more files than
        // maxBlocks, only the highest-numbered are kept: ids 1, 2, 5, 7 with maxBlocks 3 keep 2,
        // 5, 7. The older files are left on disk as they are.
        Collections.sort(ids);
        if (ids.size() > diskQueue.maxBlocks) {
            ids = ids.subList(ids.size() - diskQueue.maxBlocks, ids.size());
        }
        for (long id : ids) {
            String name = blockFileName + "." + id;
            File file = new File(rootDir, name);
            // A directory with a matching name is skipped, but its number still counts toward
            // maxId below.
            if (file.isFile()) {
                // This constructor takes no capacity and yields a sealed block with capacity 0, so
                // recovered blocks are only read, never appended to.
                diskQueue.addBlock(new SizeCappedDiskBlock<T>(file, sizeGauge, elementClass));
                count++;
                logger.info("Recover on-disk queue from " + name);

            }
        }

        // The list is sorted, so its last entry is the highest. With 2, 5, 7, nextFileId becomes 8
        // unless it is already larger.
        long maxId = ids.get(ids.size() - 1);
        if (maxId >= nextFileId) {
            nextFileId = maxId + 1;
        }

        return count;
    }

    @Override
    protected LinkedBlocks<T> newDiskQueue(int blockCapacity, int maxBlocks, SizeGauge<T> sizeGauge) {
        return new DiskBackedLinkedBlocks(blockCapacity, maxBlocks);
    }

    public long getNextFileId() {
        return nextFileId;
    }
}
