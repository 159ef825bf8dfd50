/*
 * Acts as a disk-backed FIFO over a fixed array of numbered files. Writes append to the file at
 * currentCacheFileIndex and move on to the next index once that file reaches the size limit. Reads
 * always take file 0, optionally gzipped into a temp file first. A successful release shifts every
 * file down one index by renaming, and when every slot is used, a split drops the oldest file. The
 * constructor rebuilds the index and size by scanning which files exist. A read is a pair of
 * calls, getBufferedData then releaseData, and only one read may be outstanding at a time.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.ThreadSafe;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rotating file buffer where data from each chunk is appended in the latest
 * cache file. The buffer could be configured to have a custom size of chunks
 * and custom number of chunks (files). If there is already existing data from
 * previous run of the buffer it is not discarded, but rather appended. <p>
 *
 * Data can be consumed by calling {@link #getBufferedData}. The oldest
 * unconsumed data is always returned on each method call. If read is successful
 * data is removed from the buffer. If not, it will remain there for the next
 * consumption.
 */
@ThreadSafe
public class RotatingFileBuffer implements Buffer, Closeable {

   /**
    * 5 * 1024 * 1024 = 5,242,880 bytes per file.
    */
   private static final long DEFAULT_CACHE_FILE_SIZE_BYTES = 5 * 1024 * 1024; // 5MB
   private static final int DEFAULT_NUMBER_OF_CACHE_FILES = 5;
   static final String DEFAULT_CACHE_FILE_NAME_PREFIX = "cachefile";
   static final String DEFAULT_BUFFER_IDENTIFIER = "aggregation";

   private static final Logger log = LoggerFactory.getLogger(RotatingFileBuffer.class);

   private final long cacheFileSizeBytes;

   private final int maxNumberOfCacheFiles;

   private final String cacheFileNamePrefix;

   /**
    * Index 0 is always the oldest data. Names are prefix_identifier_i, e.g.
    * cachefile_aggregation_0 with the defaults.
    */
   private final File[] cacheFiles;

   /**
    * Holds the transformed copy of file 0. It survives a failed read, so a retry reuses it instead
    * of transforming again.
    */
   private final File tempFile;

   /**
    * The output stream for writing the data in the latest non-full file
    */
   private OutputStream currentFileOutputStream;

   /**
    * The input stream for reading the oldest file from which data can be consumed
    */
   private InputStream lastFileInputStream;

   /**
    * True while a stream over file 0 is handed out. It blocks a second read and makes rotateFiles
    * leave file 0 in place.
    */
   private boolean isCurrentlyReading = false;

   /**
    * Current file size based on all bytes written in the file so far
    */
   private long currentFileSize;

   /**
    * The index of the file where data is currently written
    */
   private int currentCacheFileIndex;

   /**
    * When null, file 0 is read raw and no temp file is used.
    */
   private final FileTransformer fileTransformer;

   interface FileTransformer {

      void transformFile(File sourceFile, File outputFile) throws IOException;
   }

   /**
    * Gzips the whole source into the output file, replacing any earlier content of that file.
    */
   static FileTransformer GZIP_TRANSFORMER = (sourceFile, outputFile) -> {
      try (InputStream in = new FileInputStream(sourceFile)) {
         try (OutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(in, out);
         }
      }
   };

   /**
    * Creates new buffer with the default size of a chunk and number of cache
    * files.
    * 5 Files with 5MB size will be set up.
    *
    * @param cacheFolder The folder where cache files will be created.
    * Must have write access.
    */
   public RotatingFileBuffer(File cacheFolder) {
      this(cacheFolder, DEFAULT_CACHE_FILE_SIZE_BYTES, DEFAULT_NUMBER_OF_CACHE_FILES);
   }

   /**
    * Creates new buffer with specified size of a chunk and number of cache
    * files.
    *
    * @param cacheFolder The folder where cache files will be created. Must
    * have write access.
    * @param cacheFileSizeBytes Size in bytes of each sub cache file.
    * @param numberOfCacheFiles Number of sub cache files to use. The buffer
    * will maintain that a total number of cache files and once this number
    * is reached the oldest one will be removed.
    */
   public RotatingFileBuffer(File cacheFolder, long cacheFileSizeBytes, int numberOfCacheFiles) {
      this(cacheFolder, DEFAULT_BUFFER_IDENTIFIER, cacheFileSizeBytes, numberOfCacheFiles,
           DEFAULT_CACHE_FILE_NAME_PREFIX, GZIP_TRANSFORMER);
   }

   /**
    * The mkdirs result is ignored; a folder that cannot be created shows up later as a failure to
    * open a file.
    */
   RotatingFileBuffer(File cacheFolder, String bufferIdentifier,
                      long cacheFileSizeBytes, int numberOfCacheFiles,
                      String cacheFileNamePrefix, FileTransformer fileTransformer) {
      this.cacheFileSizeBytes = cacheFileSizeBytes;
      this.maxNumberOfCacheFiles = numberOfCacheFiles;
      this.cacheFileNamePrefix = cacheFileNamePrefix;
      this.fileTransformer = fileTransformer;
      cacheFolder.mkdirs();
      cacheFiles = new File[numberOfCacheFiles];
      for (int i = 0; i < numberOfCacheFiles; i++) {
         cacheFiles[i] = new File(cacheFolder,
                                  this.cacheFileNamePrefix + '_' + bufferIdentifier + '_' + i);
      }
      tempFile = new File(cacheFolder, bufferIdentifier + "_tmp");
      currentFileSize = 0;
      // Must run after cacheFiles is filled, because it probes those paths.
      initialize();
   }

   @Override
   public synchronized void writeData(byte[] b, int off, int len)
         throws IOException {
      log.trace("Writing a data chunk with size {} ...", len);
      // Opened lazily in append mode, so data left from an earlier run is kept. A split or
      // rotation closes the stream, and the next write reopens it here.
      if (currentFileOutputStream == null) {
         try {
            currentFileOutputStream = new FileOutputStream(cacheFiles[currentCacheFileIndex], true);
         } catch (FileNotFoundException e) {
            log.error("While writing data to the buffer, FileOutputStream couldn't be open. As a "
                            + "result the buffer can't continue working normally and will exit. "
                            + "The data chunk will be lost, however the existing buffer data will "
                            + "be used next time the buffer is created. Check the exception for "
                            + "the root cause, probably there is a problem with creating the file "
                            + "such as insufficient disk space, write access violation, etc.", e);
            throw new RuntimeException("Can't open cache file for writing.", e);
         }
      }
      currentFileOutputStream.write(b, off, len);
      currentFileOutputStream.flush();
      currentFileSize += len;
      // The limit is checked after the write, so a file can overshoot it. For example, with a
      // 100-byte limit and 90 bytes written, a 30-byte chunk leaves 120 bytes, then splits.
      if (currentFileSize >= cacheFileSizeBytes) {
         log.debug("The size limit of the file {} has been exceeded, new file will be created.",
                   cacheFiles[currentCacheFileIndex]);
         splitCurrentFile();
      }
   }

   @Override
   public synchronized boolean isReadyToConsume() {
      // True only when at least one completed file sits ahead of the one being written.
      // getBufferedData can still force a lone file 0 out.
      return currentCacheFileIndex > 0;
   }

   @Override
   public synchronized BufferedData getBufferedData() {
      log.debug("Getting data for reading...");
      // Only one outstanding read is allowed; the caller gets null until releaseData is called.
      if (isCurrentlyReading) {
         log.error("A repeated attempt was made to obtain data for reading from the buffer but data "
                         + "has not been released from its first attempt. Returning null. Data must "
                         + "be released after reading is finished");
         return null;
      }
      // A lone file 0 is split first so writes move to file 1 and file 0 stops growing while it is
      // read. For example, a 3 KB file 0 leads to index 1, and file 0 is returned.
      if (currentCacheFileIndex == 0) {
         if (!cacheFiles[0].exists()) {
            log.info("No data has been written yet, returning null.");
            return null;
         }
         log.debug("There's only one cache file. A new file will be created so that the first "
                         + "one is consumed.");
         splitCurrentFile();
      }
      try {
         long dataLength;
         if (fileTransformer != null) {
            // A temp file left by an earlier failed read is reused as it is.
            if (!tempFile.exists()) {
               log.debug("Applying data transformation to the file...");
               fileTransformer.transformFile(cacheFiles[0], tempFile);
               log.debug("File successfully tranformed.");
            }
            lastFileInputStream = new FileInputStream(tempFile);
            // The reported length is that of the transformed bytes, i.e. the compressed size when
            // GZIP_TRANSFORMER is used.
            dataLength = tempFile.length();
         } else {
            lastFileInputStream = new FileInputStream(cacheFiles[0]);
            dataLength = cacheFiles[0].length();
         }
         isCurrentlyReading = true;
         log.debug("File input stream has been open, it will be returned.");
         // The caller must call releaseData once it has finished. On the IOException path, null is
         // returned and isCurrentlyReading stays false.
         return new BufferedData(lastFileInputStream, dataLength);
      } catch (IOException e) {
         log.error("While preparing data to consume there was an IO exception. Returning null. "
                         + "See the root cause exception, probably couldn't tranform the "
                         + "file or open it for reading.", e);
         deleteTempFile();
         return null;
      }
   }

   @Override
   public synchronized void releaseData(boolean isSuccessfullyRead) {
      log.debug("Releasing data, reading was successful: {}", isSuccessfullyRead);
      // The stream is closed in both cases; on failure, file 0 and the temp file stay for the next
      // attempt.
      isCurrentlyReading = false;
      closeLastFileInputStream();
      if (isSuccessfullyRead) {
         log.debug("Reading was successful, so the top file will be removed.");
         // isCurrentlyReading is already false here, so the rotation starts at index 0 and drops
         // the file just read, with its temp file.
         rotateFiles();
      }
   }

   /**
    * In the last slot, a rotation first frees one. The index then advances only if the current
    * file exists, so a split with nothing written leaves it unchanged. For example, with 5 files
    * and index 4 full: files 1–4 move to 0–3, the index becomes 3, file 3 exists, so the index
    * returns to 4 and writing starts on a fresh file.
    */
   private synchronized void splitCurrentFile() {
      if (currentCacheFileIndex == maxNumberOfCacheFiles - 1) {
         log.debug("MAX number of cache files {} has been reached, the oldest one will be removed",
                   maxNumberOfCacheFiles);
         rotateFiles();
      }
      if (cacheFiles[currentCacheFileIndex].exists()) {
         closeCurrentFileOutputStream();
         currentCacheFileIndex++;
         currentFileSize = 0;
      }
   }

   private synchronized void rotateFiles() {
      log.debug("Removing oldest cache file, current cache file index: {}, current cache file "
                      + "exists: {}", currentCacheFileIndex,
                cacheFiles[currentCacheFileIndex].exists());
      // While a reader holds file 0, the shift starts at 1, so the file being read is not replaced
      // and file 1 is overwritten instead.
      int fromIndex = isCurrentlyReading ? 1 : 0;
      log.debug("The file to be removed has index {}", fromIndex);
      // The writer is closed because the file it appends to is about to be renamed.
      closeCurrentFileOutputStream();
      // Each file i+1 is moved onto i; if i+1 is missing but i exists, i is deleted. For example,
      // at index 2 and not reading: 1→0 and 2→1, then the index becomes 1.
      for (int i = fromIndex; i < currentCacheFileIndex; i++) {
         if (cacheFiles[i + 1].exists()) {
            Path from = cacheFiles[i + 1].toPath();
            Path to = cacheFiles[i].toPath();
            log.debug("Renaming file {} to {}...", from, to);
            try {
               Files.move(from, to, StandardCopyOption.REPLACE_EXISTING,
                          StandardCopyOption.ATOMIC_MOVE);
               log.debug("Rename successful.");
            } catch (IOException e) {
               log.error("While rotating cache files, couldn't rename file " + from + " to " + to
                               + ". The buffer can't continue working correctly and will exit. On "
                               + "next start it will continue where it left. Check the root cause "
                               + "exception, there may be insufficient disk space ot write access "
                               + "violation.", e);
               throw new RuntimeException("Can't rotate cache files.", e);
            }
         } else if (cacheFiles[i].exists()) {
            log.debug("Deleting cache file {}", cacheFiles[i]);
            try {
               Files.delete(cacheFiles[i].toPath());
            } catch (IOException e) {
               throw new RuntimeException("Can't delete file", e);
            }
         }
      }
      // The temp file holds the transformed copy of the old file 0, which is now gone.
      if (fromIndex == 0) {
         deleteTempFile();
      }
      // Decremented unconditionally, even if no file was moved or deleted.
      currentCacheFileIndex--;
   }

   private synchronized void closeCurrentFileOutputStream() {
      // Close errors are ignored and a null stream is accepted, so this is harmless to call twice.
      IOUtils.closeQuietly(currentFileOutputStream, null);
      currentFileOutputStream = null;
   }

   private synchronized void closeLastFileInputStream() {
      IOUtils.closeQuietly(lastFileInputStream, null);
      lastFileInputStream = null;
   }

   private synchronized void deleteTempFile() {
      if (fileTransformer != null) {
         if (tempFile.exists()) {
            try {
               log.debug("Deleting temp file {}", tempFile);
               Files.delete(tempFile.toPath());
            } catch (IOException e) {
               log.warn("While deleting temp file that is used for transformation, there was IO "
                              + "error. The file will remain on the filesystem, however a new "
                              + "attempt to delete it will be performed next time files are "
                              + "rotated.", e);
            }
         }
      }
   }

   /**
    * The index becomes the number of existing files minus one, and the size becomes the length of
    * the last existing file. For example, with files 0 and 1 present and file 1 at 4 MB, the index
    * is 1 and the size is 4 MB.
    */
   private void initialize() {
      log.debug("Initializing the buffer and checking for exisitng files...");
      currentFileSize = 0;
      currentCacheFileIndex = -1;
      for (File cacheFile : cacheFiles) {
         if (cacheFile.exists()) {
            currentCacheFileIndex++;
            currentFileSize = cacheFile.length();
            log.debug("Found existing cache file {}, size {}, current file index {}",
                      cacheFile, currentFileSize, currentCacheFileIndex);
         }
      }
      if (currentCacheFileIndex == -1) {
         currentCacheFileIndex = 0;
         log.debug("No existing cache files found");
      }
      // A full last file moves writing to the next slot only if one is free; in the last slot, the
      // next writeData triggers the split instead.
      if (currentCacheFileIndex < maxNumberOfCacheFiles - 1
            && currentFileSize >= cacheFileSizeBytes) {
         log.debug("The latest existing cache file found is already full. The next write operation "
                         + "will create a new file and will write in it.");
         currentCacheFileIndex++;
         currentFileSize = 0;
      }
   }

   @Override
   public void close() throws IOException {
      closeCurrentFileOutputStream();
      closeLastFileInputStream();
      deleteTempFile();
   }

}
