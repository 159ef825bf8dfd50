package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

/**
 * This is a special raw syslog message construction.
 * In this mode, there are no additional structured data or modifications made to the forwarded message.
 * <p>
 * The original text is prefixed with the PRI and VERSION header (<14>1 unless the event
 * carries its own priority and version). The rest of the message is returned as-is.
 *
 */
public final class SyslogMessageSyslogRaw extends SyslogMessage {
    SyslogMessageSyslogRaw(LogMessage event) {
        super(event);

        assert hasSyslogOrigin(event) : "Invalid event format.";

        this.message = event.getOriginalText();
    }

    @Override
    public String construct() {
        // Uses the event's own client_syslog_priority and client_syslog_version when present,
        // otherwise the defaults; for example, priority 13 alone gives "<13>1".
        String priVersion = formPriVersion(this.priValue, this.version);

        if (StringUtils.empty(priVersion)) {
            priVersion = DEFAULT_PRI_VERSION;
        }

        StringBuilder result = new StringBuilder(priVersion);
        result.append(" ");
        // Reads the event directly rather than this.message, and appends the original text
        // untrimmed and unescaped.
        result.append(event.getOriginalText());

        return result.toString();
    }
}
