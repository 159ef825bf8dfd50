package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.spock.leo.LeoGuid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to convert to/from the {@link LeoGuid} and hex string
 * representation used by the Log Insight.
 */
public class EventTypeUtil {
   
   /**
    * Fixed "v4_" prefix used by writeFieldValue.
    */
   private static final String PREFIX = prefix((short) 4);
   private static final SpockDataFactory SPOCK_DATA = new SpockDataFactory();
   private static final Pattern THREAD_PATTERN = Pattern.compile("RexWorker-thread-\\d+");
   
   private static String prefix(short version) {
      return "v" + version + '_';
   }

   /**
    * Get the current version of the field value representation of a {@link LeoGuid}.
    * 
    * @param guid {@link Long} value of GUID
    * @return string like "v4_12345".
    */
   public static String writeFieldValue(Long guid) {
      // Hex is lower case without padding, so 26 gives "v4_1a". A null guid throws on unboxing.
      return PREFIX + Long.toHexString(guid);
   }

   /**
    * Get the current version of the field value representation of a
    * {@link LeoGuid} - an inverted version of {@link #toLeoGuid(String)}
    * 
    * @param guid {@link LeoGuid} to convert
    * @return string like "v4_12345".
    */
   public static String toFieldValue(LeoGuid guid) {
      // Uses the guid's own version, so version 3 gives a "v3_" prefix rather than the fixed one.
      return prefix(guid.version) + Long.toHexString(guid.guid);
   }

   /**
    * Extract the {@link LeoGuid} from the given field value representation; an
    * inverted version of {@link #toFieldValue(LeoGuid)}.
    * 
    * @param eventField field value as a string like "v4_12345"
    * @return {@link LeoGuid} retrieved
    * @throws SpockException if version or format is invalid
    */
   public static LeoGuid toLeoGuid(String eventField) throws SpockException {
      // split drops trailing empty parts, so "v4_" yields one part and is rejected like "v4" and
      // "v4_1_2".
      String[] results = eventField.split("_");
      if (results.length != 2) {
         throw new SpockException("Exception while parsing event type " + eventField + ": format is wrong");
      } else {
         String version = results[0];
         // The first character is dropped without being checked; only its presence is required, so
         // "x4_1a" parses as version 4.
         if (version.length() < 2) {
            throw new SpockException("Exception while parsing event type " + eventField + ": version number is missing");
         }
         String versionNumber = version.substring(1);
         String guid = results[1];
         try {
            // "v4_1a" gives version 4 and guid 26. Bad digits or out-of-range numbers raise
            // NumberFormatException in either parse.
            return new LeoGuid(Short.parseShort(versionNumber), Long.parseUnsignedLong(guid, 16));
         } catch (NumberFormatException e) {
            throw new SpockException("Exception while parsing event type " + eventField + ": " + e.getMessage());
         }
      }
   }
   
   /**
    * Return {@link #toLeoGuid(String)}, but if unsuccessful, return null without raising an
    * exception.
    * 
    * @param eventField field value as a string like "v4_12345"
    * @return {@link LeoGuid} retrieved
    */
   public static LeoGuid safeToLeoGuid(String eventField) {
      // Only SpockException is caught; a null argument still throws from split.
      try {
         return toLeoGuid(eventField);
      } catch (SpockException e) {
         return null;
      }
   }
   
   /**
    * The stored pattern of the event type given as a field value like "v4_12345".
    *
    * @throws SpockException if the value is malformed or the event type cannot be read
    */
   public static String getTypeDefinition(String eventField) throws SpockException {
      SpockData.EventType eventType = SPOCK_DATA.getSpockData().getEventType(toLeoGuid(eventField));
      if (eventType == null) {
         throw new SpockException("Unknown event type " + eventField);
      }
      return eventType.getPattern();
   }

   /**
    * Return a representation of {@link LeoGuid} nice for logging, composed of
    * original GUID plus the GUID in string form.
    * 
    * @param guid original GUID
    * @return "guid/guidInHex"
    */
   public static String forLog(long guid) {
      // Always version 4, matching PREFIX.
      return forLog(new LeoGuid((short) 4, guid));
   }
   
   /**
    * Return a representation of {@link LeoGuid} nice for logging, composed of
    * original GUID plus the GUID in string form.
    * 
    * @param guid {@link LeoGuid} to display
    * @return "guid/guidInHex"
    */
   public static String forLog(LeoGuid guid) {
      // Guid 26 at version 4 gives "26/v4_1a".
      return guid.guid + "/" + toFieldValue(guid);
   }
   
   /**
    * Return a representation of {@link LeoGuid} nice for logging, composed of
    * original GUID plus the GUID in number form.
    * 
    * @param guid the GUID in string form to display
    * @return "guid/guidInHex". If guid is invalid, return an error string.
    */
   public static String forLog(String guid) {
      try {
         // The decimal guid is followed by the string as given, so "v4_1a" gives "26/v4_1a".
         return toLeoGuid(guid).guid + "/" + guid;
      } catch (SpockException e) {
         return "[Invalid GUID " + guid + ": " + e + "]";
      }
   }

   public static String appendGuidToThread(String currentThreadName, LeoGuid guid) {
      // find() matches anywhere in the name and keeps only the matched part. So
      // "RexWorker-thread-3-v4_1a" is cut back to "RexWorker-thread-3" before the new value is
      // appended, and the name does not keep growing.
      Matcher matcher = THREAD_PATTERN.matcher(currentThreadName);
      if (matcher.find()) {
            String prefix = matcher.group();
            return prefix +  "-" + guid.toFieldValue();
      }else{
         // Names without the worker pattern are returned unchanged.
         return currentThreadName;
      }
  }
}
