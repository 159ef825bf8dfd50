/*
 * Builds an API view of an alert history record by copying the source record's fields into a new
 * instance and adding human-readable time strings for the trigger time and for each timestamped
 * message.
 */
package com.vmware.loginsight.api.providers.alerts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.commons.DateTimeUtils;

class AlertHistoryRecordResponse extends AlertHistoryRecord {

    private final String triggerTimestampString;

    AlertHistoryRecordResponse(final AlertHistoryRecord record) {
        super();

        setAlertId( record.getAlertId() );
        setTriggerTimestamp( record.getTriggerTimestamp() );
        setResultUrl( record.getResultUrl() );
        setMessage( record.getMessages() );
        setAcknowledged( record.isAcknowledged() );

        // Formatted once, from the copied trigger time. The field is final, so a later
        // setTriggerTimestamp call does not update it.
        triggerTimestampString = DateTimeUtils.convertLongToFormattedDate( getTriggerTimestamp() );

        // add a formatted timestamp string to each message that has a timestamp
        final String timestampStr = "timestamp";
        final ArrayNode messages = getMessages();
        for ( JsonNode message : messages ) {
            // JsonNode.has(String) is true only for object nodes that hold that key, so the
            // ObjectNode cast below only sees objects. asLong gives 0 when the value cannot be
            // read as a number.
            if ( message.has( timestampStr ) ) {
                long timestamp = message.get( timestampStr ).asLong();
                String timestampString = DateTimeUtils.convertLongToFormattedDate( timestamp );
                ((ObjectNode) message).put( "timestampString", timestampString );
            }
        }

    }

    public String getTriggerTimestampString() {
        return triggerTimestampString;
    }
}
