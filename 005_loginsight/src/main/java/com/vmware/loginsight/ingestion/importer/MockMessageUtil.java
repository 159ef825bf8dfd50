/*
 * Generates numbered placeholder messages for tests and sums the gauged size of such a batch. The
 * text is "Some message" plus a six-digit zero-padded index, so startIndex 5 and count 2 give
 * "Some message 000005" and "Some message 000006".
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;

import java.util.ArrayList;
import java.util.List;

public class MockMessageUtil {
  public static List<UnparsedMessage> generateUnparsedMessages(int startIndex, int count) {
    List<UnparsedMessage> unparsed = new ArrayList<UnparsedMessage>();
    for (int i = 0; i < count; i++) {
      UnparsedMessage message = new UnparsedMessage(String.format("Some message %06d", (startIndex + i)));
      unparsed.add(message);
    }
    return unparsed;
  }

  public static List<LogMessage> generateParsedMessages(int startIndex, int count) {
    List<LogMessage> parsed = new ArrayList<LogMessage>();
    for (int i = 0; i < count; i++) {
      LogMessage message = new LogMessage(100, String.format("Some message %06d", (startIndex + i)), null);
      parsed.add(message);
    }
    return parsed;
  }


  /**
   * Sums MessageSizeGaugeUtil.sizeOf over a fresh batch starting at index 0, which lets tests
   * compute what a batch of count messages weighs.
   */
  public static int sizeOfUnparsedBatch(int count) {
    List<UnparsedMessage> unparsed = generateUnparsedMessages(0, count);
    int size = 0;
    for (UnparsedMessage m : unparsed) {
      size += MessageSizeGaugeUtil.sizeOf(m);
    }
    return size;
  }

  /**
   * Parsed counterpart of sizeOfUnparsedBatch, built with the same indices and text.
   */
  public static int sizeOfParsedBatch(int count) {
    List<LogMessage> parsed = generateParsedMessages(0, count);
    int size = 0;
    for (LogMessage m : parsed) {
      size += MessageSizeGaugeUtil.sizeOf(m);
    }
    return size;
  }
}
