/*
 * Submits a parsing request for import; returns a boolean and may throw IOException.
 */
package com.vmware.loginsight.ingestion.importer;

import java.io.IOException;

public interface ILogImportRequestDispatcher {
    boolean submit(MessagesParsingContext request) throws IOException;
}
