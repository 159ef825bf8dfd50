package com.vmware.loginsight.logparser;

import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a stream of lines into events. A subclass decides where one event ends and the next
 * begins; this base reads the lines and collects the events into messages.
 */
public abstract class EventFinder {

   /**
    * Events longer than this many chars are cut, set for all finders by configure.
    */
   private static int maxMessageSizeChars = RepositoryConfig.DEFAULT_MAX_MESSAGE_SIZE_CHARS;

   protected BufferedLineReader flr;

   /**
    * Stream offset past which no line is taken into an event.
    */
   protected long maxCharsToRead;

   protected int maxMessageSize = maxMessageSizeChars;

   public static void configure(int maxChars) {
      maxMessageSizeChars = maxChars;
   }

   /**
    * Starts reading at startOffset chars into the input; the first line is read ahead, so
    * flr.peekCurrent() holds it.
    */
   public void setInputStream(InputStream input, long startOffset, long maxCharsToRead) throws IOException {
      this.flr = new BufferedLineReader(input);
      this.maxCharsToRead = maxCharsToRead;
      this.maxMessageSize = maxMessageSizeChars;
      if (startOffset > 0) {
         flr.skip(startOffset);
      }
      flr.readLine();
   }

   public void setInputStream(InputStream input, long startOffset) throws IOException {
      setInputStream(input, startOffset, Long.MAX_VALUE);
   }

   /**
    * @return the next event, or null when the input or the allowed range is used up
    */
   public abstract Entry nextEvent() throws IOException;

   public List<UnparsedMessage> findMessages() throws IOException {
      return findMessages(Long.MAX_VALUE, Integer.MAX_VALUE, null);
   }

   /**
    * Reads events until maxMessagesToRead are found or their text reaches maxBytesToRead. The
    * position, when given, is set to the offset where the next call goes on.
    */
   public List<UnparsedMessage> findMessages(long maxBytesToRead, int maxMessagesToRead, ParsePosition position)
         throws IOException {
      List<UnparsedMessage> messages = new ArrayList<UnparsedMessage>();
      long read = 0;
      while (messages.size() < maxMessagesToRead && read < maxBytesToRead) {
         Entry entry = nextEvent();
         if (entry == null) {
            break;
         }
         messages.add(entry.unparsedMessage);
         read += entry.unparsedMessage.getText().length();
      }
      if (position != null) {
         position.setPosition(flr.position());
      }
      return messages;
   }
}
