/*
 * Iterates the messages of one archived bucket directory, reading one segment of its main file at
 * a time. The constructor builds a store that returns the given directory for any bucket id and
 * records the main file length. hasNext serves messages from the cached segment and calls fetch
 * when it runs out, and next advances msgIndex. filePos carries the read position between fetches,
 * so an instance can be walked only once.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.store.FSRepositoryDirectory;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.Stream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Provide a stream interface for reading an archived repository directory. This class is NOT
 * threadsafe and can be used by only one thread.
 *
 */
public class RepositoryStream implements Stream<LogMessage>, Iterator<LogMessage> {

    /**
     * Passed to the reader as the bucket id; the store below ignores the id, so its value has no
     * effect.
     */
    private static final BucketId DUMMY_ID = new BucketId().setUuid(new UUID(0, 0).toString());

    private final File bucketDir;

    private final RepositoryReader reader;

    private List<LogMessage> messageCache = null;
    private int msgIndex;
    private long fileLength;
    /**
     * Reading starts just after the file header.
     */
    private long filePos = RepositoryWriter.HEADER_LENGTH;

    private static final Logger logger = CustomLogger.getLogger(RepositoryStream.class);

    /**
     * @param bucketDirPath Path to the archived bucket directory.
     * @throws IOException
     */
    public RepositoryStream(String bucketDirPath) throws IOException {
        bucketDir = new File(bucketDirPath);

        // create a mock RepositoryStore that always returns the given dir
        RepositoryStore store = new FSRepositoryStore(new ArrayList<String>()) {
            @Override
            public RepositoryDirectory getDirectory(BucketId b) throws IOException {
                return new FSRepositoryDirectory(bucketDir);
            }
        };

        reader = new RepositoryReader(store, new RepositoryFileNames(), false);
        fileLength = reader.getBucketFileLength(DUMMY_ID, reader.repoFileNames.main());
    }

    private boolean fetch() {
        // A non-positive length means no usable main file; the error is logged on each call and
        // iteration ends.
        if (fileLength <= 0) {
            logger.error("Invalid repository directory: " + bucketDir);
            return false;
        }

        if (filePos < fileLength) {
            try {
                RepositoryReader.SegmentAndPosition r = reader.getSegmentAndPosition(DUMMY_ID, filePos);
                if (r == null) {
                    return false;
                }

                // Moving filePos to the segment's end makes the next fetch read the following
                // segment.
                filePos = r.endPos;
                messageCache = r.messages;
                msgIndex = 0;
                return true;
            } catch (IOException e) {
                logger.error("Failed to fetch the next segment, possible corrupted data: " + bucketDir, e);
            }
        }

        return false;
    }

    @Override
    public Iterator<LogMessage> iterator() {
        // Returns this object, so every iterator shares the same position.
        return this;
    }

    @Override
    public boolean hasNext() {
        if (messageCache != null && messageCache.size() > 0 && msgIndex < messageCache.size()) {
            return true;
        }
        return fetch();
    }

    @Override
    public LogMessage next() {
        if (hasNext()) {
            return messageCache.get(msgIndex++);
        }
        throw new NoSuchElementException();
    }

    public <U> Stream<U> createReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(LogMessage m) {
        throw new UnsupportedOperationException();
    }

}
