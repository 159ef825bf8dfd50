/*
 * Holds the per-request state for streaming a support bundle as a gzipped tar download. It carries
 * the future that becomes the HTTP response, and a pipe: the bundle process writes into one end
 * and the client reads the other end as the response body. It also keeps a buffer for standard
 * error and the bundle name and manifest list worked out at construction. A caller builds it,
 * binds a process executor, then completes the response through success, unavailable, failure or
 * shutDown; CompletableFuture keeps only the first completion.
 */
package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.config.WatermarkConfig;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public class StreamingFileContext {

    private final CompletableFuture<Result> resultFuture;
    /**
     * Read end of the pipe. It stays unconnected until bindTo links it to pipedStdOutput, and
     * success() hands it to the client as the body.
     */
    private final PipedInputStream pipedPlaySink = new PipedInputStream();
    private final PipedOutputStream pipedStdOutput = new PipedOutputStream();
    private final ByteArrayOutputStream byteArrayStdErrorOutput = new ByteArrayOutputStream();
    private final long timestamp;
    private final String streamingFileName;
    private final String manifests;
    private final StreamBundleRequest.Target target;
    private final RBACUser user;

    private ProcessExecutor processExecutor;

    public StreamingFileContext(CompletableFuture<Result> resultFuture, StreamBundleRequest bundleRequest, RBACUser rbacUser) throws ApiProvidersException {
        this.resultFuture = resultFuture;

        WatermarkConfig config = ApiProvidersHelper.loadConfig(WatermarkConfig.class);

        timestamp = System.currentTimeMillis();
        // The name is the prefix, an optional log token plus underscore, then the creation time to
        // the second. Two requests in the same second with the same token therefore get the same
        // name, which StreamingFileManager rejects as a duplicate.
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        String bundleName = "logs-support-";
        if (!config.getLogToken().isEmpty()) {
            bundleName += config.getLogToken() + "_";
        }

        streamingFileName = bundleName + dfm.format(new Date(timestamp));

        // Manifests are joined with single spaces: [a, b] builds " a b" and substring(1) drops the
        // leading space to give "a b". A null or empty list gives an empty string.
        String tmpManifests = "";
        List<String> manifests = bundleRequest.getManifests();
        if (manifests != null && manifests.size() > 0) {
            for (String manifest : manifests) {
                tmpManifests += " " + manifest;
            }
            tmpManifests = tmpManifests.substring(1);
        }
        this.manifests = tmpManifests;
        this.target = bundleRequest.getTarget();
        this.user = rbacUser;
    }

    public void success() {
        success(pipedPlaySink);
    }

    /**
     * The body is read as it is produced, so the download starts before the bundle is finished;
     * the attachment name gets a .tgz extension.
     */
    public void success(InputStream input) {
        resultFuture.complete(
                Results.ok(input)
                        .as("application/octet-stream")
                        .withHeader("Content-disposition", "attachment; filename=" + streamingFileName + ".tgz")
                        .withHeader("Content-Encoding", "binary")
        );
    }

    public void unavailable(int retryAfterSeconds) {
        Result res = Results.status(Http.Status.SERVICE_UNAVAILABLE);
        resultFuture.complete(res.withHeader("Retry-After", String.valueOf(retryAfterSeconds)));
    }

    public void failure(String reason) {
        resultFuture.complete(Results.status(Http.Status.INTERNAL_SERVER_ERROR, reason));
    }

    /**
     * Must run before anything writes to getPipedStdOutput or reads getSinkInput, because an
     * unconnected piped stream throws IOException. A second call fails because the pipe is already
     * connected.
     */
    public void bindTo(ProcessExecutor pe) throws IOException {
        this.processExecutor = pe;
        pipedPlaySink.connect(pipedStdOutput);
    }

    /**
     * Streams are closed only when a still-running process is stopped here. A response not yet
     * completed gets 204 No Content, so nobody waiting on the future is left hanging.
     */
    public void shutDown() {
        if (processExecutor != null && processExecutor.isRunning()) {
            processExecutor.stopProcess();
            try {
                pipedStdOutput.close();
            } catch (IOException ignored) {
            }
            try {
                pipedPlaySink.close();
            } catch (IOException ignored) {
            }
            try {
                byteArrayStdErrorOutput.close();
            } catch (IOException ignored) {
            }
        }
        if (!resultFuture.isDone() && !resultFuture.isCompletedExceptionally()) {
            resultFuture.complete(Results.noContent());
        }
    }

    public CompletableFuture<Result> getResultFuture() {
        return resultFuture;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RBACUser getUser() {
        return user;
    }

    public String getStreamingFileName() {
        return streamingFileName;
    }

    public String getManifests() {
        return manifests;
    }

    public OutputStream getPipedStdOutput() {
        return pipedStdOutput;
    }

    public ProcessExecutor getProcessExecutor() {
        return processExecutor;
    }

    public OutputStream getStdErrorOutput() {
        return byteArrayStdErrorOutput;
    }

    /**
     * True only for the SINGLE target; any other value, null included, selects the multi-node
     * monitor.
     */
    public boolean isSingleTarget() {
        return target == StreamBundleRequest.Target.SINGLE;
    }

    public InputStream getSinkInput() {
        return pipedPlaySink;
    }
}
