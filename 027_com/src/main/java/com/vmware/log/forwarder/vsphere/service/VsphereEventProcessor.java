/*
 * Turns a batch of vSphere events for one VC into forwarder events and advances that VC's
 * watermark. The watermark is moved to the last event's creation time and to a hash of its
 * message, and stored in the scheduler's shared map before the batch is converted. During
 * conversion, an event matching the previous watermark's time and hash clears everything built so
 * far, so only events after it are sent. Each message carries a syslog-style text line, its
 * timestamp, event type, source host, optional user, VM name and long description, plus the VC's
 * user tags.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.vsphere.dto.EventDetail;
import com.vmware.log.forwarder.vsphere.dto.VsphereEventsWatermark;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventEx;

import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereEventProcessor {

   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private static String MD5 = "MD5";
   public static String TEXT = "text";
   public static String TIMESTAMP = "timestamp";
   public static String VC_DETAILS = "vc_details";
   public static String VC_VM_NAME = "vc_vm_name";
   public static String LI_SOURCE_PATH = "__li_source_path";
   public static String VC_EVENT_TYPE = "vc_event_type";
   public static String VC_USERNAME = "vc_username";

   public static List<com.vmware.ingestion.dataflow.Event> processEvents(List<com.vmware.vim25.Event> events,
                                           VsphereEventsWatermark watermark,
                                           Map<String, String> tags,
                                           Hashtable<String, EventDetail> eventDetail,
                                           String hostname, String id) {
      // The old values are kept for the duplicate check because the watermark object is updated
      // before the loop.
      long prevLastEventTime = watermark.eventTime;
      String prevLastEventHash = watermark.eventHash;

      if (!events.isEmpty()) {
         // The last event in the list becomes the new watermark.
         Event e = events.get(events.size() - 1);
         watermark.eventTime = e.getCreatedTime().toGregorianCalendar().getTimeInMillis();
         watermark.eventHash = hashString(e.getFullFormattedMessage(), hostname);
      }
      // Stored even for an empty batch, so a default watermark built by collect is kept for the
      // next run.
      VsphereEventsCollectionScheduler.watermarks.put(id, watermark);
      List<com.vmware.ingestion.dataflow.Event> messages = new ArrayList<>();

      for (com.vmware.vim25.Event event : events) {
         long timeStamp = event.getCreatedTime().toGregorianCalendar().getTimeInMillis();
         String rawMessage = event.getFullFormattedMessage();
         // E.g. for events x, y, z where y matches the old watermark, x is built, then cleared at
         // y, and only z is returned.
         if (timeStamp == prevLastEventTime && prevLastEventHash.equals(hashString(rawMessage, hostname))) {
            // This is the last event already sent in the previous run; drop it
            // together with everything collected before it.
            messages.clear();
         } else {
            String userName = event.getUserName();
            // The full class name is the default; extended events use their own type id instead.
            String eventType = event.getClass().getName();
            String eventHost = hostname;

            if (event instanceof EventEx) {
               eventType = ((EventEx) event).getEventTypeId();
            }

            // The source path is the event's host when it names one, otherwise the VC hostname.
            if (event.getHost() != null && event.getHost().getName() != null && !event.getHost().getName().isEmpty()) {
               eventHost = event.getHost().getName();
            }

            StringBuilder messageText = new StringBuilder();

            // The text reads "<formatted time> <VC hostname> vcenter-server: <message>".
            messageText.append(toFormattedDate(timeStamp));
            messageText.append(" ");
            messageText.append(hostname);
            messageText.append(" ");
            messageText.append("vcenter-server: ");
            messageText.append(rawMessage);

            com.vmware.ingestion.dataflow.Event e = new com.vmware.ingestion.dataflow.Event();
            if (userName != null && !userName.isEmpty()) {
               e.put(VC_USERNAME, userName);
            }
            e.put(VC_EVENT_TYPE, eventType);
            e.put(LI_SOURCE_PATH, eventHost);
            if (event.getVm() != null && event.getVm().getName() != null && !event.getVm().getName().isEmpty()) {
               e.put(VC_VM_NAME, event.getVm().getName());
            }

            if (tags != null) {
               for (Map.Entry<String, String> entry : tags.entrySet()) {
                  e.put(entry.getKey(), entry.getValue());
               }
            }

            EventDetail detail = eventDetail.get(eventType);
            // Fall back to the simple name of the event type
            if (detail == null) {
               // E.g. "a.b.FooEvent" is retried as "FooEvent", matching the simple-name keys of
               // the description table.
               int lastDot = eventType.lastIndexOf('.');
               if (lastDot != -1) {
                  detail = eventDetail.get(eventType.substring(lastDot + 1));
               }
            }
            if (detail != null) {
               String longDescription = detail.getLongDescription();
               if (!longDescription.isEmpty()) {
                  // Collapses runs of whitespace, such as a line break followed by indentation,
                  // into single spaces.
                  longDescription = longDescription.replaceAll("\\s+", " ");
                  e.put(VC_DETAILS, longDescription);
               }
            }

            e.put(TEXT, messageText.toString());
            e.put(TIMESTAMP, Long.valueOf(timeStamp));
            messages.add(e);
         }
      }
      return messages;
   }

   private static String hashString(String s, String hostname) {
      byte[] hash = null;
      try {
         // The digest bytes are turned into a String only so they can be compared for equality
         // with the stored hash.
         hash = MessageDigest.getInstance(MD5).digest(s.getBytes());
      } catch (NoSuchAlgorithmException e) {
         logger.warn("[" + hostname + "] No such hash algorithm. Use String value as hash " + s, e);
      }
      // Without MD5 the message itself serves as the hash, which still works for the equality
      // check.
      return hash != null ? new String(hash) : s;
   }

   private static String toFormattedDate(long milliseconds) {
      Date date = new Date(milliseconds);
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      return formatter.format(date);
   }

}
