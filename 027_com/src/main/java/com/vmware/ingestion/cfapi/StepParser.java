package com.vmware.ingestion.cfapi;

import com.vmware.ingestion.dataflow.Event;

public interface StepParser {

    String LI_MESSAGE_FIELD_ID = "id_log_intelligence_message";

    // the id field is renamed to id_log_intelligence_message, other keys are kept
    static String transformEventFieldKey(final String key) {
        if ("id".equals(key)) {
            return LI_MESSAGE_FIELD_ID;
        } else {
            return key;
        }
    }
    /**
     * Returns the next event, or null once the input is exhausted.
     */
    Event parseNext();
}
