/*
 * Test double for ILogMessagesImporter that records each import request instead of delivering it.
 * The fail and throwException flags simulate refusal and I/O failure; fail is checked first, so
 * with both set the call returns false without throwing. The helper checks flatten all recorded
 * batches in arrival order and compare them element by element with an expected list.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MockLogMessagesImporter implements ILogMessagesImporter {
  /**
   * Each list is guarded by synchronizing on itself, both when recording and when reading in the
   * check methods.
   */
  public final List<MessagesParsingContext> unparsedImportRequests = new ArrayList<MessagesParsingContext>();
  public final List<List<LogMessage>> parsedImportRequests = new ArrayList<List<LogMessage>>();

  public boolean fail = false;
  public boolean throwException = false;

  @Override
  public boolean importMessages(List<UnparsedMessage> messages, String parserName, long fallbackTimestamp) throws IOException {
    if (fail) {
      return false;
    }

    if (throwException) {
      throw new IOException("fail-foo");
    }

    // Unparsed requests are kept as contexts built from the same list, parser name and fallback
    // timestamp the caller passed.
    MessagesParsingContext context = new MessagesParsingContext(fallbackTimestamp);
    context.setUnparsedMessages(messages);
    context.setParserName(parserName);

    synchronized (unparsedImportRequests) {
      unparsedImportRequests.add(context);
    }
    return true;
  }

  @Override
  public boolean importMessages(List<LogMessage> messages) throws IOException {
    if (fail) {
      return false;
    }

    if (throwException) {
      throw new IOException("fail");
    }
    synchronized (parsedImportRequests) {
      parsedImportRequests.add(messages);
    }
    return true;
  }

  /**
   * Concatenates every recorded batch in order, then requires equal size and pairwise equality.
   * For example, batches [a, b] and [c] match [a, b, c] but not [c, a, b].
   */
  public boolean areAllParsedReceived(List<LogMessage> messages) {
    List<LogMessage> imported = new ArrayList<LogMessage>();
    synchronized (parsedImportRequests) {
      for (List<LogMessage> request : parsedImportRequests) {
        imported.addAll(request);
      }
    }

    if (messages.size() != imported.size()) {
      return false;
    }

    for (int i = 0; i < messages.size(); i++) {
      if (!messages.get(i).equals(imported.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same check as areAllParsedReceived, using the unparsed list of each recorded context.
   */
  public boolean areAllUnparsedReceived(List<UnparsedMessage> messages) {
    List<UnparsedMessage> imported = new ArrayList<UnparsedMessage>();
    synchronized (unparsedImportRequests) {
      for (MessagesParsingContext request : unparsedImportRequests) {
        imported.addAll(request.getUnparsedMessages());
      }
    }

    if (messages.size() != imported.size()) {
      return false;
    }

    for (int i = 0; i < messages.size(); i++) {
      if (!messages.get(i).equals(imported.get(i))) {
        return false;
      }
    }
    return true;
  }
}
