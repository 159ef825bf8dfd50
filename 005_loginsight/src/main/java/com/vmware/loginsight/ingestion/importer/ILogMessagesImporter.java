/*
 * Imports log messages, either raw messages with a source id and timestamp or already parsed
 * LogMessage objects, reporting a boolean result.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.io.IOException;
import java.util.List;

public interface ILogMessagesImporter {

    boolean importMessages(List<UnparsedMessage> messages, String sourceId, long timeStamp) throws IOException;

    boolean importMessages(List<LogMessage> messages) throws IOException;
}
