/*
 * Builds a MessagesParsingContext from raw messages. Without a parser name the messages are
 * converted at once into LogMessages; with a name they are kept unparsed together with that name
 * for later parsing. The fallback timestamp is set in both cases.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.ArrayList;
import java.util.List;

public class MessagesParsingContextHelper {
  public static MessagesParsingContext fromUnparsedMessages(List<UnparsedMessage> unparsedMessages, String parserName, long fallbackTimestamp) {
    MessagesParsingContext context = new MessagesParsingContext();
    
    if (StringUtils.empty(parserName)) {
      context.setParsedMessages(convertToParsed(unparsedMessages, fallbackTimestamp));
    }
    else {
      context.setUnparsedMessages(unparsedMessages);
      context.setParserName(parserName);
    }
    context.setFallbackTimestamp(fallbackTimestamp);
    return context;
  }
  
  /**
   * Produces one LogMessage per input, in the same order, copying text, timestamp, fields,
   * non-indexed fields and incoming address. A message with no timestamp of its own gets
   * fallbackTimestamp.
   */
  protected static List<LogMessage> convertToParsed(List<UnparsedMessage> unparsed, long fallbackTimestamp) {
    List<LogMessage> parsed = new ArrayList<LogMessage>(unparsed.size());
    for (UnparsedMessage u : unparsed) {
      LogMessage p = new LogMessage();
      p.setOriginalText(u.getText());
      if (u.isSetTimestamp()) {
        p.setTimestamp(u.getTimestamp());
      }
      else {
        p.setTimestamp(fallbackTimestamp);
      }
      if (u.isSetFields()) {
        for (MessageField f : u.getFields()) {
          Pair<String, LogField> r = LogStructUtility.toLogField(f, u.getText());
          // The first field to convert to a given name wins, and a later duplicate or an empty
          // converted name is dropped. The null check covers a message whose field map is not yet
          // created before its first put.
          if (StringUtils.notEmpty(r.first) && (p.getFields() == null || !p.getFields().containsKey(r.first))) {
            p.putToFields(r.first, r.second);
          }
        }
      }
      p.setNonIndexedFields(u.getNonIndexedFields());
      p.setIncomingAddress(u.getIncomingAddress());
      parsed.add(p);
    }
    return parsed;
  }
}
