/*
 * Carries a CF API event's original text with no header fields or structured data.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

public class SyslogMessageCFAPIRaw extends SyslogMessage {
    private boolean isRawForwarding = false;

    SyslogMessageCFAPIRaw(LogMessage event) {
        super(event);

        assert hasCFAPIOrigin(event) : "Invalid event format.";

        this.message = event.getOriginalText();
    }

    SyslogMessageCFAPIRaw(LogMessage event, boolean isRawForwarding) {
        super(event);

        assert hasCFAPIOrigin(event) : "Invalid event format.";

        this.isRawForwarding = isRawForwarding;
        this.message = event.getOriginalText();
    }

    @Override
    public String construct() {
        // Only the two-argument constructor sets this flag; createInstance passes true for the RAW
        // protocol, so the text goes out unchanged, otherwise behind "<14>1 ".
        if (this.isRawForwarding) {
            return this.message;
        } else {
            return DEFAULT_PRI_VERSION + " " + this.message;
        }
    }
}
