/*
 * Names the leader election metrics and registers them with the shared metrics registry under this
 * class. Histograms, gauges and counters are created under names that prefix a group name to one
 * of the base names below, so each leader election group gets its own set of metrics. The
 * one-argument createHistogram is the only method that uses a name without a group prefix.
 * getCount reads a counter back, and it finds the counter only when it is given the same group and
 * base name that were used to create it.
 */
package com.vmware.loginsight.election;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

import java.util.concurrent.atomic.AtomicLong;

public class LeaderElectionStats {

    /**
     * Base metric names. Callers join them with a group name through actualMetricName, so the same
     * name can serve several groups.
     */
    public static final String GET_CURRENT_LEADER_OP_HISTOGRAM
            = "get-current-leader-op-histogram";
    
    public static final String TRY_RENEW_LEADERSHIP_OP_HISTOGRAM
            = "try-renew-leadership-histogram";
    
    public static final String DID_ACQUIRE_LEADERSHIP_HISTOGRAM
            = "did-acquire-leadership-histogram";
    
    public static final String DID_NOT_ACQUIRE_LEADERSHIP_HISTOGRAM
            = "did-not-acquire-leadership-histogram";
    
    public static final String DID_RELINQUISH_LEADERSHIP_HISTOGRAM
            = "did-relinquish-leadership-histogram";
    
    public static final String DID_NOT_RELINQUISH_LEADERSHIP_HISTOGRAM
            = "did-not-relinquish-leadership-histogram";
    
    public static final String LEADER_ELECTION_MAINTENANCE_HISTOGRAM 
            = "leader-election-maintenance-histogram";
    
    public static final String NOTIFY_ON_NEW_LEADERSHIP_STATUS_OP_HISTOGRAM
            = "notify-on-new-leadership-status-op-histogram";
    
    public static final String SECONDS_AS_LEADER
            = "seconds-as-leader";
    
    public static final String LEADER_TO_FOLLOWER_TRANSITIONS
            = "leader-to-follower-transitions";
    
    public static final String FOLLOWER_TO_LEADER_TRANSITIONS
            = "follower-to-leader-transitions";
    
    public static final String LEADERSHIP_INSTANCES
            = "leadership-instances";
    
    public static final String GET_CURRENT_LEADER_FAIL_COUNT
            = "get-current-leader-fail-count";
    
    public static final String TRY_RENEW_LEADERSHIP_FAIL_COUNT
            = "try-renew-leadership-fail-count";
    
    public static final String TRY_ACQUIRE_LEADERSHIP_FAIL_COUNT
            = "try-acquire-leadership-fail-count";
    
    public static final String TRY_RELINQUISH_LEADERSHIP_FAIL_COUNT
            = "try-relinquish-leadership-fail-count";
    
    public static final String AGGRESSIVE_RELINQUISH_COUNT
    		= "aggressive-relinquish-count";
    
    public static final String RETAINED_LEADERSHIP_CONSERVATIVELY_COUNT
    		= "retained-leadership-conservatively-count";
    
    /**
     * Joins the group and metric with a hyphen; for example, group "group1" with
     * "seconds-as-leader" gives "group1-seconds-as-leader".
     */
    private static String actualMetricName(String leaderElectionGroupName,String metricName) {
    	return leaderElectionGroupName + "-" + metricName;
    }
    
    /**
     * Registers the histogram under the bare name, so it is shared by all groups that use this
     * name.
     */
    public static Histogram createHistogram(String histogramName) {
        return LogInsightMetrics.getInstance().createHistogram(LeaderElectionStats.class, histogramName);
    }
    
    public static Histogram createHistogram(String leaderElectionGroupName, String histogramName) {
        return LogInsightMetrics.getInstance()
                .createHistogram(LeaderElectionStats.class, actualMetricName(leaderElectionGroupName,histogramName));
    }
    
    /**
     * The gauge holds no value of its own and reads the AtomicLong each time it is sampled, so
     * callers update the AtomicLong directly.
     */
    public static void createGauge(String leaderElectionGroupName, String gaugeName, final AtomicLong n) {
        LogInsightMetrics.getInstance().createGauge(LeaderElectionStats.class,
                actualMetricName(leaderElectionGroupName,gaugeName), new Gauge<Long>() {
            @Override
            public Long value() {
                return n.get();
            }
        });
    }
    
    public static Counter createCounter(String leaderElectionGroupName, String counterName) {
        return LogInsightMetrics.getInstance()
                    .createCounter(LeaderElectionStats.class, actualMetricName(leaderElectionGroupName,counterName));
    }
    
    /**
     * Builds the same prefixed name as createCounter, so the group and counter name must match
     * those used at creation.
     */
    public static long getCount(String leaderElectionGroupName, String counterName) {
        return LogInsightMetrics.getInstance()
                .readCounter(LeaderElectionStats.class, actualMetricName(leaderElectionGroupName,counterName));
    }
}
