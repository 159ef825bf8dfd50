/*
 * Holds the shared constants of the events and aggregated-events REST API: request parameter
 * names, JSON keys, defaults and limits, URL path patterns and field-name tables. The static block
 * fills the numeric-field set and both alias maps once, when the class loads. It builds the
 * reverse alias map from the forward one, so the two stay consistent.
 */
package com.vmware.loginsight.api.providers.events;

import com.vmware.loginsight.analytics.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class APIConstants {

   public final static String URI_ENCODING = StandardCharsets.US_ASCII.name();

   public final static Locale FIELD_NAME_LOCALE = Locale.ENGLISH;

   /**
    * Thirty seconds in milliseconds, i.e. 30000.
    */
   public final static long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(30L);

   public final static int DEFAULT_LIMIT = 100;

   public static final int MAX_AGGREGATED_EVENTS_LIMIT = 2000;

   public static final int MAX_EVENTS_LIMIT = 20000;

   /**
    * Five minutes in milliseconds, 300000; the default bin width below works out to 5000.
    */
   public final static long DEFAULT_TIME_RANGE = TimeUnit.MINUTES.toMillis(5L);

   public final static long DEFAULT_TIMESTAMP_BIN_WIDTH = TimeUnit.SECONDS.toMillis(5L);

   public final static String ALL_TIMESTAMP_BIN_WIDTH_KEY = "all";

   /**
    * Named as the counterpart of the "all" bin-width key above.
    */
   public final static long ALL_TIMESTAMP_BIN_WIDTH_VALUE = 9223372036828800000L;

   /**
    * This is a regular expression, not a literal path: the version segment matches one or more
    * digits, so "/api/v1/events" and "/api/v12/events" both match.
    */
   public final static String EVENTS_API_PATH_PREFIX = "/api/v[0-9]+/events";

   public final static String AGGREGATED_EVENTS_API_PATH_PREFIX = "/api/v[0-9]+/aggregated-events";

   public final static String MESSAGES_LIST_KEY = "messages";

   public final static String EVENTS_LIST_KEY = "events";

   public final static String PARSER_NAME_KEY = "parserName";

   public final static String FIELD_NAME_KEY = "name";

   public final static String FIELD_CONTENT_KEY = "content";

   public final static String FIELD_LENGTH_KEY = "length";

   public final static String FIELD_START_POSITION_KEY = "startPosition";

   public final static String TEXT_KEY = "text";

   public final static String TIMESTAMP_KEY = "timestamp";

   public final static String FIELDS_KEY = "fields";



   /**
    * Same string as TIMEOUT_KEY further down; both names carry "timeout".
    */
   public final static String FLUSH_TIMEOUT_KEY = "timeout";

   public final static String RESPONSE_STATUS_KEY = "status";

   public final static String RESPONSE_MESSAGE_KEY = "message";

   public final static String RESPONSE_INGESTED_KEY = "ingested";



   public static final String RESPONSE_TIMEOUT_DETAILS = "Request timeout expired";

   /**
    * Derived as one above the code of ErrorCode.UNKNOWN, so it moves whenever that code changes.
    */
   public static final int RESPONSE_TIMEOUT_ID = ErrorCode.UNKNOWN.code + 1;



   public static final String TIMESTAMP_FIELD = "timestamp";

   public static final String SOURCE_FIELD = "source";


   public final static String TIMEOUT_KEY = "timeout";

   public final static String LIMIT_KEY = "limit";

   public final static String VIEW_KEY = "view";

   public final static String CONTENT_PACK_FIELDS_KEY = "content-pack-fields";

   public final static String AGGREGATION_FUNCTION_KEY = "aggregation-function";

   public final static String AGGREGATION_FIELD_KEY = "aggregation-field";

   public final static String GROUP_BY_BIN_WIDTH_KEY = "bin-width";

   public final static String GROUP_BY_BINS_KEY = "bins";

   public final static String GROUP_BY_BIN_SEPARATOR = ",";

   public final static String GROUP_BY_KEY = "group-by-field";

   public final static String ORDER_BY_FUNCTION_KEY = "order-by-function";

   public final static String ORDER_BY_FIELD_KEY = "order-by-field";

   public final static String ORDER_BY_DIRECTION_KEY = "order-by-direction";

   public final static String ORDER_BY_DESC = "DESC";

   public final static String ORDER_BY_ASC = "ASC";

   public final static String ORDER_BY_NONE = "NONE";

   public final static String CONTENT_PACK_FIELD_DELIMETER = ":";


   /**
    * Filled in the static block, where it receives only the timestamp field.
    */
   public final static Set<String> NUMERIC_FIELDS = new HashSet<>();

   public final static Map<String, String> FIELD_ALIASES;

   public final static Map<String, String> FIELD_ALIASES_REVERSE;


   static {
      NUMERIC_FIELDS.add(TIMESTAMP_FIELD);

      FIELD_ALIASES = new HashMap<>();
      FIELD_ALIASES_REVERSE = new HashMap<>();

      FIELD_ALIASES.put("__li_source_path", SOURCE_FIELD);

      // Inverts each alias after all forward entries are in place. If two aliases shared a target
      // field, the one iterated last would win in the reverse map. With the single entry here, the
      // reverse map holds "source" to "__li_source_path".
      for ( Map.Entry<String, String> entry : FIELD_ALIASES.entrySet() ) {
         FIELD_ALIASES_REVERSE.put(entry.getValue(), entry.getKey());
      }
   }

}
