package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.List;

/**
 * This processor mutates log message events.
 */
public abstract class AbstractLogMessagesMutator extends AbstractLogMessagesProcessor {

    /**
     * Returns whatever mutate returns, which may be the same list or modified messages. Observers
     * return null here instead.
     */
    @Override
    protected List<LogMessage> process(List<LogMessage> logEvents, Pair<Integer, Integer> processingStageRange) {
        return mutate(logEvents, processingStageRange);
    }

    /**
     * @param logEvents
     * @return same messages as input, or modified versions
     */
    public abstract List<LogMessage> mutate(List<LogMessage> logEvents, Pair<Integer, Integer> processingStageRange);
}
