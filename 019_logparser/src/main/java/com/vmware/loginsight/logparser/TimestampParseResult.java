/*
 * Holds one timestamp match: whether it parsed, the DateTime, and the match's start and end
 * offsets, with null and -1 on failure.
 */
package com.vmware.loginsight.logparser;

import org.joda.time.DateTime;

public class TimestampParseResult {
   public final DateTime dateTime;
   public final int startPos;
   public final int endPos;
   public final boolean succeed;
   
   public TimestampParseResult(boolean succeed, DateTime dateTime, int startPos, int endPos) {
      this.dateTime = dateTime;
      this.startPos = startPos;
      this.endPos = endPos;
      this.succeed = succeed;
   }
}
