/*
 * Splits a log stream into multi-line events, each one starting at a line with a parseable
 * timestamp. Between calls, currentTimestamp carries the timestamp of the line the reader is on:
 * setInputStream primes it from the first line, and nextEvent uses it for the entry it returns and
 * then stores the timestamp of the line that ended that event. A zero timestamp is treated as
 * none, so such a line becomes its own entry. Events stop at the next timestamped line, at an
 * empty line, or at the maxCharsToRead limit, and are cut to maxMessageSize.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.io.InputStream;

public class TimestampEventFinder extends EventFinder {

   public final static String FINDER_NAME = "timestamp-event";
   private long currentTimestamp;
   /**
    * The no-argument constructor keeps this parser; the other constructor replaces it.
    */
   private TimestampParser timestampParser = new TimestampParser("yyyy-MMM-dd HH:mm:ss", 
         TimestampParser.DEFAULT_YEAR, "+0000");
   
   private static final LogInsightMetrics metrics = LogInsightMetrics.getInstance();
   /**
    * Counts entries whose text was cut to maxMessageSize, once per entry.
    */
   private static final Counter truncatedMessages = 
         metrics.createCounter(TimestampEventFinder.class, "truncated-events");
      
   public TimestampEventFinder(TimestampParser timestampParser)
         throws IOException, InvalidParserException {
      this.timestampParser = timestampParser;
      this.currentTimestamp = 0;
   }

   public TimestampEventFinder() throws IOException, InvalidParserException {
      this.currentTimestamp = 0;
   }

   @Override
   public void setInputStream(InputStream input, long startOffset, long maxCharsToRead)
         throws IOException
   {
      super.setInputStream(input, startOffset, maxCharsToRead);
      // setInputStream must run before nextEvent so that currentTimestamp matches the first line.
      currentTimestamp = timestampParser.parseTimestampToMills(flr.peekCurrent());
   }

   @Override
   public Entry nextEvent() throws IOException {
      boolean truncated = false;
      
      // The file can be processed only to maxCharsToRead
      
      long position = flr.position();
      String line = flr.peekCurrent();
      // A line is usable only if its last character lies within maxCharsToRead. For example,
      // position 990 and length 20 give 1009, which is past a limit of 1000, so no event is
      // returned.
      if (line == null || position + line.length() - 1 > maxCharsToRead) {
         return null;
      }
      
      
      // Skip empty lines before the event
      if (line != null && line.trim().isEmpty()) {
         // Leading blank lines are consumed, and the timestamp is parsed again from the first
         // non-blank line, because the stored value came from a blank one.
         while (line.trim().isEmpty()) {
            line = flr.readLine();
            position = flr.position();
            
            if (line != null && position + line.length() - 1 > maxCharsToRead) {
               // oh.. we reached the end
               line = null;
            }
            
            if (line == null) {
               // We reached the end of the file
               break;
            }
         }
         currentTimestamp = timestampParser.parseTimestampToMills(line);
      }
      
      if (line != null && currentTimestamp == 0) {
         // The next entry does not start from a timestamp. 
         // Return this first line, and read from the next line the timestamp
         if (line.length() > maxMessageSize) {
            line = line.substring(0, maxMessageSize);
            truncatedMessages.inc();
         }
         // The untimed line is returned alone with timestamp 0, and the reader moves on so that
         // the next call starts with the following line's timestamp ready.
         Entry entry = new Entry(line, position, 0);
         line = flr.readLine();
         currentTimestamp = timestampParser.parseTimestampToMills(line);            
         return entry;
      }

      StringBuilder retval = new StringBuilder();
      long newTimestamp = 0;

      if (line != null) {
 
         if (line.length() < maxMessageSize) {
            retval.append(line).append("\n");
         } else {
            retval.append(line.substring(0, maxMessageSize));
            truncated = true;
         }
         
         // The loop stops at the first line that ends the event. That line's timestamp is kept in
         // newTimestamp, and it stays 0 when the stop was a blank line or the limit.
         while ((line = flr.readLine()) != null) {
            
            if (flr.position() + line.length() - 1 > maxCharsToRead) {
               break;
            }

            newTimestamp = timestampParser.parseTimestampToMills(line); 
            
            if (newTimestamp != 0) {
               break;
            }
            
            // An empty line ends the event
            if (line.trim().isEmpty()) {
               break;
            }

            // Check whether maxMessageLength will be reached if appending this line
            if (!truncated) {
               // Once truncated, further lines are still read to find the end of the event but are
               // not added. Example: with a limit of 10, text so far 'abcdef\n' (7) and the line
               // 'ghijk' make 12, so only 'ghi' is added.
               if (retval.length() + line.length() < maxMessageSize) {
                  retval.append(line);
                  retval.append("\n");
               } else {
                  // Append as many as possible and stop
                  int len = maxMessageSize - retval.length();
                  retval.append(line.substring(0, len));
                  truncated = true;
               }
            }
         }
      }
      
      if (retval.length() == 0) {
         return null;
      } else {
         if (truncated) {
            truncatedMessages.inc();
         }
         
         // If the string ends with a \n -- remove that character
         if (retval.charAt(retval.length() - 1) == '\n') {
            retval.deleteCharAt(retval.length() - 1);
         }
         
         Entry entry = new Entry(retval.toString(), position, currentTimestamp);
         // The timestamp of the line that stopped the loop becomes the next event's timestamp, so
         // that line is not parsed twice.
         currentTimestamp = newTimestamp;
         return entry;
      } 
   }
}
