package com.vmware.loginsight.ingestion.queue;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.forwarding.PendingMessages;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;

import java.util.List;

/**
 * Size estimates used as gauge values, not measured memory.
 */
public class MessageSizeGaugeUtil {
   /**
    * Estimated shallow size in bytes of a LogMessage.
    */
   public static final long LOG_MESSAGE_SHALLOW_SIZE = 80;

   /**
    * Estimated shallow size in bytes of an UnparsedMessage.
    */
   public static final long UNPARSED_MESSAGE_SHALLOW_SIZE = 64;

   /**
    * Estimated shallow size in bytes of a PendingMessages.
    */
   public static final long PENDING_MESSAGES_SHALLOW_SIZE = 8;

   /**
    * 10 * 1024 * 1024 = 10,485,760 bytes.
    */
   public static final int DISK_QUEUE_MAX_BLOCK_CAPACITY = 10 * 1024 * 1024;//10MB

   private MessageSizeGaugeUtil() {
   }

   public static long sizeOfParsedMessages(List<LogMessage> data) {
      if (data == null) {
         return 0;
      }
      // For example, two LogMessages with 100-char text and 3 indexed fields each give 2*80 +
      // 2*(200 + 336) = 1232.
      long r = data.size() * LOG_MESSAGE_SHALLOW_SIZE;
      for (LogMessage m : data) {
         r += sizeOf(m);
      }
      return r;
   }

   public static long sizeOfUnparsedMessages(List<UnparsedMessage> data) {
      if (data == null) {
         return 0;
      }
      long r = data.size() * UNPARSED_MESSAGE_SHALLOW_SIZE;
      for (UnparsedMessage m : data) {
         r += sizeOf(m);
      }
      return r;
   }

   public static long sizeOf(LogMessage m) {
      long r = 0;
      if (m.getOriginalText() != null) {
         // account only the char length of the text, two bytes per char
         r += (m.getOriginalText().length() * 2);
      }
      // estimated average of 112 bytes per indexed field
      r += m.getFieldsSize() * 112;

      // estimated average of 64 bytes per non-indexed field
      r += m.getNonIndexedFieldsSize() * 64;
      return r;
   }

   public static long sizeOf(UnparsedMessage m) {
      long r = 0;
      if (m.getText() != null) {
         r += (m.getText().length() * 2);
      }
      // estimated average of 64 bytes per indexed field
      r += m.getFieldsSize() * 64;

      // estimated average of 64 bytes per non-indexed field
      r += m.getNonIndexedFieldsSize() * 64;
      return r;
   }

   public static long sizeOf(PendingMessages m) {
      // A null messages list counts as 0.
      return PENDING_MESSAGES_SHALLOW_SIZE + sizeOfParsedMessages(m.messages);
   }

   /**
    * Splits a byte budget into equal blocks, rounding down. For example, 26,214,400 gives 3 blocks
    * of 8,738,133 bytes each.
    */
   public static int calcBlockCapacity(int bytesCapacity) {
      // The assertions run only with -ea. Without them, 0 yields one block of capacity 0.
      assert (bytesCapacity > 0);
      int maxBlockCount = calcMaxBlockCount(bytesCapacity);
      assert (maxBlockCount > 0);
      return (bytesCapacity / maxBlockCount);
   }

   public static int calcMaxBlockCount(int bytesCapacity) {
      assert (bytesCapacity > 0);
      // Ceiling division. Exactly 10,485,760 gives 1; one byte more gives 2.
      return ((bytesCapacity - 1) / DISK_QUEUE_MAX_BLOCK_CAPACITY) + 1;
   }

}
