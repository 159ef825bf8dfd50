package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Maintains various vitals about the load balancer.
 */
public class LoadBalancerStats {

   public static final String REMOTE_NODE_HEALTH_CHECK_SUCCESS_RATE_METER = "remote-node-health-check-success-rate";
   public static final String REMOTE_NODE_HEALTH_CHECK_FAILURE_RATE_METER = "remote-node-health-check-failure-rate";
   public static final String REMOTE_NODE_HEALTH_CHECK_SUCCESSIVE_FAILURES_GAUGE = "remote-node-health-check-successive-failures";
   public static final String REMOTE_NODE_HEALTHY_GAUGE = "remote-node-is-healthy";
   public static final String REMOTE_NODE_MAINTENANCE_GAUGE = "remote-node-under-maintenance";

   public static final String VIRTUAL_SERVICE_CONNECTIONS_RATE_METER = "virtual-service-connections-per-sec";
   public static final String VIRTUAL_SERVICE_IN_PACKETS_RATE_METER = "virtual-service-in-packets-per-sec";
   public static final String VIRTUAL_SERVICE_OUT_PACKETS_RATE_METER = "virtual-service-out-packets-per-sec";
   public static final String VIRTUAL_SERVICE_IN_BYTES_RATE_METER = "virtual-service-in-bytes-per-sec";
   public static final String VIRTUAL_SERVICE_OUT_BYTES_RATE_METER = "virtual-service-out-bytes-per-sec";

   public static final String REAL_SERVER_SERVICE_CONNECTIONS_RATE_METER = "real-server-connections-per-sec";
   public static final String REAL_SERVER_SERVICE_IN_PACKETS_RATE_METER = "real-server-in-packets-per-sec";
   public static final String REAL_SERVER_SERVICE_OUT_PACKETS_RATE_METER = "real-server-out-packets-per-sec";
   public static final String REAL_SERVER_SERVICE_IN_BYTES_RATE_METER = "real-server-in-bytes-per-sec";
   public static final String REAL_SERVER_SERVICE_OUT_BYTES_RATE_METER = "real-server-out-bytes-per-sec";

   /**
    * Create a tracking rate meter with the given name.
    *
    * The rate unit is 1 sec.
    * @param name the name of the meter
    * @return the created meter
    */
   public static Meter createPerSecondRateMeter(String name) {
      // Names are sanitized, so colons in a name become hyphens.
      return LogInsightMetrics.getInstance().createMeter(LoadBalancerStats.class, sanitizeName(name), "rate", TimeUnit.SECONDS);
   }

   public static Meter createPerSecondRateMeter(String name, StrataNodeInfo node) {
      return createPerSecondRateMeter(nodeSpecificName(name, node));
   }

   /**
    * Builds a metric name specific to a node from the given name and the node's host and port,
    * so that a separate metric can be kept per node.
    * E.g. REAL_SERVER_SERVICE_CONNECTIONS_RATE_METER
    */
   public static String nodeSpecificName(String name, StrataNodeInfo node) {
      return sanitizeName(name + "-" + node.getHost() + "-" + node.getPort());
   }

   /**
    * Create a tracking gauge meter, with the given name.
    * @param name the name of the gauge
    */
   public static void createGauge(String name, final AtomicLong n) {
      // The gauge reads the AtomicLong each time it is sampled, so later updates to n are
      // reported. This overload registers the name without sanitizing it.
      LogInsightMetrics.getInstance().createGauge(LoadBalancerStats.class, name, new Gauge<Long>() {
         @Override
         public Long value() {
            return n.get();
         }
      });
   }

   public static void createGauge(String name, StrataNodeInfo node, final AtomicLong n) {
      createGauge(nodeSpecificName(name, node), n);
   }

   /**
    * Returns 0 when no gauge is registered under the name. The cast assumes the gauge yields a
    * Long, as those created here do.
    */
   public static long getGaugeValue(String name) {
      long reads = 0;
      try {
         reads = (Long) LogInsightMetrics.getInstance().readGauge(LoadBalancerStats.class, name);
      } catch (NotFoundException ignored) {
      }
      return reads;
   }

   public static long getGaugeValue(String name, StrataNodeInfo node) {
      return getGaugeValue(nodeSpecificName(name, node));
   }

   private static String sanitizeName(String name) {
      return name.replace(':', '-');
   }
}
