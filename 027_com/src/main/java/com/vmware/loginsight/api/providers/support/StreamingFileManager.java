/*
 * Schedules support-bundle downloads on a shared two-thread pool and tracks them by bundle file
 * name, so duplicate or excess requests get a 503 with Retry-After. Each task is a monitor. The
 * single-node monitor hands the local process output straight to the client and waits for the
 * process to end. The multi-node monitor decodes the local gzipped tar stream and then each remote
 * node's, strips each archive's end marker, and re-encodes every entry into one gzipped tar that
 * is piped to the client. Tasks leave the map when the pool finishes them or when stopStream
 * cancels them.
 */
package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.cluster.ConfigClusterMembershipReader;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.ArchiveUtils;
import org.apache.commons.compress.utils.CountingOutputStream;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.http.fileupload.IOUtils;

public class StreamingFileManager {

    private static final Logger logger = CustomLogger.getLogger(StreamingFileManager.class);

    public final static int RETRY_AFTER_SEC = 30;
    public final static int MAX_ALLOWED_STREAMS = 10;
    /**
     * Bounds the wait for the local bundle process and, as 900 seconds, the session lifetime used
     * for node-to-node requests.
     */
    public final static long STREAMING_TIMEOUT_LOCAL = TimeUnit.MINUTES.toMillis(15);
    public static final String APPLIANCE_VM_SUPPORT_BUNDLES = "appliance/vm-support-bundles";

    private static StreamingFileManager _instance = null;

    public static synchronized StreamingFileManager getInstance() {
        if (_instance == null) {
            _instance = new StreamingFileManager();
        }
        return _instance;
    }

    private final ThreadPoolExecutor executor;
    /**
     * Maps bundle file name to the Future returned by submit. Access is guarded by locking the map
     * itself, because pool threads also remove entries in afterExecute.
     */
    private final Map<String, Future<?>> taskMap = new HashMap<>();

    protected StreamingFileManager() {
        // Two workers and a ten-slot queue; startStream separately caps tracked streams at ten.
        executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(MAX_ALLOWED_STREAMS)) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                try {
                    super.afterExecute(r, t);
                } catch (Throwable e) {
                    String key = null;
                    synchronized (taskMap) {
                        for (String entry : taskMap.keySet()) {
                            if (r == taskMap.get(entry)) {
                                key = entry;
                                break;
                            }
                        }
                        taskMap.remove(key);
                    }
                    throw e;
                }
                String key = null;
                synchronized (taskMap) {
                    for (String entry : taskMap.keySet()) {
                        if (r == taskMap.get(entry)) {
                            key = entry;
                            break;
                        }
                    }
                    taskMap.remove(key);
                }
            }
        };
    }

    /**
     * Rejection covers both a full map and a name already in progress; the context then completes
     * with 503 and a 30-second Retry-After. The monitor is built before submit, so a multi-node
     * constructor failure reaches the caller and nothing is scheduled.
     */
    public synchronized void startStream(StreamingFileContext context) throws ApiProvidersException {
        String fileName = context.getStreamingFileName();
        synchronized (taskMap) {
            if (taskMap.size() >= MAX_ALLOWED_STREAMS || taskMap.containsKey(fileName)) {
                logger.info(String.format("Rejected bundle streaming..%s", fileName));
                context.unavailable(RETRY_AFTER_SEC);
            } else {
                logger.info(String.format("Scheduling bundle streaming..%s (queued %d)", fileName, taskMap.size()));
                StreamingMonitor monitor = getStreamMonitor(context);
                taskMap.put(fileName, executor.submit(monitor));
            }
        }
    }

    private StreamingMonitor getStreamMonitor(StreamingFileContext context) throws ApiProvidersException {
        return context.isSingleTarget() ? new StreamingMonitor(context) : new MultiStreamingMonitor(context);
    }

    /**
     * Removes the task and cancels it with interruption; purge drops it from the queue if it had
     * not started. Returns false for unknown names, including streams that already finished.
     */
    public boolean stopStream(String bundleName) {
        boolean found;
        synchronized (taskMap) {
            if ((found = taskMap.containsKey(bundleName))) {
                Future<?> future = taskMap.remove(bundleName);
                future.cancel(true);
                executor.purge();
            }
        }
        return found;
    }

    //this monitor streams bundle created on this node
    private class StreamingMonitor implements Runnable {

        protected final StreamingFileContext context;

        public StreamingMonitor(StreamingFileContext streamContext) {
            this.context = streamContext;
        }

        @Override
        public void run() {
            String fileName = context.getStreamingFileName();
            try {
                SupportBundleProvider.getInstance().startVMSupport(context);
                logger.info(String.format("Bundle processing is started..%s", fileName));
                context.success();
            } catch (ApiProvidersException ex) {
                context.failure(ex.getErrorBody().getErrorMessage());
                return;
            }

            ProcessExecutor pe = context.getProcessExecutor();
            long timeout = STREAMING_TIMEOUT_LOCAL;

            // Whether the process ends, times out after 15 minutes, or the thread is interrupted
            // by stopStream, shutDown still runs. It stops a still-running process and closes the
            // pipes, which ends the download.
            try {
                if (!pe.process().waitFor(timeout, TimeUnit.MILLISECONDS)) {
                    logger.info(String.format("Bundle process is timed out %s", fileName));
                } else {
                    logger.info(String.format("Bundle is successfully downloaded: %s", fileName));
                }
            } catch (InterruptedException e) {
                logger.info(String.format("Bundle streaming was interrupted: %s", fileName));
            } finally {
                context.shutDown();
            }
        }
    }

    //this monitor streams an aggregated bundle created locally and remotely from all other nodes
    private class MultiStreamingMonitor extends StreamingMonitor {

        /**
         * Host and token of every cluster node except this one; empty on a single-node cluster.
         */
        private final List<Pair<String, String>> nodesIPTokens;
        private final String currentNodeToken;
        /**
         * Volatile because readers check it between tar records; it is set once the run ends.
         */
        private volatile boolean stopReading = false;
        /**
         * Read end handed to the client; everything written to tarOutput is gzipped into mainPipe
         * and arrives here.
         */
        private final PipedInputStream mainSink;
        private PipedOutputStream mainPipe;
        /**
         * Counts the uncompressed bytes fed to the gzip encoder; addMulti10KbPadding uses this
         * count to size the final padding.
         */
        private CountingOutputStream tarOutput;
        /**
         * Keeps a write failure raised inside a remote download callback so requestRemoteBundles
         * can rethrow it after the call returns.
         */
        private Exception exception;

        public MultiStreamingMonitor(StreamingFileContext streamContext) throws ApiProvidersException {
            super(streamContext);

            currentNodeToken = getCurrentNodeToken();
            nodesIPTokens = getRequestedNodes(null, CollectionUtils.list(currentNodeToken));
            mainSink = new PipedInputStream();
            try {
                mainPipe = new PipedOutputStream(mainSink);
                tarOutput = new CountingOutputStream(new GzipCompressorOutputStream(mainPipe));
            } catch (IOException ex) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Cannot initiate streams");
            }
        }

        @Override
        public void run() {
            // With no other nodes this behaves as the single-node monitor, and mainSink is never
            // used.
            if (nodesIPTokens.isEmpty()) {
                IOUtils.closeQuietly(tarOutput);
                super.run();
                return;
            }
            String fileName = context.getStreamingFileName();

            try {
                try {
                    // The local process starts first, then the client gets mainSink. The local tar
                    // is copied before the remote ones, and each remote node's entries are
                    // appended in list order. The final padding closes the concatenated stream as
                    // one tar.
                    SupportBundleProvider.getInstance().startVMSupport(context);
                    context.success(mainSink);
                    writeToOutputStream(currentNodeToken, context.getSinkInput());
                    for (Pair<String, String> nodeToken : nodesIPTokens) {
                        requestRemoteBundles(nodeToken);
                    }
                    (new SmartTarReader(tarOutput)).addMulti10KbPadding();
                } catch (ApiProvidersException ex) {
                    context.failure(ex.getErrorBody().getErrorMessage());
                    return;
                } catch (Exception ex) {
                    context.failure("Input/Output Error");
                    logger.error("Multiple bundles streaming was interrupted: {}", fileName, ex);
                    return;
                } finally {
                    // Closing the encoder writes the gzip trailer and closes the pipe, which gives
                    // the client end of stream; it also runs on every failure path.
                    IOUtils.closeQuietly(tarOutput);
                }

                logger.info(String.format("Multiple bundles are successfully downloaded: %s", fileName));

            } finally {
                stopReading = true;
                context.shutDown();
            }
        }

        protected void requestRemoteBundles(Pair<String, String> nodeIPToken) throws Exception {

            ApiServerConfig config = APIConfigManager.getInstance().getApiConfig();

            // A missing local token rejects the whole run before any remote request is sent.
            if (currentNodeToken == null) {
                throw new RuntimeException("Configuration is unknown, bundle processing rejected");
            }

            try {
                StreamBundleRequest bundleRequest = new StreamBundleRequest();
                bundleRequest.setTarget(StreamBundleRequest.Target.SINGLE);
                String manifests = context.getManifests();
                // The space-joined manifest string is split back into a list so each remote node
                // runs the same manifests; an empty string sends none.
                if (!StringUtils.empty(manifests)) {
                    bundleRequest.setManifests(CollectionUtils.toList(manifests.split(" ")));
                }


                ApiClient client = new ApiClient(config, new Session(context.getUser(),
                        TimeUnit.MILLISECONDS.toSeconds(STREAMING_TIMEOUT_LOCAL)));
                // Each node is called over HTTPS on this server's configured secure port, at its
                // single-target bundle endpoint, as the same user.
                URL url = new URL("https", nodeIPToken.getFirst(), config.getServerSecurePort(), "/api/v2/" + APPLIANCE_VM_SUPPORT_BUNDLES);

                // The pair passed to the callback carries the downloaded stream as its second
                // element. Copy errors are stored in exception rather than thrown out of the
                // lambda.
                client.gzipStreamToFile("POST", url, bundleRequest, true, null, fileStream -> {
                    try {
                        writeToOutputStream(nodeIPToken.getSecond(), fileStream.getSecond());
                    } catch (Exception ex) {
                        exception = ex;
                    }
                    return null;
                });

            } catch (Exception ex) {
                // unable to read node-to-node output
                logger.error("Unable to request bundle from node: {}", nodeIPToken.getSecond());
            }
            // Request errors are only logged, so an unreachable node is left out of the bundle. A
            // failure while writing into the shared archive aborts the whole run instead, since
            // the output may already be partly written.
            if (exception != null) {
                // this type of exception is critical
                throw new Exception("Failed to write output: " + nodeIPToken.getSecond(), exception);
            }
        }

        /**
         * Reads this host's daemon token from the distributed configuration; missing or unreadable
         * configuration becomes an internal-error exception.
         */
        private String getCurrentNodeToken() throws ApiProvidersException {
            String token;
            try {
                DistributedConfig distribCfg = APIConfigManager.getInstance().getConfiguration(DistributedConfig.class);
                DaemonInfo di = distribCfg.getDaemonForCurrentHost();
                token = di.getToken();
            } catch(MissingConfigurationException | DistributedConfigException e) {
                logger.error("Unable to read distributed config", e);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Requested node is corrupted");
            }
            return token;
        }

        /**
         * Reloads cluster membership and returns (host, token) pairs. A null or empty include
         * admits every node, and tokens in exclude are skipped. Any failure, a reload error
         * included, becomes an internal-error exception.
         */
        private List<Pair<String, String>> getRequestedNodes(List<String> include, List<String> exclude)
                throws ApiProvidersException {

            List<Pair<String, String>> nodeList = new ArrayList<>();

            try{
                ConfigClusterMembershipReader membershipReader = new ConfigClusterMembershipReader();
                membershipReader.reloadConfig();

                List<StrataNodeInfo> nodes = membershipReader.getClusterNodes();
                for(StrataNodeInfo ni : nodes) {
                    String host = ni.getHost();
                    String token = ni.getToken();
                    logger.info("Node info: {} {}", host, token);

                    if ((include != null && !include.isEmpty()) && !include.contains(token)) {
                        continue;
                    }
                    if ((exclude != null && !exclude.isEmpty()) && exclude.contains(token)) {
                        continue;
                    }
                    nodeList.add(new Pair<>(host, token));
                    logger.info("Node was added");
                }
            } catch(  Exception e ) {
                logger.error("Cannot obtain cluster nodes", e);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Unable to get cluster members info");
            }

            return nodeList;
        }

        /**
         * Copies one node's tar stream into the shared archive, one batch of up to a buffer's
         * worth per readStream call. It stops at end of stream or once stopReading is set; the
         * logged byte count is for this node only.
         */
        private void writeToOutputStream(String token, InputStream stream) throws Exception {
            SmartTarReader reader = null;
            try {
                reader = new SmartTarReader(token, stream, tarOutput);
                while (!stopReading && reader.readStream()) {
                }
            } finally {
                if (reader != null) {
                    logger.info(String.format("%d bytes read from: %s", reader.getTotalBytesWritten(), token));
                }
                IOUtils.closeQuietly(stream);
                // downloaded temporary files are removed once they have been streamed
                if (stream instanceof FileInputStream) {
                    // The file path is read from the stream's private path field by reflection, as
                    // only the stream is available here.
                    Field pathField = FileInputStream.class.getDeclaredField("path");
                    pathField.setAccessible(true);
                    String path = (String) pathField.get(stream);
                    new File(path).delete();
                }
            }
        }

        /**
         * Re-packs tar records from a gzipped input into the shared output. It parses each
         * 512-byte header and reads file data rounded up to whole records, staging everything in a
         * 1 MiB buffer. Trailing all-zero records are dropped before each flush, so every source's
         * end-of-archive marker disappears from the merged stream.
         */
        private class SmartTarReader {

            private final int GZIP_CHUNK = 64 * 1024;
            private final int TAR_RECORD_SIZE = org.apache.commons.compress.archivers.tar.TarConstants.DEFAULT_RCDSIZE;
            private final int MAX_FILE_SIZE_IN_BUNDLE = 1024 * 1024;
            /**
             * Final padding aligns the output to 10240-byte blocks of 20 records.
             */
            private final int BLOCK_SIZE = 20 * TAR_RECORD_SIZE;

            private final String token;
            private final InputStream tarDecoder;
            private final OutputStream tarOutput;
            private final byte[] bigBuffer = new byte[MAX_FILE_SIZE_IN_BUNDLE];
            private int bundleBytesWritten = 0;
            /**
             * Bytes staged in bigBuffer but not yet written; the next record is read in at this
             * offset.
             */
            private int fileBytesRead = 0;
            private boolean logOnce = true;
            private String fileName = null;
            /**
             * Length of the current file entry including its padding up to a whole record.
             */
            private int sizeToRead;
            /**
             * Padding bytes at the end of the current entry; 0 when its size is already a multiple
             * of 512.
             */
            private int zeroPadding;
            /**
             * Offset in bigBuffer just past the last staged file data; 0 when none is staged.
             */
            private int dataEnd = 0;

            /**
             * Padding-only reader with no input, used once at the end to write the archive
             * trailer.
             */
            public SmartTarReader(OutputStream gzipOutputStream) {
                token = null;
                tarDecoder = null;
                tarOutput = gzipOutputStream;
            }

            public SmartTarReader(String uniqueToken, InputStream gzipInputStream, OutputStream gzipOutputStream) throws IOException {
                this.token = uniqueToken;
                logger.info(String.format("Start reading support bundle tar: %s", this.token));
                this.tarDecoder = new GzipCompressorInputStream(new BufferedInputStream(gzipInputStream, GZIP_CHUNK));
                this.tarOutput = gzipOutputStream;
            }

            /**
             * Reads header-and-data pairs until the buffer holds 1 MiB or stopReading is set, then
             * trims and flushes. Returns true to be called again, and false at end of input or on
             * a read error, which is logged rather than thrown. Non-file headers, including the
             * zero records ending an archive, stay in the buffer until trimming.
             */
            public boolean readStream() throws IOException {
                try {
                    while (true) {
                        if (checkHeader()) {
                            readFile();
                        }
                        if (MultiStreamingMonitor.this.stopReading || fileBytesRead >= bigBuffer.length) {
                            break;
                        }
                    }
                } catch (EOFException eof) {
                    logger.info("Stopped reading tar bundle..");
                    return false;
                } catch (IOException ioe) {
                    logger.error("Error reading tar bundle..", ioe);
                    return false;
                } finally {
                    // Runs on every exit, so data staged before end of stream is still written,
                    // minus its trailing zero records.
                    this.trucateTrailingZeroes();
                    this.flush();
                }

                return true;
            }

            public int getTotalBytesWritten() {
                return this.bundleBytesWritten;
            }

            /**
             * Writes two zero records as the end-of-archive marker, then zero records up to the
             * next 10240-byte boundary. The boundary is computed from the byte count taken after
             * the marker: with 25 records written before it, 27 % 20 = 7, so 13 more zero records
             * follow.
             */
            public void addMulti10KbPadding() throws IOException {

                if (fileBytesRead > 0) {
                    flush();
                }

                int NO_OF_EOF_RECORDS = 2;
                writeZeroRecords(NO_OF_EOF_RECORDS);

                long totalBundleBytesWritten = ((CountingOutputStream) this.tarOutput).getBytesWritten();

                //now we need to pad io blocks with zeros
                //determine what amount of padding blocks is needed for current bundle length
                int recordsWritten = (int) (totalBundleBytesWritten / TAR_RECORD_SIZE);
                int recordsPerBlock = BLOCK_SIZE / TAR_RECORD_SIZE;
                int lastBlockRecords = recordsWritten % recordsPerBlock;
                if (lastBlockRecords > 0) {
                    int missingRecords = recordsPerBlock - lastBlockRecords;
                    writeZeroRecords(missingRecords);
                }
                logger.info(String.format("Finished the stream. Padding with %d records", (NO_OF_EOF_RECORDS + recordsPerBlock - lastBlockRecords)));
            }

            private void writeZeroRecords(int n) throws IOException {
                this.fileBytesRead = n * TAR_RECORD_SIZE;
                Arrays.fill(bigBuffer, 0, fileBytesRead, (byte)0);
                flush();
            }

            /**
             * Drops whole trailing all-zero records after the last staged file data but always
             * keeps the first record. For
             * example, 1536 staged bytes ending in two zero records shrink to 512. This lets the
             * next source's entries follow the previous one directly.
             */
            private void trucateTrailingZeroes() throws IOException {
                //strip redundant zeroes from tar stream
                int zeroBlocks = 0;
                while (this.fileBytesRead > Math.max(TAR_RECORD_SIZE, this.dataEnd) && checkZeros(this.bigBuffer, fileBytesRead - TAR_RECORD_SIZE, TAR_RECORD_SIZE)) {
                    zeroBlocks++;
                    this.fileBytesRead -= TAR_RECORD_SIZE;
                }
                if (zeroBlocks >= 2) {
                    logger.info(String.format("Suppressing trailing zeros..%d blocks", zeroBlocks));
                }
            }

            /**
             * The only place staged bytes reach the output; bundleBytesWritten grows by the amount
             * written.
             */
            private void flush() throws IOException {
                if (this.fileBytesRead > 0) {
                    this.tarOutput.write(this.bigBuffer, 0, this.fileBytesRead);
                    this.bundleBytesWritten += this.fileBytesRead;
                    this.fileBytesRead = 0;
                    this.dataEnd = 0;
                }
            }

            /**
             * Reads exactly size bytes at the staging offset, blocking until they arrive. A stream
             * that ends early raises EOFException, which readStream treats as the end of input.
             */
            private void readRecord(final int size) throws IOException {
                assert size % TAR_RECORD_SIZE == 0;
                IOUtils.readFully(this.tarDecoder, this.bigBuffer, this.fileBytesRead, size);
                this.fileBytesRead += size;
            }

            /**
             * An entry that fits after what is already staged is read in one go. Otherwise the
             * buffer is flushed before each chunk of up to 1 MiB: a 2.5 MiB entry is read as 1
             * MiB, 1 MiB and 0.5 MiB, with a flush before each.
             */
            private void readFile() throws IOException {
                //entries bigger than the buffer are passed through in buffer-sized chunks
                if (this.fileBytesRead + this.sizeToRead <= bigBuffer.length) {
                    readRecord(this.sizeToRead);
                } else {
                    for (int read = this.sizeToRead; read > 0; read -= bigBuffer.length) {
                        this.flush();
                        readRecord(Math.min(read, bigBuffer.length));
                    }
                }
                this.dataEnd = this.fileBytesRead;
                //if zeroPadding==0 this check is always true
                if (!checkZeros(this.bigBuffer, fileBytesRead - zeroPadding, zeroPadding)) {
                    logger.warn(String.format("File entry padding broken (%d bytes) %s", zeroPadding, fileName));
                }
            }

            /**
             * Reads one record and tries to parse it as a tar header. Only a regular file entry
             * returns true, setting sizeToRead and zeroPadding; any other entry or an unparsable
             * record resets them and stays staged as is. For example, a 1000-byte file gives 1000
             * % 512 = 488, so padding is 24 and 1024 bytes are read next.
             */
            private boolean checkHeader() throws IOException {
                readRecord(TAR_RECORD_SIZE);

                byte[] headerBuff = Arrays.copyOfRange(this.bigBuffer, this.fileBytesRead - TAR_RECORD_SIZE, this.fileBytesRead - 1);
                try {
                    TarArchiveEntry tarEntry = new TarArchiveEntry(headerBuff);

                    // The tar format is logged only for the first header of each source.
                    if (logOnce) {
                        int tarType = evaluateTarType(headerBuff);
                        logger.info(tarType == org.apache.commons.compress.archivers.tar.TarConstants.FORMAT_OLDGNU ? "Old GNU format tar" : (tarType == org.apache.commons.compress.archivers.tar.TarConstants.FORMAT_POSIX ? "Posix format tar" : "Unknown format tar"));
                        logOnce = false;
                    }


                    fileName = tarEntry.getName();
                    if (tarEntry.isFile()) {
                        sizeToRead = (int) tarEntry.getSize();

                        //file data is zero-padded up to a full tar record
                        zeroPadding = sizeToRead % TAR_RECORD_SIZE;

                        if (sizeToRead > bigBuffer.length) {
                            logger.warn(String.format("Big file entry in tar bundle %s (%d bytes)", fileName, sizeToRead));
                        }
                        if (zeroPadding > 0) {
                            zeroPadding = TAR_RECORD_SIZE - zeroPadding;
                            sizeToRead += zeroPadding;
                        }
                        return true;
                    }

                } catch (IllegalArgumentException e) {
                    //do nothing
                }

                fileName = null;
                sizeToRead = 0;
                zeroPadding = 0;
                return false;
            }

            /**
             * Compares the header's magic field with the GNU and POSIX magic values; returns 0
             * when neither matches.
             */
            private int evaluateTarType(byte[] header) {
                if (ArchiveUtils.matchAsciiBuffer(org.apache.commons.compress.archivers.tar.TarConstants.MAGIC_GNU, header,
                        org.apache.commons.compress.archivers.tar.TarConstants.MAGIC_OFFSET, org.apache.commons.compress.archivers.tar.TarConstants.MAGICLEN)) {
                    return org.apache.commons.compress.archivers.tar.TarConstants.FORMAT_OLDGNU;
                }
                if (ArchiveUtils.matchAsciiBuffer(org.apache.commons.compress.archivers.tar.TarConstants.MAGIC_POSIX, header,
                        org.apache.commons.compress.archivers.tar.TarConstants.MAGIC_OFFSET, org.apache.commons.compress.archivers.tar.TarConstants.MAGICLEN)) {
                    return org.apache.commons.compress.archivers.tar.TarConstants.FORMAT_POSIX;
                }
                return 0;
            }

            private boolean checkZeros(byte[] buffer, int offset, int len) {
                int end = offset + len;
                for (int i = offset; i < end; i++) {
                    if (buffer[i] != 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }


}
