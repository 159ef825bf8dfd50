package com.vmware.loginsight.commons.parsedlog;

import com.vmware.loginsight.commons.thrift.StreamThriftDeserializer;
import com.vmware.loginsight.commons.thrift.StreamThriftSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Thrift serialization and de-serialization functions.
 */
public final class LogSerialization {
   /**
    * These IDs identify the borrower when segments are taken from and returned to the pool.
    */
   static final String SEGMENT_ID_SERIALIZE = LogSerialization.class.getSimpleName() + ".serializeMessages";
   static final String SEGMENT_ID_OUTPUT_STREAM = LogSerialization.class.getSimpleName() + "::SerializedSegmentOutputStream";
   
   /**
    * Action taking for one message.
    */
   public interface IMessageAction {
      /**
       * Process one LogMessage. 
       * 
       * @param msg The LogMessage object to be processed.
       * @return True if more messages are needed; false if it will stop here.
       */
      public boolean onMessage(LogMessage msg) throws IOException;
   }
   
   /**
    * OutputStream that record current cursor position, and initialize the segment for collect the data.
    */
   public static class SerializedSegmentOutputStream extends OutputStream {
      /**
       * The segment for rely the data for transformation. 
       */
      SerializedSegment seg;
      
      /**
       * Current write cursor position of the seg.
       */
      protected int pos;
      
      /**
       * Initialize the seg from the parameter.
       * @param seg
       */
      public SerializedSegmentOutputStream(SerializedSegment seg) {
         this.seg = seg;
         // Starts with capacity for one average-sized message of this segment type.
         this.seg.allocate(SerializedSegment.getAverageSizeForType(seg.getType()));
      }
   
      /**
       * Write the data in the byte form.
       */
      public void write(int b) throws IOException {
         // When the array is full, a segment sized pos plus one average is borrowed and the
         // written bytes are copied into it. It is then swapped with seg, and newSeg goes back to
         // the pool. For example, with an average of 4096, the first growth at pos 4096 asks for
         // 8192 bytes.
         if (pos >= seg.get().length) {
            SerializedSegment newSeg = SerializedSegment.borrowFromPool(seg.getType(), SEGMENT_ID_OUTPUT_STREAM);
            newSeg.allocate(pos + SerializedSegment.getAverageSizeForType(seg.getType()));
            newSeg.append(seg.get(), seg.getSize());
            seg.swap(newSeg);
            newSeg.returnToPool(SEGMENT_ID_OUTPUT_STREAM);
         }
         seg.get()[pos] = (byte) b;
         pos++;
         // The size always equals pos, so readers see only bytes written so far.
         seg.setSize(pos);
      }
   }

   /**
    * Assertion function for valid segment and offset
    */
   private static void assertValidSegmentAndOffset(SerializedSegment segment, int offset) throws IOException {
      // An offset past the written data cannot start a message.
      if (segment.getSize() < offset) {
         throw new IOException("Data is invalid, offset " + offset + " is larger than data length " + segment.getSize());
      }
      // Offsets above 134217728 (2^27, i.e. 128 MiB) are rejected as corrupt.
      if (offset > 134217728) {
         throw new IOException("Data is invalid, offset " + offset + " is greater than max segment size " + 134217728);
      }
   }

   /**
    * Deserializes one of the serialized messages. The Log message will be returned in message action interface.
    * 
    * @param segment
    *           The data to be deserialized
    * @param msgId
    *           The message id to be returned
    * @param action
    *           The action taker with input LogMessage
    * @return True if message action continues, otherwise False. See
    *         {@link IMessageAction#onMessage(LogMessage)}.
    * @throws IOException
    *            If encounters error when parsing the data
    */
   public static boolean deserializeMessage(SerializedSegment segment, int msgId, IMessageAction action) throws IOException {
      // An out-of-range id throws here, whereas deserializeMessages adds null instead.
      if (msgId < 0 || msgId >= segment.getMessageCount()) {
         throw new IOException("Data is invalid, message id of " + msgId +
               " is outside serialized data range " + segment.getMessageCount());
      }
   
      int offset = segment.getOffsetValue(msgId);
      assertValidSegmentAndOffset(segment, offset);
      // The stream runs from this message's offset to the end of the data. Only the next message
      // is read from it.
      ByteArrayInputStream stream = new ByteArrayInputStream(segment.get(), offset, segment.getSize() - offset);
      StreamThriftDeserializer<LogMessage> deserializer = new StreamThriftDeserializer<LogMessage>(stream, LogMessage.class);
      try {
         // The deserializer is closed even if the action throws.
         return action.onMessage(deserializer.next());
      } finally {
         deserializer.close();
      }
   }

   /**
    * Deserializes serialized messages to the output.
    * 
    * @param segment
    *           The data to be deserialized
    * @param msgIds
    *           The message IDs to be requested
    * @return A list of requested log messages. A null value will be added if a message is not found.
    * @throws IOException
    *            If encounters error when parsing the data
    */
   public static List<LogMessage> deserializeMessages(SerializedSegment segment, List<Integer> msgIds) throws IOException {
      List<LogMessage> msgs = new ArrayList<LogMessage>(msgIds.size());
      for (int i = 0; i < msgIds.size(); ++i) {
         int msgId = msgIds.get(i);
         // A null placeholder keeps the result aligned with msgIds by position.
         if (msgId < 0 || msgId >= segment.getMessageCount()) {
            msgs.add(null);
            continue;
         }
         final int offset = segment.getOffsetValue(msgId);
         assertValidSegmentAndOffset(segment, offset);
         ByteArrayInputStream stream = new ByteArrayInputStream(segment.get(), offset, segment.getSize() - offset);
         StreamThriftDeserializer<LogMessage> deserializer = new StreamThriftDeserializer<LogMessage>(stream, LogMessage.class);
         LogMessage msg = deserializer.next();
         msgs.add(msg);
         deserializer.close();
      }
      return msgs;
   }

   /**
    * Serializes arbitrary number of LogMessages in the list.
    *
    * @param messages
    *           A number of messages to be serialized
    * @return The serialized bytes
    * @throws IOException
    *            If there is any IO error while doing serialization.
    */
   public static SerializedSegment serializeMessages(List<LogMessage> messages) throws IOException {
      SerializedSegment.SegmentType type;
      // The segment type depends only on the count: null or fewer than 1000 messages gives
      // partial, and 1000 or more gives decompressed.
      if (messages == null || messages.size() < 1000) {
         type = SerializedSegment.SegmentType.partial;
      } else {
         type = SerializedSegment.SegmentType.decompressed;
      }
      SerializedSegment segment = SerializedSegment.borrowFromPool(type, SEGMENT_ID_SERIALIZE);
      // A null or empty list still returns a pooled segment, with a message count of 0.
      if (messages == null || messages.isEmpty()) {
         segment.setMessageCount(0);
         return segment;
      }
   
      final int nMsgs = messages.size();
      if (nMsgs < 1) {
         throw new IllegalArgumentException("can't serialize " + nMsgs + " messages");
      }
      segment.setMessageCount(nMsgs);
      SerializedSegmentOutputStream stream = new SerializedSegmentOutputStream(segment);
      StreamThriftSerializer<LogMessage> serializer = new StreamThriftSerializer<LogMessage>(stream);
      for (int i = 0; i < nMsgs; ++i) {
         // The offset is recorded before each message is written, so entry i is message i's first
         // byte. For example, messages of 40 and 55 bytes get offsets 0 and 40.
         segment.setOffset(i, stream.pos);
         serializer.serialize(messages.get(i));
      }
      stream.flush();
      stream.close();
   
      return segment;
   }
   
   /**
    * Deserialize the whole segment to a list of LogMessages.
    *
    * @param segment The segment to be deserialized
    * @return A list of log messages stored in the segment
    * @throws IOException if fails to read the segment
    */
   public static List<LogMessage> deserializeSegment(SerializedSegment segment) throws IOException {
      // Reads messages sequentially from byte 0 until next() returns null; the offset table is not
      // used.
      List<LogMessage> messages = new ArrayList<LogMessage>(segment.getMessageCount());
      ByteArrayInputStream stream = new ByteArrayInputStream(segment.get(), 0, segment.getSize());
      StreamThriftDeserializer<LogMessage> deserializer = new StreamThriftDeserializer<LogMessage>(stream, LogMessage.class);
      LogMessage m;
      while ((m = deserializer.next()) != null) {
         messages.add(m);
      }
      deserializer.close();
      return messages;
   }
   
}
