/*
 * Assigns each log message to a pattern cluster through a Leo instance and tags the message with
 * the cluster id. It also keeps a count and a sample message per cluster so that dumpResults can
 * report the largest clusters. process calls cluster, which updates clusterCountMap,
 * clusterMessageMap and total together, and dumpResults reads them through sortByVolume. The Leo
 * instance is static, so every analyzer of this class feeds the same one, while the counts belong
 * to each analyzer instance.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.Leo;
import com.vmware.loginsight.spock.leo.LeoLeader;
import com.vmware.loginsight.spock.util.SpockException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Cluster Analyzer to cluster the message into different patterns via sketches.
 */
public class SketchClusterAnalyzer implements IRepositoryAnalyzer {

    private static final int NUM_FEATURE = 10;
    private static final double THRESHOLD = 0.6f;
    /**
     * Built once from the feature count and threshold above and a fresh ClusterModel, then shared
     * by all instances.
     */
    private static final Leo leo = new Leo(null, NUM_FEATURE, THRESHOLD, new ClusterModel());
    // Map used to store records. ClusterId->Message
    private Map<Long, String> clusterMessageMap = new HashMap<>();
    // Map used to store counts. ClusterId->Number
    private Map<Long, Integer> clusterCountMap = new HashMap<>();

    /**
     * Counts the messages clustered without error. It is the denominator of every percentage and
     * equals the sum of the values in clusterCountMap.
     */
    private int total = 0;
    private final int top;
    private final double percent;

    /**
     * @param top: showing the top n clusters with largest volume.
     * @param percent: showing the top n percent clusters with largest volume.
     */
    public SketchClusterAnalyzer(int top, double percent) {
        this.top = top;
        this.percent = percent;
    }

    @Override
    public void process(BucketId bucket, LogMessage message) {
        try {
            // If clustering throws, the exception is dropped below. The message then gets no
            // clusterId field and is not counted, because cluster fails before it touches the
            // maps.
            long clusterId = cluster(message);
            message.addToAdditionalExtractedFields(new MessageField()
                    .setName("clusterId")
                    .setContent(String.valueOf(clusterId))
                    .setStartPosition(-1));
        } catch (SpockException e) {
            // Ignore
        }
    }

    @Override
    public void dumpResults(OutputStream output) throws IOException {
        List<Map.Entry<Long, Integer>> clusterCountList = sortByVolume();
        // With no clusters nothing is written, not even the totals line. Past this point total is
        // at least 1, since each map entry was created together with an increment.
        if (clusterCountList.isEmpty()) {
            return;
        }
        int k = 0;
        double sumPercent = 0f;
        StringBuilder msg = new StringBuilder();

        for (Map.Entry<Long, Integer> element : clusterCountList) {
            k++;
            // The limit check counts the current cluster's share, so the cluster that pushes past
            // percent is not printed. With shares 50, 30 and 20 and percent 70, only the first is
            // printed. A top or percent of zero or less turns that limit off. Only printed
            // clusters add to the running share.
            double share = (double) (element.getValue()) / total * 100f;
            if ((top > 0 && k > top) || (percent > 0f && sumPercent + share > percent)) {
                break;
            }
            sumPercent += share;
            msg.append("No: " + k + " clusterID: ");
            msg.append(element.getKey() + "   percentage: ");
            msg.append(String.format("%.2f%%",
                    (double) element.getValue() / total * 100f));
            msg.append("   count: " + element.getValue());
            msg.append(System.lineSeparator());
            msg.append("Typical Message: " + getClusterMessageMap().get(element.getKey()));
            msg.append(System.lineSeparator());
            // Each cluster is written as soon as it is formatted, using the platform default
            // charset, and the builder is then cleared for the next one.
            output.write(msg.toString().getBytes());
            msg.setLength(0);

        }
        // The cluster count covers every cluster, printed or not, while sumPercent covers only the
        // printed ones.
        msg.append("Total number of clusters: " + clusterCountList.size());
        msg.append(System.lineSeparator());
        msg.append("The printed message clusters takes ");
        msg.append(String.format("%.2f%% of the total volume", sumPercent));
        output.write(msg.toString().getBytes());
    }

    private Map<Long, String> getClusterMessageMap() {
        return clusterMessageMap;
    }

    private Long cluster(LogMessage logMessage) throws SpockException {
        // The first element of Leo's result is taken as the leader, and its guid serves as the
        // cluster id. The cast fails if that element is not a LeoLeader.
        long clusterID = ((LeoLeader) leo.cluster(logMessage).getFirst()).getGuid();
        if (clusterCountMap.containsKey(clusterID)) {
            clusterCountMap.put(clusterID, clusterCountMap.get(clusterID) + 1);
        } else {
            // The first message of a cluster becomes its typical message and is never replaced.
            // For messages A, B and C in one cluster, the count ends at 3 and A's original text is
            // kept.
            clusterCountMap.put(clusterID, 1);
            clusterMessageMap.put(clusterID, logMessage.getOriginalText());
        }
        total++;
        return clusterID;
    }

    /**
     * Copies the entries and sorts them by count, largest first. Collections.sort is stable, so
     * ties keep HashMap iteration order, which is not defined.
     */
    private List<Map.Entry<Long, Integer>> sortByVolume() {
        List<Map.Entry<Long, Integer>> clusterCountList = new LinkedList<>();
        clusterCountList.addAll(clusterCountMap.entrySet());
        Collections.sort(clusterCountList, new Comparator<Map.Entry<Long, Integer>>() {

            @Override
            public int compare(Map.Entry<Long, Integer> o1, Map.Entry<Long, Integer> o2) {
                int value1 = o1.getValue();
                int value2 = o2.getValue();
                if (value1 < value2) {
                    return 1;
                } else if (value1 > value2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return clusterCountList;
    }
}
