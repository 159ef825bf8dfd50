/*
 * Tags log messages with an event type by clustering them through the injected LeoManager. Each
 * message's cluster id, when one is returned, is written into an "event_type" string field. The
 * leaders changed during the batch are then handed back to the manager's local cluster model.
 * processAndInstrument runs the base class's processing only while the manager reports itself
 * enabled. Otherwise the list passes through untouched.
 */
package com.vmware.loginsight.ingestion.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.spock.leo.LeoLeader;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.util.EventTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class LeoProcessor extends AbstractLogMessagesMutator {

    private final LeoManager leo;

    public LeoProcessor(LeoManager leo) {
        this.leo = leo;
    }
    @Override
    public List<LogMessage> mutate(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {
        // Batches whose stage range starts above 10000 are returned as given, with no clustering
        // and no model update.
        if (processingStageRange.first > 10000) {
            return messages;
        }
        // Collects the leaders changed by processWithDelay across the whole batch, so the model is
        // updated once rather than once per message.
        List<LeoLeader<Long>> updatedLeaders = new ArrayList<>(messages.size());
        for (LogMessage m: messages) {
            cluster(m, updatedLeaders);
        }

        leo.updateLocalClusterModel(updatedLeaders);
        return messages;
    }

    @Override
    public List<LogMessage> processAndInstrument(List<LogMessage> messages, Pair<Integer, Integer> processingStageRange) {
        if (leo.isEnabled()) {
            return super.processAndInstrument(messages, processingStageRange);
        } else {
            return messages;
        }
    }

    private void cluster(LogMessage m, List<LeoLeader<Long>> updatedLeaders) {
        Long clusterId = leo.processWithDelay(m, updatedLeaders);
        // A null id writes no field for that message.
        if (clusterId != null) {
            // Start position -1 marks the field as not located in the original text, which
            // LogMaskRule treats as an unpositioned field.
            m.putToFields("event_type",
                    new LogField()
                            .setType(FieldType.STRING)
                            .setValue(EventTypeUtil.writeFieldValue(clusterId))
                            .setStartPosition(-1));
        }
    }
}
