/*
 * Holds an unparsed message together with a flag for RFC 5424 format and its size in bytes.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.ingestion.importer.UnparsedMessage;

class SyslogMessage {

    final UnparsedMessage message;
    final boolean rfc5424;
    final long bytes;

    SyslogMessage(UnparsedMessage message, boolean rfc5424, long bytes) {
        this.message = message;
        this.rfc5424 = rfc5424;
        this.bytes = bytes;
    }
}
