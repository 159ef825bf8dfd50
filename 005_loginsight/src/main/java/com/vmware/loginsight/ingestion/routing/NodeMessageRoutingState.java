/*
 * Holds one node's routing data: the importer or forwarder that requests go to, its current
 * weight, its latest health metrics, and two per-second meters that count how often it was picked
 * and how many messages it received. The node and weight can change and are written by the router
 * and the weight policies, while the forwarder, locality and meters are fixed at construction.
 */
package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.importer.HealthMetric;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.yammer.metrics.core.Meter;

import java.util.HashMap;
import java.util.Map;

/**
 * NodeMessageRoutingState keeps track of routing state per node. The routing state includes weight and
 * health metric data that is used by {@link IWeightPolicy} and {@link ILogMessagesImporter} implementations.
 * 
 */

public class NodeMessageRoutingState {
    private final ILogMessagesImporter forwarder;
    private final boolean isLocal;
    private final Meter selectedTimesMeter;
    private final Meter selectedMessagesMeter;
    private IngestionNode node;
    private float weight;
    private Map<HealthMetric, Double> latestHealthMetrics;
    /**
     * Per-instance empty map used whenever no metrics are set, so getHealthMetrics never returns
     * null.
     */
    private final Map<HealthMetric, Double> EMPTY_HEALTH_METRICS = new HashMap<>();

    public NodeMessageRoutingState(IngestionNode node, ILogMessagesImporter forwarder, final float weight,
            final boolean isLocal) {
        this.node = node;
        this.forwarder = forwarder;
        this.weight = weight;
        this.isLocal = isLocal;
        
        // Local meters are named without a node, while remote meters are also tagged with their
        // node.
        if (isLocal) {
            this.selectedTimesMeter = RoutingStats.createPerSecondRateMeter("routing-local-node-selected-rate");
            this.selectedMessagesMeter = RoutingStats.createPerSecondRateMeter("routing-local-node-selected-message-rate");
        } else {
            this.selectedTimesMeter = RoutingStats.createPerSecondRateMeter("routing-node-selected-rate", node);
            this.selectedMessagesMeter = RoutingStats.createPerSecondRateMeter("routing-node-selected-message-rate", node);
        }        
    
        this.latestHealthMetrics = EMPTY_HEALTH_METRICS;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public IngestionNode getNode() {
        return node;
    }

    public void setNode(IngestionNode node) {
        this.node = node;
    }

    public ILogMessagesImporter getForwarder() {
        return forwarder;
    }

    /**
     * Records one selection on the first meter and the message count on the second; for example,
     * markSelected(50) adds 1 and 50.
     */
    public void markSelected(int messages) {
        selectedTimesMeter.mark();
        selectedMessagesMeter.mark(messages);
    }

    public Meter getSelectedTimesMeter() {
        return selectedTimesMeter;
    }

    public Meter getSelectedMessagesMeter() {
        return selectedMessagesMeter;
    }

    public boolean getIsLocal() {
        return isLocal;
    }
    
    public void setHealthMetrics(final Map<HealthMetric, Double> healthMetrics) {
        // A null map is replaced by the empty map; a non-null map is stored by reference and not
        // copied, so later changes the caller makes to it show here.
        this.latestHealthMetrics = (healthMetrics == null) ? EMPTY_HEALTH_METRICS : healthMetrics;
    }
    
    public Map<HealthMetric, Double> getHealthMetrics() {
        return this.latestHealthMetrics;
    }
}
