package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.repository.WriteResultFuture;

public interface IUnparsedLogImporter {

    /**
     * Parse and store messages to repository. Stateful implementation for tracking progress of individual tasks.
     *
     * @param messagesParsingContext raw messages to be parsed and imported
     * @param ingestionTaskInfo ingestion task info to track progress
     * @return future for ingesting item to repo
     */
    WriteResultFuture importMessages(MessagesParsingContext messagesParsingContext,
                                     IngestionTaskInfo ingestionTaskInfo);
}
