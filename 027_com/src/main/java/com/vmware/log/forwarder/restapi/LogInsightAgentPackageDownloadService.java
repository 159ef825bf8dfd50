/*
 * Serves agent package files over GET. The last URI segment names the package type, and it must be
 * one of the types supported for upgrade. The file for that type at the latest available agent
 * version is read fully into memory and returned as an attachment. The reading runs on a shared,
 * bounded thread pool, and the request's future is completed from there. If the pool refuses the
 * task or the read fails, the caller gets HTTP 503 with a Retry-After header. Success, failure and
 * refusal each mark their own meter per package and version.
 */
package com.vmware.log.forwarder.restapi;

import com.codahale.metrics.Clock;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.li.agents.enums.PackageType;
import com.vmware.log.forwarder.li.agents.utils.LiAgentUpgradeUtils;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.UriUtils;
import com.vmware.log.forwarder.verticle.VertxResponse;

import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.BadRequestException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to download the Agent Package.
 *
 */
public class LogInsightAgentPackageDownloadService implements BaseService {
    public static final String SELF_LINK = "/api/v1/agent/download";
    public static final String DOWNLOAD_FILE_CONTENT_TYPE = "application/x-download";
    public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    /**
     * The pool is shared by all instances. It has 5 core threads and grows to at most 10 threads
     * once the 10-slot queue is full; threads beyond the core end after 5 idle seconds. So at most
     * 10 downloads run and 10 wait, and the next submit throws RejectedExecutionException, which
     * processDownload turns into a 503.
     */
    private static final ThreadPoolExecutor threadPoolExecutor =
            new ThreadPoolExecutor(5, 10, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10));
    /**
     * The default metrics clock ticks in nanoseconds, so the differences below are divided by 1000
     * to get microseconds.
     */
    private static final Clock clock = Clock.defaultClock();
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public LogInsightAgentPackageDownloadService() {
        logger.info("Initialized LogInsightAgentPackageDownloadService");
    }

    /**
     * Handle GET call to return the Files.
     */
    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        // assuming the last path segment of URI to be the type of package for upgrade
        String packageTypeArg = UriUtils.getLastPathSegment(RequestUtils.getUri(routingContext)).toUpperCase();
        logger.info("Received a request to download the package of type: " + packageTypeArg);

        // The type is checked against the supported list before PackageType.valueOf. An
        // unsupported segment therefore ends here with status 500 and never reaches the enum
        // lookup or the file lookup.
        if (!LiAgentUpgradeUtils.getSupportedPackagesForUpgrade().contains(packageTypeArg.toUpperCase())) {
            logger.info("package not supported for upgrade: " + packageTypeArg);
            RuntimeException e = new BadRequestException("Upgrade of: " + packageTypeArg + " package type is not supported");
            RequestUtils.setException(future, e, 500, e.getMessage());
        } else {
            PackageType packageType = PackageType.valueOf(packageTypeArg);
            // Every request downloads the latest available version; the URI only selects the
            // package type.
            String latestLiAgentAvailableVersion = LiAgentUpgradeUtils.getLatestLiAgentAvailableVersion();
            processDownload(future, packageType, latestLiAgentAvailableVersion);
        }
    }

    /**
     * This method returns right after submitting the task. The future is completed later on a pool
     * thread, or immediately in the catch block when the submit is rejected.
     */
    private void processDownload(CompletableFuture future, PackageType packageType, String version) {
        // throttle the concurrent downloads to avoid exhausting the server resources.
        try {
            threadPoolExecutor.execute(() -> {
                try {
                    long start = clock.getTick();
                    // update the headers for the file being downloaded
                    String filePath = LiAgentUpgradeUtils.getAgentFilePath(packageType, version);
                    File file = new File(filePath);
                    FileInputStream stream = new FileInputStream(filePath);
                    final VertxResponse response = new VertxResponse();
                    // The whole file goes into one byte array before the future completes, so
                    // memory per request grows with package size. The pool bound limits how many
                    // of these arrays exist at once.
                    response.bytes = IOUtils.toByteArray(stream);
                    response.contentType = DOWNLOAD_FILE_CONTENT_TYPE;
                    // Content-Disposition carries the file's on-disk name, so the client saves it
                    // under that name and not under the URL segment.
                    response.responseHeaders = Collections.singletonMap(CONTENT_DISPOSITION_HEADER,
                            "attachment; filename=" + file.getName());
                    // The future is completed before the stream is closed and before the timing
                    // and meters are recorded, so elapsed covers reading and completing but not
                    // closing.
                    future.complete(response);
                    stream.close();
                    // Example: 2,500,000 ticks elapsed is recorded below as 2500 microseconds.
                    long elapsed = clock.getTick() - start;

                    MetricsService.getInstance()
                            .getMeter(String.format("li-agent-upgrade-flow.downloaded.package-%s.ver-%s",
                                    packageType, version)).mark();
                    MetricsService.getInstance()
                            .getHistogram(String.format("li-agent-upgrade-flow.download-time-micros.package-%s.ver-%s",
                                    packageType, version)).update(elapsed / 1000);
                } catch (Exception ex) {
                    // Any failure inside the task, such as a missing file, gives 503 with a fixed
                    // Retry-After of 120 seconds, unlike the random delay used when the pool
                    // refuses the task.
                    logger.error("Error in processing the download request. Directing the agent to retry after sec=" +
                            120, ex);
                    MetricsService.getInstance()
                            .getMeter(String.format("li-agent-upgrade-flow.download-failed.package-%s.ver-%s",
                                    packageType, version)).mark();
                    RequestUtils.setException(future,
                            ex,
                            HttpURLConnection.HTTP_UNAVAILABLE, // instructs caller to retry later
                            ex.getMessage(),
                            Collections.singletonMap("Retry-After", String.valueOf(120)));
                }
            });

        } catch (RejectedExecutionException e) {
            // The random number is scaled by 10, so a draw of 3 sends Retry-After 30. Refused
            // agents therefore come back at different times instead of all at once.
            int retryAfterSecs = LiAgentUpgradeUtils.getRandomNumber(2,12) * 10;
            logger.info("Exceeded parallel download limit. Directing the agent to retry after sec = " + retryAfterSecs);
            MetricsService.getInstance()
                    .getMeter(String.format("li-agent-upgrade-flow.download-retry-advised.package-%s.ver-%s",
                            packageType, version)).mark();
            RequestUtils.setException(future, e, HttpURLConnection.HTTP_UNAVAILABLE, // instructs caller to retry later
                    e.getMessage(),
                    Collections.singletonMap("Retry-After", String.valueOf(retryAfterSecs)));
        }
    }

}
