/*
 * Every 12 hours, when the leo or rex manager is enabled, logs JSON records describing their
 * state: cluster counts for leo, and pattern counts plus recent pattern-learning history for rex.
 * run gathers the records through getData, which calls the per-component builders. Each builder
 * catches its own errors and stores them in an error field, so one failing source does not
 * suppress the others. lastRunTime is set at the end of every run and limits history records to
 * statuses newer than the previous run.
 */
package com.vmware.loginsight.spock.max.phonehome.v1;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.max.PeriodicTask;
import com.vmware.loginsight.spock.rex.History;
import com.vmware.loginsight.spock.rex.RexManager;
import com.vmware.loginsight.spock.util.SpockData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class PhoneHome
    extends PeriodicTask
{
    public PhoneHome(RexManager rexManager, LeoManager leoManager) {
        this.rexManager = rexManager;
        this.leoManager = leoManager;
    }

    @Override
    public long getPeriod() {
        return 12;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.HOURS;
    }

    /**
     * Starts at the smallest long so the first run reports every history status. After that it
     * holds the wall-clock millis at which the previous run ended.
     */
    private long lastRunTime = Long.MIN_VALUE;
    private final RexManager rexManager;
    private final LeoManager leoManager;

    @Override
    public void run() {
        super.run();
        if (leoManager.isEnabled() || rexManager.isEnabled()) {
            Logger logger = getLogger();
            logger.info("Begin logging Spock phone-home data");
            for (ObjectNode obj: getData()) {
                logger.info(obj.toString());
            }
            logger.info("Done logging Spock phone-home data");
        }
        // Updated even when both managers are disabled, so enabling rex later reports only history
        // newer than this run.
        lastRunTime = System.currentTimeMillis();
    }

    private Iterable<ObjectNode> getData() {
        List<ObjectNode> data = new ArrayList<ObjectNode>();
        if (leoManager.isEnabled()) data.addAll(getLeoData());
        if (rexManager.isEnabled()) data.addAll(getRexData());
        return data;
    }

    private List<ObjectNode> getLeoData() {
        List<ObjectNode> data = new ArrayList<ObjectNode>();

        ObjectNode counts = jsonObject("leo", "cluster-counts");
        try {
            Map<Integer, Integer> clusterCounts = getSpockData().getClusterCounts();
            counts.set("counts", new ObjectMapper().convertValue(clusterCounts, JsonNode.class));
            // The total is the sum of all counts, e.g. {1: 3, 2: 5} gives 8. The record is added
            // even on failure, carrying error instead of counts.
            int total = 0;
            for (int count: clusterCounts.values()) total += count;
            counts.put("total", new ObjectMapper().convertValue(total, Integer.class));
        } catch (Exception e) {
            catchException(counts, e);
        }
        data.add(counts);

        return data;
    }

    private List<ObjectNode> getRexData() {
        List<ObjectNode> data = new ArrayList<ObjectNode>();

        ObjectNode counts = jsonObject("rex", "pattern-counts");
        try {
            Map<Integer, Integer> patternCounts = getSpockData().getPatternCounts();
            counts.set("counts", new ObjectMapper().convertValue(patternCounts, JsonNode.class));
            int total = 0;
            for (int count: patternCounts.values()) total += count;
            counts.put("total", new ObjectMapper().convertValue(total, Integer.class));
        } catch (Exception e) {
            catchException(counts, e);
        }
        data.add(counts);

        ObjectNode hist = jsonObject("rex", "history");
        try {
            History history = rexManager.getHistory();
            // Emits one fresh record per status newer than lastRunTime, holding the guid and its
            // history summary.
            for (SpockData.PatternLearningStatus status: history.getAll()) {
                if (status.getTime() > lastRunTime) {
                    hist = jsonObject("rex", "history");
                    LeoGuid guid = status.getGuid();
                    hist.put("guid", guid.toFieldValue());
                    hist.put("history", history.getSummary(status));
                    data.add(hist);
                }
            }
        } catch (Exception e) {
            // On failure, the error is written onto whatever record hist holds at that moment, and
            // that record is added so the output still shows that the history step failed.
            catchException(hist, e);
            data.add(hist);
        }

        return data;
    }

    private SpockData getSpockData() throws Exception {
        return rexManager.getSpockData();
    }

    private ObjectNode jsonObject(String component, String type) {
        ObjectNode o = JsonUtils.newObject();
        o.put("component", component);
        o.put("type", type);
        return o;
    }

    /**
     * Puts the exception text in the record's error field and logs it together with the record's
     * component and type.
     */
    private void catchException(ObjectNode o, Exception e) {
        o.put("error", e.toString());
        logger.error("Error while preparing phone home data: component=" + o.get("component") + "; type=" + o.get("type") + ": " + e);
    }

    /**
     * run logs through this method while catchException uses the static logger directly, so an
     * override changes only where the data lines go.
     */
    protected Logger getLogger() {
        return logger;
    }

    private static final Logger logger = CustomLogger.getLogger(PhoneHome.class);
}
