/*
 * Pairs a LogMessage with its MessageIdTimestamp in final fields set once by the constructor,
 * readable both directly and through the two getters.
 */
package com.vmware.loginsight.web.display;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

public class MessagePreview {
  public final MessageIdTimestamp messageIdTimestamp;
  public final LogMessage message;

  public MessagePreview(MessageIdTimestamp messageIdTimestamp, LogMessage message) {
    this.messageIdTimestamp = messageIdTimestamp;
    this.message = message;
  }

  public LogMessage getMessage() {
    return message;
  }

  public MessageIdTimestamp getMessageIdTimestamp() {
    return messageIdTimestamp;
  }
}
