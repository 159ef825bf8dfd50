/*
 * Contract for accepting one syslog message; returns whether it was accepted.
 */
package com.vmware.loginsight.ingestion.syslog;

public interface ISyslogConsumer {
    boolean enqueue(SyslogMessage message);
}
