package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.List;

/**
 * This processor observes log message events. This type of processors should not modify any event.
 *
 *
 */
public abstract class AbstractLogMessagesObserver extends AbstractLogMessagesProcessor {

    @Override
    protected List<LogMessage> process(List<LogMessage> logEvents, Pair<Integer, Integer> processingStage) {
        // Returns null rather than the list, so callers of processAndInstrument must accept null
        // as "no change".
        observe(logEvents);
        return null;
    }

    /**
     * Must not modify the log message objects.
     *
     * @param logEvents
     */
    public abstract void observe(List<LogMessage> logEvents);
}
