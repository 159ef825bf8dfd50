/*
 * Prepares log searches for an export, counts the events a query would return, and starts the
 * export in the background. generateRequest builds a search request limited to the user's RBAC
 * data sets. getTotalEventCount rewrites the query into a count grouped by day and sums the counts
 * through a log search master stub. exportEvents reads the time bounds from the query and resolves
 * a target directory, mounting an NFS share on appliance or container hosts. It then hands off to
 * an ExportThread and returns an empty string, or a localized error message on failure.
 */
package com.vmware.loginsight.logexport.exporter;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.search.ExtractedFieldUtil;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class EventsExporter {

    /**
     * Two minutes, 120000 ms, passed as the fallback when deriving the client-side RPC timeout.
     */
    private static final int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);

    /**
     * Five minutes, 300000 ms, used both as the search timeout and as the base for the client
     * timeout.
     */
    private static final int INCREMENTAL_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);

    private static final Logger logger = CustomLogger.getLogger(EventsExporter.class);

    /**
     * Group 1 holds the lower timestamp bound and group 2 the upper; because the leading .* is
     * greedy, the last matching range in the query wins.
     */
    public static final String PATTERN = ".*timestamp >= (\\d+) AND timestamp <= (\\d+).*";

    public static final String PATTERN_2 = ".*timestamp>=(\\d+) & timestamp<=(\\d+).*";

    /**
     * Asks for results 1 to 20000, and overwrites the origin on the caller's clientInfo object
     * before attaching it.
     */
    public MasterSearchRequest generateRequest(String query, ClientInfo clientInfo, User user)
            throws RBACException, CassandraException {
        MasterSearchRequest masterSearchRequest = ExtractedFieldUtil.constructSearchRequestWithExtractedFields(
                query, 1, 20000, user, null, true, null);
        clientInfo.setOrigin(ClientOrigin.API_QUERY);
        masterSearchRequest.setClientInfo(clientInfo);
        masterSearchRequest.setRequestToken(LogSearchMasterTokenGenerator.next());
        Set<RBACDataSet> dataSets = user.getRbacUser().getEffectiveDataSets();
        // A user with no effective data sets gets a request without data-set constraints.
        if (!dataSets.isEmpty()) {
            masterSearchRequest.setConstraints(RBACDataSet.serializedConstraintsFromDataSets(dataSets));
        }
        return masterSearchRequest;
    }

    /**
     * Returns -1 if the query has no " as alias", the rewritten query has no "select alias ", or
     * the search fails.
     */
    public long getTotalEventCount(String query) {
        Pattern pAs = Pattern.compile(" as (\\S+)", Pattern.CASE_INSENSITIVE);
        Matcher mAs = pAs.matcher(query);

        if (!mAs.find()) {
            return -1;
        }

        String as = mAs.group(1);
        // For example, "select e from t as e where x" becomes "select e from t as e group by
        // e.timestamp/86400000 where x", grouping events by day; only the first " as " is
        // replaced.
        String groupByQuery = mAs.replaceFirst(Matcher.quoteReplacement(" as " + as + " group by " + as
                + ".timestamp/" + TimeUnit.DAYS.toMillis(1)));

        Pattern pCount = Pattern.compile("select (" + Pattern.quote(as) + ") ", Pattern.CASE_INSENSITIVE);
        Matcher mCount = pCount.matcher(groupByQuery);

        if (!mCount.find()) {
            return -1;
        }

        // The example then becomes "select count(e) from t as e group by ...", giving one count
        // per day group.
        String countQuery = mCount.replaceFirst(Matcher.quoteReplacement("select count(" + as + ") "));

        String version = Version.getDefaultInstance().version();

        // The upper result bound of Integer.MAX_VALUE lets every day group come back in one
        // response.
        MasterSearchRequest totalCountRequest = new MasterSearchRequest().setVersion(version)
                .setQuery(countQuery).setResultsFrom(1).setResultsTo(Integer.MAX_VALUE)
                .setRequestToken(LogSearchMasterTokenGenerator.next());

        try {
            LogSearchMaster.Iface stub = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
                    ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                    ThriftUtils.deriveClientTimeoutMillis(INCREMENTAL_INTERVAL, RPC_TIMEOUT_FALLBACK));
            SearchResults searchResults = stub.search(totalCountRequest, INCREMENTAL_INTERVAL);
            List<List<SelectResult>> groups = searchResults.getGroupResults().getGroupSelectResults();
            long totalResults = 0;

            // Each group's first select result holds that day's count, so the total is their sum;
            // an empty group list yields 0.
            for (List<SelectResult> lsr : groups) {
                totalResults += lsr.get(0).getIntValue();
            }
            return totalResults;
        } catch (Exception e) {
            logger.error("An exception has risen while trying to get total event count: ", e);
            return -1;
        }
    }

    public String exportEvents(MasterSearchRequest masterSearchRequest, ExportTask exportTask,
            long totalResults) {
        String query = masterSearchRequest.getQuery();
        String exportPath = exportTask.getStoragePath();

        // The query is checked before the share is mounted, so a bad query leaves no mount behind.
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(query);

        // PATTERN_2 is tried only when the spaced form is absent.
        if (!m.find()) {
            p = Pattern.compile(PATTERN_2);
            m = p.matcher(query);

            if (!m.find()) {
                logger.error("Invalid query: " + query);
                return I18nUtil.getMessage("com.vmware.loginsight.logexport.invalidQuery");
            }
        }

        String g1 = m.group(1);
        String g2 = m.group(2);
        long fromOrigin = Long.valueOf(g1);
        long toOrigin = Long.valueOf(g2);

        String mountPoint = null;

        // Only appliance and container hosts mount the share; elsewhere the storage path is used
        // directly.
        if (VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer()) {
            String[] nfs = FileUtils.parseNfsLocation(exportPath);

            if (nfs == null) {
                logger.error("Invalid NFS share URL: " + exportPath);
                return I18nUtil.getMessage("com.vmware.loginsight.logexport.invalidNFSURL");
            }

            // The user name plus the current time in milliseconds gives each export its own mount
            // directory.
            mountPoint = FileUtils.join(
                    FileUtils.getNfsMountLocation(),
                    masterSearchRequest
                            .getClientInfo().getUserName() + System.currentTimeMillis());

            File mountDir = new File(mountPoint);
            mountDir.mkdirs();

            try {
                // Clears any existing mount at that path before mounting.
                FileUtils.umount(mountPoint, true);
                if (!FileUtils.mountNfs(nfs[0], nfs[1], nfs[2], mountDir)) {
                    // The empty directory is removed so that failed mounts leave nothing behind.
                    mountDir.delete();
                    logger.error("Failed to mount NFS location: " + exportPath);
                    return I18nUtil.getMessage("com.vmware.loginsight.logexport.mountFailed");
                }
            } catch (IOException e) {
                mountDir.delete();
                logger.error("Exception while trying to mount NFS location", e);
                return I18nUtil.getMessage("com.vmware.loginsight.logexport.mountFailedException");
            }
        } else {
            // Drops the first five characters, so "file:/data/out" would become "/data/out".
            mountPoint = exportPath.substring(5);
        }

        // The thread gets the time bounds, the event total, the target directory and the matcher;
        // the method returns without waiting for the export to finish.
        Thread exportThread = new ExportThread(fromOrigin, toOrigin, totalResults, query, mountPoint,
                masterSearchRequest, exportTask, m);
        logger.info("Starting export task, id: " + exportTask.getId() + ", exporting " + totalResults
                + " events. User id: " + exportTask.getOwner());
        exportThread.start();

        return "";
    }

}
