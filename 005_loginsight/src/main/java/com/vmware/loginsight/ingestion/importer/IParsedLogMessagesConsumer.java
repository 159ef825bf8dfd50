/*
 * Takes parsed log messages with their ingestion task info and returns a Future that yields the
 * write results for them.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.repository.WriteResult;

import java.util.List;
import java.util.concurrent.Future;

public interface IParsedLogMessagesConsumer {

    Future<List<WriteResult>> putMessages(List<LogMessage> messages, IngestionTaskInfo ingestionContext);
}
