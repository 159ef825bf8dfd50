package com.vmware.log.forwarder.syslog;

import com.vmware.ingestion.dataflow.Event;

/**
 * Poison pill to stop processing of messages further once destroy method of
 * SyslogEventHandler is invoked
 *
 */
public class PoisonPill extends Event{
}
