/*
 * Downloads each package file of an agent version into a per-version directory on one background
 * thread, so queued requests run one at a time in arrival order. A version already marked
 * downloaded is skipped unless a forced download is requested; otherwise its directory is wiped
 * and fetched again. A success marker is written, and other version directories are removed, only
 * when every link succeeds. Partial results are deleted and the failure is counted on a
 * per-version meter, and the time taken is recorded per version in microseconds.
 */
package com.vmware.log.forwarder.li.agents.service;

import com.codahale.metrics.Clock;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.li.agents.dto.AgentVersionDownloadInfo;
import com.vmware.log.forwarder.li.agents.utils.LiAgentUpgradeUtils;
import com.vmware.log.forwarder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiAgentDownloader {
    private static final Clock clock = Clock.defaultClock();
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Static, so every instance shares the same single worker and its queue.
     */
    private static ExecutorService executorService =  Executors.newSingleThreadExecutor();


    public void downloadFiles(AgentVersionDownloadInfo downloadInfo) {
        logger.info("Received a request to download file. Triggering download using single threaded executor. Request: " + Utils.toJson(downloadInfo));

        // Exceptions are caught inside the task, so the caller never sees them; they are only
        // logged and counted on the failure meter for that version.
        executorService.execute(() -> {
            try {
                processDownload(downloadInfo);
            } catch (Exception e) {
                logger.error("Error while downloading the agent for request: {}" + Utils.toJson(downloadInfo), e);
                MetricsService.getInstance().getMeter(String.format("li-agent-upgrade-flow.forwarder-download.failure.ver-%s", downloadInfo.getVersion())).mark();
            }
        });
    }

    private void processDownload(AgentVersionDownloadInfo downloadInfo) throws IOException {
        logger.info("Received a request to download file. Proceeding with validation." + Utils.toJson(downloadInfo));

        LiAgentUpgradeUtils.validateDownloadInfo(downloadInfo);

        File versionDownloadDir = new File(LiAgentUpgradeUtils.getAgentDownloadDirectory(downloadInfo.getVersion()));

        // A version already downloaded is kept unless a forced download is requested.
        if(LiAgentUpgradeUtils.isVersionDownloaded(downloadInfo.getVersion()) && !downloadInfo.isShouldForceDownload()) {
            logger.info("Directory with name already exist; As force download is set to false, not proceeding with the download. Dir: " + versionDownloadDir.toString());
            return;
        }

        // Clears a forced or partial earlier attempt, so old files cannot mix with the new ones.
        if(versionDownloadDir.exists()){
            logger.info("Previous Complete/Partial Download Found, Clearing it before downloading again");
            FileUtils.deleteDirectory(versionDownloadDir);
        }

        versionDownloadDir.mkdirs();

        Set<String> filesDownloaded = new HashSet<>();

        long start = clock.getTick();
        // Each entry maps a package type to its URL; a failed file is only logged, and the loop
        // goes on so the count check below catches it.
        downloadInfo.getDownloadLinks().forEach((packageType, downloadLink) -> {
            logger.info("Initiating Download of File: " + downloadLink);
            File localFile = new File(LiAgentUpgradeUtils.getAgentFilePath(packageType, downloadInfo.getVersion()));
            try{
                URL url = new URL(downloadLink);
                // Connect timeout 30,000 ms and read timeout 300,000 ms.
                FileUtils.copyURLToFile(url, localFile, 30000, 300000);
                filesDownloaded.add(localFile.getName());
                logger.info("Downloaded File: " + downloadLink + "Local Path: " + localFile.getPath());
            } catch (Exception ex){
                logger.error("Error downloading the file: " + downloadLink, ex);
            }
        });
        // Clock ticks are nanoseconds, so dividing by 1000 gives microseconds; e.g. 2,500,000,000
        // ns is recorded as 2,500,000.
        long elapsed = clock.getTick() - start;
        MetricsService.getInstance()
                .getHistogram(String.format("li-agent-upgrade-flow.forwarder-download.time-micros.ver-%s", downloadInfo.getVersion()))
                .update(elapsed/1000);

        // Success needs one saved file name per link; e.g. 3 links with 2 saved files leads to
        // cleanup.
        if(filesDownloaded.size() == downloadInfo.getDownloadLinks().size()) {
            LiAgentUpgradeUtils.createSuccessMarkerFile(versionDownloadDir.getPath());
            // Runs after the marker is written, so only this version's directory remains under the
            // parent directory.
            LiAgentUpgradeUtils.deleteAllDirAndFilesExcept(LiAgentUpgradeUtils.getAgentDownloadParentDirectory(), downloadInfo.getVersion());
            MetricsService.getInstance().getMeter(String.format("li-agent-upgrade-flow.forwarder-download.success.ver-%s", downloadInfo.getVersion())).mark();
        } else {
            logger.error("Not All Files Downloaded. Files Found: " +  filesDownloaded.toString());

            //cleanup the files
            FileUtils.deleteDirectory(versionDownloadDir);
            logger.info("Cleaned up the partial downloads");

            // Any exception raised here reaches the catch in downloadFiles, which marks the
            // failure meter.
            LiAgentUpgradeUtils.throwError("Not All Files Downloaded");
        }
    }
}
