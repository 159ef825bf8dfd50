/*
 * Shared machinery for telemetry reporters. A subclass supplies collect and getReporterName, and
 * each run of call feeds collect into output. output formats each report as a string, splits it
 * into alternating keys and values, and adds one Resource per report to a single payload. That
 * payload goes out through the one PhClient shared by all reporters, which must be created with
 * initPhClient first; until then payloads are dropped with a warning. Interval and initial delay
 * are only stored and returned here.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.PayloadBuilder;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

/***
 * Base reporter that collects reports and sends them as resources to SuperCollider through PhClient.
 * Each report is formatted as a string and converted to key-value pairs by reportToKeyValue().
 * @param <T> the report type
 */
public abstract class BasePHReporter<T> implements Callable<Void> {

    /**
     * Static and shared by every reporter; it is set once by initPhClient and read without locking
     * in output.
     */
    protected static PhClient phClient = null;
    private final String name;
    private final long intervalInHours;
    private final long initialDelayInHours;
    /**
     * Value in hours; the no-argument constructor uses it for both the interval and the initial
     * delay.
     */
    protected static long DEFAULT_DUMP_INTERVAL_IN_HOUR=1;
    protected static long DAILY_INTERVAL_IN_HOUR=24;
    protected static final  String NODE_TOKEN = "node_token";
    /**
     * Computed once at class load; version 8.14.0 would give "vrli.8_14_0".
     */
    private static final String collectorID= "vrli."+ Version.getDefaultInstance().major()+"_"+Version.getDefaultInstance().minor()+"_"+ Version.getDefaultInstance().revision();

    public BasePHReporter() {
        this(DEFAULT_DUMP_INTERVAL_IN_HOUR, DEFAULT_DUMP_INTERVAL_IN_HOUR);
    }

    @SuppressWarnings({ "checkstyle:MagicNumber"})
    public BasePHReporter(long interval, long delay) {
        // The simple class name, for example "AssetReporter", is what getName and toString return.
        this.name = this.getClass().getSimpleName();
        this.intervalInHours = interval;
        this.initialDelayInHours = delay;
    }

    /**
     * Returns reporter name
     *
     * @return the reporter name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns interval the reporter should work every.
     *
     * @return the interval in hours
     */
    public long getInterval() {
        return intervalInHours;
    }

    /**
     * Returns initial delay before the reporter started first time.
     *
     * @return the initial delay in hours
     */
    public long getInitialDelay() {
        return initialDelayInHours;
    }

    /**
     * Invoked once in the {@link #getInterval()}.
     *
     * @return Should return null in any case
     */
    @Override
    public Void call() throws Exception {
        // Exceptions from collect or output are logged and not rethrown, so call always completes
        // normally and returns null.
        try {
            output(collect());
        } catch (Exception e) {
            logger.error("Failed to collect stats for " + getName() + ": " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    protected Logger logger = CustomLogger.getLogger(BasePHReporter.class);

    public static synchronized void initPhClient(UploadServiceBuilder.Environment environment)
    {
        // Later calls are ignored even if they pass a different environment; synchronized keeps
        // two threads from building two clients.
        if (phClient == null) {
            phClient = PhClientBuilder
                    .create(environment, new Collector(collectorID, null))
                    .build();
        }
    }

    public String getClusterToken(){
        DistributedConfig config = null;
        // Fallback value is a single space, returned when the config section or the master daemon
        // token cannot be read.
        String ClusterToken = " ";
        try {
            config = ConfigReader.getConfigSection(DistributedConfig.class);
            ClusterToken = config.getMasterDaemon().getToken();
        }catch(Exception e){
            logger.error("Failed to get config from BasePHReporters", e);
        }
        return ClusterToken;
    }

    /***
     * Convert formattedReport to key value
     * By default, the resource id is the cluster token
     * @param formattedReport
     * @return key-values pair to be send to Super collector
     */
    Pair<String, ArrayList<Object>>  reportToKeyValue(String formattedReport){
        ArrayList<Object> resource = new ArrayList<>();
        // Parts are split on every comma and then on every equals sign, so keys and values must
        // not contain either. A part with no "=" or with an empty value throws
        // ArrayIndexOutOfBoundsException, since split drops trailing empty strings. For example,
        // "a=1,b=2" gives [a, 1, b, 2].
        String[] keyValues = formattedReport.split("\\,");
        for (String value : keyValues) {
            String[] keyValue = value.split("\\=");
            resource.add(keyValue[0]);
            resource.add(keyValue[1]);
        }
        return new Pair(this.getClusterToken(),resource);
    }

    /***
     * Send formatted reports to SuperCollider
     * @param reports filtered reportData
     */
    @SuppressWarnings("unchecked")
    protected void output(List<T> reports) {
        // A null or empty list sends nothing, not even an empty payload.
        if(reports == null || reports.isEmpty()){
            return;
        }
        PayloadBuilder pBuilder = new PayloadBuilder();
        for(T report: reports) {
            String formattedReport = format(report);
            Pair<String, ArrayList<Object>> resource = reportToKeyValue(formattedReport);
            // The resource type is the reporter name, the id comes from reportToKeyValue, and the
            // flattened list becomes the alternating key-value arguments.
            pBuilder.add(new Resource(getReporterName(),
                    resource.first,
                    resource.second.toArray()));
        }
        try {
            if (phClient != null) {
                Future f = phClient.sendPayload(pBuilder.build());
                // Blocking on the future makes a failed send surface here as an exception instead
                // of being lost.
                f.get();
                logger.info("PhClient successfully sent data for "+ getReporterName() +" to Super Collider");
            } else {
                logger.warn("Unable to connect to PHPlatform using PhClient: client is not initialized.");
            }
        } catch (Exception e) {
            logger.error("Unable to connect to PHPlatform using PhClient: " + e.getMessage(), e);
        }

    }

    /***
     * Formats a report as a string.
     */
    protected String format(T report){
        // Subclasses override this to change the string passed to reportToKeyValue.
        return report.toString();
    }

    protected abstract List<T> collect() throws Exception;
    public abstract String getReporterName();
}
