/*
 * Persists one int generation counter in a file of a Lucene Directory and mirrors it in an
 * AtomicInteger. The constructor seeds the counter from the file, or from 0 if the file is
 * unreadable. bumpGeneration increments the in-memory value and writes it to a swap file. For
 * file-system stores it then renames the swap file over the generation file; other stores, or a
 * failure on the swap path, get a direct overwrite. getGeneration reads memory only, and
 * getGenerationFromStore rereads the file.
 */
package com.vmware.loginsight.indexing;

import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * IndexGenerationStore manages the index generation file of a store.  The methods exposed are
 * assumed to be thread safe and should provide necessary synchronization to the underlying stores.
 **/
public class IndexGenerationStore {

  private static Logger logger = CustomLogger.getLogger(IndexGenerationStore.class);

  public static final String INDEX_GENERATION_FILE = "generation";

  public static final String INDEX_GENERATION_SWAP_FILE = "generation.swap";

  protected static final int READ_GENERATION_RETRIES = 3;

  private final Directory store;
  /**
   * The in-memory copy is the value returned by getGeneration; it advances before the file is
   * written.
   */
  private final AtomicInteger currentGeneration = new AtomicInteger(0);
  private final Object bumpGenerationLock = new Object();

  public IndexGenerationStore(Directory store) {
    this.store = store;
    try {
      currentGeneration.set(getGenerationFromStore());
    } catch (IOException ex) {
      logger.info("initializing generation file");
      currentGeneration.set(0);
    }
  }

  public void bumpGeneration() throws IOException {
    // The lock serializes increment and file write, so concurrent bumps reach the file in
    // increasing order.
    synchronized (bumpGenerationLock) {
      int newGeneration = currentGeneration.incrementAndGet();
      try {
        // Writing to the swap file first lets the generation file be replaced by a single rename
        // instead of being rewritten in place.
        bumpGenerationFile(INDEX_GENERATION_SWAP_FILE, newGeneration);
        if (store instanceof FSDirectory) {
          Path directory = ((FSDirectory) store).getDirectory().toPath();
          Path indexGenerationSwapFilePath = directory.resolve(INDEX_GENERATION_SWAP_FILE);
          Path indexGenerationFilePath = directory.resolve(INDEX_GENERATION_FILE);

          try {
            Files.move(indexGenerationSwapFilePath,
                indexGenerationFilePath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
          } catch (AtomicMoveNotSupportedException ex) {
            // Without atomic move support, REPLACE_EXISTING still replaces the target, but not as
            // one atomic step.
            Files.move(indexGenerationSwapFilePath,
                indexGenerationFilePath,
                StandardCopyOption.REPLACE_EXISTING);
          }
        } else {
          // Non-file-system directories get the generation file overwritten in place.
          bumpGenerationFile(INDEX_GENERATION_FILE, newGeneration);
        }

      } catch (IOException ex) {
        // Any failure on the swap path, including the rename, ends in a direct overwrite. If that
        // also throws, the exception propagates after the in-memory counter has already advanced.
        logger.error("error swapping index generation file, writing directly", ex);
        bumpGenerationFile(INDEX_GENERATION_FILE, newGeneration);
      }
    }
  }

  public int getGeneration() {
    return currentGeneration.get();
  }

  /**
   * Read the generation file, retrying up to READ_GENERATION_RETRIES times on I/O errors.
   */
  public int getGenerationFromStore() throws IOException {
    int gen = 0;
    // A missing generation file means generation 0.
    if (!store.fileExists(INDEX_GENERATION_FILE)) {
      return gen;
    }
    // let it retry to read
    // and keep one of the exception if number of retries has been reached
    int tries = 0;
    IOException error = null;
    // At most three attempts, 10 ms apart, ignoring interrupts; the first exception is kept and
    // rethrown if every attempt fails.
    while (tries < READ_GENERATION_RETRIES ) {
      try (IndexInput input = store.openInput(INDEX_GENERATION_FILE, IOContext.DEFAULT)) {
        return input.readInt();
      } catch (IOException e) {
        if (error == null) {
          error = e;
        }
        // sleep a little bit
        Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
        tries++;
      }
    }

    if (error != null) {
      throw error;
    }
    return gen;
  }

  /**
   * Overwrite the generation file
   *
   * @throws IOException
   */
  private void bumpGenerationFile(String generationPath, int gen) throws IOException {
    try (IndexOutput out = store.createOutput(generationPath, IOContext.DEFAULT)) {
      out.writeInt(gen);
    }
    // Syncing forces the new contents to stable storage before a caller renames the file or relies
    // on it.
    store.sync(Collections.singleton(generationPath));

  }

}
