/*
 * Appends the message lists of other onto dest when the two contexts are compatible, and returns
 * false without touching dest otherwise. Compatible means equal parser names, with empty matching
 * only empty, and the same presence of unparsed and of parsed lists.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StringUtils;

public class MessageParsingContextUtil {
  public static boolean tryMerge(MessagesParsingContext dest, MessagesParsingContext other) {
    if (StringUtils.empty(dest.getParserName())) {
      if (!StringUtils.empty(other.getParserName())) {
        return false;
      }
    }
    else if (!dest.getParserName().equals(other.getParserName())) {
      return false;
    }
    
    // True when exactly one side has unparsed messages; merging proceeds only when both have them
    // or neither does.
    if (dest.isSetUnparsedMessages() && !other.isSetUnparsedMessages() ||
        !dest.isSetUnparsedMessages() && other.isSetUnparsedMessages()) {
      return false;
    }
    
    if (dest.isSetParsedMessages() && !other.isSetParsedMessages() ||
        !dest.isSetParsedMessages() && other.isSetParsedMessages()) {
      return false;
    }

    if (dest.isSetUnparsedMessages()) {
      // Other's messages go after dest's own, in order; dest keeps its own parser name and
      // fallback timestamp.
      dest.getUnparsedMessages().addAll(other.getUnparsedMessages());
    }
    if (dest.isSetParsedMessages()) {
      dest.getParsedMessages().addAll(other.getParsedMessages());
    }
    
    return true;
  }
}
