/*
 * Stamps a LogUnit, its sections and their messages with ingestion metadata. That metadata is the
 * log id attribute, a section id per section, message ids numbered in sequence within each
 * section, the import time, and the earliest and latest positive message timestamps. Section ids
 * come from a counter that is guarded by the monitor of currentMaxMessageIds. The same map stores
 * each section's last used message id, so repeated fillMessageFields calls on one section keep
 * numbering where they stopped. The time bounds are merged under the object's own lock, and they
 * are written to the unit only by fillLogStartTimestamp and fillLogEndTimestamp, so those calls
 * belong after all messages are filled.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.LogID;
import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogSection;
import com.vmware.loginsight.commons.parsedlog.LogUnit;
import com.vmware.loginsight.commons.parsedlog.StringLogField;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for filling LogUnit metadata such as timestamps, log ID, message ID, etc.
 */
public class LogUnitFiller {
  private LogUnit parsedLog;
  private LogID logId;
  // Section ID is starting from 0.
  private Map<Integer, Integer> currentMaxMessageIds;
  // If no section, -1 is assigned to this field.
  private int maxSectionId;
  /**
   * Starts at Long.MAX_VALUE and only moves down when a message with a positive timestamp is
   * filled; fillLogStartTimestamp treats the untouched sentinel as "no timestamp seen".
   */
  private long startTime;
  /**
   * Mirror of startTime: starts at Long.MIN_VALUE and only moves up, and fillLogEndTimestamp skips
   * writing while it still holds the sentinel.
   */
  private long endTime;
  
  public LogUnitFiller(LogUnit parsedLog) {
    // Without a caller-supplied id the filler uses LogID -1, and the attribute is still written
    // with that id's string form.
    this(parsedLog, new LogID(-1L));
  }
  
  public LogUnitFiller(LogUnit parsedLog, LogID logId) {
    this.parsedLog = parsedLog;
    this.logId = logId;
    // Written at construction so the unit carries a log id attribute even if setLogId is never
    // called; setLogId overwrites it under the same key.
    parsedLog.putToAttributes("__li_logid", new StringLogField(logId.toString()));
    currentMaxMessageIds = new HashMap<>();
    maxSectionId = -1;
    startTime = Long.MAX_VALUE;
    endTime = Long.MIN_VALUE;
  }
  
  public LogID getLogId() {
    return logId;
  }

  public LogUnit getParsedLog() {
    return parsedLog;
  }
  
  public int newSection(LogSection section) {
    int sectionId;
    
    synchronized (currentMaxMessageIds) {
      // Pre-increment from the initial -1 makes the first section 0; the section's max message id
      // starts at -1 so its first message gets id 0.
      sectionId = ++maxSectionId;
      currentMaxMessageIds.put(sectionId, -1);
    }
    
    section.putToAttributes("__li_secid", new StringLogField(String.valueOf(sectionId)));
    if (section.getMessages() != null) {
      // A section with a null message list is still registered, and fillMessageFields can number
      // its messages later under the returned id.
      fillMessageFields(sectionId, section.getMessages());
    }
    return sectionId;
  }
  
  /**
   * Continues numbering from the section's stored max id, for example stored 2 plus three messages
   * gives ids 3, 4, 5 and stores 5 back. The section must already be in the map via newSection or
   * setCurrentMaxMessageId, because a missing key makes get return null and unboxing throws
   * NullPointerException.
   */
  public void fillMessageFields(int sectionId, List<LogMessage> messages) {
    int messageId;
    synchronized (currentMaxMessageIds) {
      messageId = currentMaxMessageIds.get(sectionId);
    }
    
    // Local copies let the loop track bounds without holding a lock; they are merged into the
    // fields afterwards.
    long minTime = startTime;
    long maxTime = endTime;
    boolean timeUpdated = false;
    
    for (LogMessage msg : messages) {
      messageId++;
      msg.putToFields("__li_msgid", new LogField(FieldType.INT, String.valueOf(messageId), FieldFlag.DEFAULT, -1));
      // Timestamps of zero or below count as unset: the message still gets an id but does not move
      // the bounds.
      if (msg.timestamp > 0) {
        if (msg.timestamp < minTime) {
          minTime = msg.timestamp;
          timeUpdated = true;
        }
        if (msg.timestamp > maxTime) {
          maxTime = msg.timestamp;
          timeUpdated = true;
        }
      }
    }
    
    if (timeUpdated) {
      synchronized (this) {
        // Compares again with the fields under the lock because another call may have widened them
        // after the local copies were taken.
        if (minTime < startTime) {
          startTime = minTime;
        }
        if (maxTime > endTime) {
          endTime = maxTime;
        }
      }
    }
    
    synchronized (currentMaxMessageIds) {
      // Stores the last id handed out; an empty list writes back the unchanged value.
      currentMaxMessageIds.put(sectionId, messageId);
    }
  }
  
  public void fillImportTime(Date time) {
    // Stored as epoch milliseconds in an indexed INT field.
    parsedLog.putToAttributes("__li_imptime",
        new LogField().setType(FieldType.INT).
        setValue(String.valueOf(time.getTime())).setFlag(FieldFlag.INDEX)                                                   
        );
  }

  public void fillImportTime() {
    // Same attribute as fillImportTime(Date), but taken from the current wall clock.
    long now = System.currentTimeMillis();
    parsedLog.putToAttributes("__li_imptime",
       new LogField().setType(FieldType.INT).
        setValue(String.valueOf(now)).setFlag(FieldFlag.INDEX)
        );
  }

  public void fillLogStartTimestamp() {
    // While no positive timestamp has been seen, no start attribute is written, rather than the
    // MAX_VALUE sentinel.
    if (startTime != Long.MAX_VALUE) {
      parsedLog.putToAttributes("__li_starttime",
          new LogField().setType(FieldType.INT).
          setValue(String.valueOf(startTime)).setFlag(FieldFlag.INDEX)                                                   
          );
    }
  }

  public void fillLogEndTimestamp() {
    if (endTime != Long.MIN_VALUE) {
      parsedLog.putToAttributes("__li_endtime",
          new LogField().setType(FieldType.INT).
          setValue(String.valueOf(endTime)).setFlag(FieldFlag.INDEX)                                                   
          );
    }
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }
  
  // Protected method to change log id.
  protected void setLogId(LogID logId) {
    this.logId = logId;
    // Rewrites the attribute so the unit stays in step with the new field value.
    parsedLog.putToAttributes("__li_logid", new StringLogField(logId.toString()));
  }
  
  // Protected method to get max section id.
  protected int getCurrentMaxSectionId() {
    return maxSectionId;
  }
  
  // Protected method to set current max message id of the given section.
  protected void setCurrentMaxMessageId(int sectionId, int messageId) {
    synchronized (currentMaxMessageIds) {
      // Raising the counter keeps newSection from later handing out an id set here; a lower
      // sectionId leaves the counter as it is.
      if (sectionId > maxSectionId) {
        maxSectionId = sectionId;
      }
      currentMaxMessageIds.put(sectionId, messageId);
    }
  }

  // Protected method to get current max message id of the given section.
  protected int getCurrentMaxMessageId(int sectionId) {
    // An unregistered sectionId makes get return null, which throws NullPointerException on
    // unboxing to int.
    return currentMaxMessageIds.get(sectionId);
  }

}
