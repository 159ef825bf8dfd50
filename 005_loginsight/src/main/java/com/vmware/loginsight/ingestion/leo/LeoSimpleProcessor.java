/*
 * Clusters every message of a batch with a private Leo instance built over its own ClusterModel,
 * and prints how many event types that model holds. The list is returned as given.
 */
package com.vmware.loginsight.ingestion.leo;

import com.vmware.loginsight.commons.Printable;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.Leo;

import java.io.PrintStream;
import java.util.List;

public class LeoSimpleProcessor extends AbstractLogMessagesMutator implements Printable {

    /**
     * The model belongs to this processor alone and keeps growing across batches, so print reports
     * the total seen so far.
     */
    private final Leo leo = new Leo(null, 10, 0.6f, new ClusterModel());

    @Override
    public List<LogMessage> mutate(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {
        // Same cutoff: batches whose range starts above 10000 are not clustered.
        if (processingStageRange.first > 10000) {
            return messages;
        }
        for (LogMessage m: messages) {
            leo.cluster(m);
        }
        return messages;
    }

    @Override
    public void print(PrintStream out) {
        out.println("Num Event Types = " + this.leo.getClusterModel().size());
    }
}
