package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.Progress;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.NumericalUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.commons.web.FacetingFieldSet;
import com.vmware.loginsight.highlighting.LogMessageHighlighter;
import com.vmware.loginsight.highlighting.MessageToken;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.web.display.MessagePreview;
import com.vmware.loginsight.web.display.MessagePreviewGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

// Formats search results into formats suitable for the front end (json, csv download).
// It is important that all results returned to the client are ordered in the same way.
// In particular, the table column names must match the values in the columns, otherwise
// data is misplaced in the table.

public class LogSearchResultsFormatter {

   /**
    * Pairs a field's JSON object with the start position, length and name used to order fields
    * within a message.
    */
   protected static class FieldWrapper implements Comparable<FieldWrapper> {
      private final int startPos;
      private final int valLength;
      private final String name;
      private final ObjectNode fieldObj;

      private FieldWrapper(MessageField mf, ObjectNode fieldObj) {
         this.startPos = mf.getStartPosition();
         this.valLength = mf.getLength();
         this.name = mf.getName();
         this.fieldObj = fieldObj;
      }

      private FieldWrapper(Map.Entry<String, LogField> f, ObjectNode fieldObj) {
         this.startPos = f.getValue().getStartPosition();
         // For map entries, the length is the length of the field's value.
         this.valLength = f.getValue().getValue().length();
         this.name = f.getKey();
         this.fieldObj = fieldObj;
      }

      @Override
      public int compareTo(FieldWrapper o) {
         // Position and length decide only when at least one side has a known position. A negative
         // (unknown) position is smaller than any known one, so fields missing from the text sort
         // first. For example, a field at position -1 against one at 10 gives diff -11.
         if (startPos >= 0 || o.startPos >= 0) {
            int diff = startPos - o.startPos;
            if (diff != 0) {
               return diff;
            }
            // At the same start, the shorter value comes first: two fields at position 5 with
            // lengths 3 and 7 give diff -4.
            diff = valLength - o.valLength;
            if (diff != 0) {
               return diff;
            }
         }
         // With both positions unknown, or position and length tied, order by name ignoring case.
         // The case-sensitive compare breaks ties, so distinct names never compare as equal.
         int compare = name.compareToIgnoreCase(o.name);
         if (compare == 0) {
            compare = name.compareTo(o.name);
         }
         return compare;
      }

      protected String getName() {
         return name;
      }
   }

   /**
    * sort fields by location in the message, then by value length
    * if a location is unknown then sort by name field
    */
   public static List<Pair<String, LogField>> sortFields(Map<String, LogField> fields) {
      // The wrapper is built with no JSON object here and serves only as the sort key. An empty
      // map gives an empty list.
      List<Pair<FieldWrapper, Map.Entry<String, LogField>>> sortedFields = new ArrayList<>();
      for (Map.Entry<String, LogField> entry : fields.entrySet()) {
         sortedFields.add(new Pair(new FieldWrapper(entry, null), entry));
      }
      Collections.sort(sortedFields, new Comparator<Pair<FieldWrapper, Map.Entry<String, LogField>>>() {
         @Override
         public int compare(Pair<FieldWrapper, Map.Entry<String, LogField>> o1, Pair<FieldWrapper,
                                                                                     Map.Entry<String, LogField>> o2) {
            return o1.getFirst().compareTo(o2.getFirst());
         }
      });

      List<Pair<String, LogField>> sortedPairs = new ArrayList<>();
      for (Pair<FieldWrapper, Map.Entry<String, LogField>> item : sortedFields) {
         sortedPairs.add(new Pair(item.getSecond().getKey(), item.getSecond().getValue()));
      }

      return sortedPairs;
   }

   // Extract and package messages for a query result that is a series of messages sorted by time.
   // Also extract a list of static and regex fields used by the messages and return these along with the messages.
   // Also return a list of the regex / static facets that are available for constructing queries with the returned messages.
   public static ObjectNode messagesToJsonObject(SearchResults searchResults, String piqlQuery,
         int from, boolean fromWebservices, Collection<FacetingField> nullableAdditionalFacetingFields)
         throws Exception {

      List<MessageIdTimestamp> messageIdTimestamps = searchResults.getMessageResults().getMsgIds();
      // One less than the last message's timestamp. The loop below stops at the first message
      // carrying exactly this value, so the list as given is not cut short unless a message has
      // it. An empty list gives 0.
      long toTimestamp = messageIdTimestamps.size() != 0 ?
            messageIdTimestamps.get(messageIdTimestamps.size() - 1).getTimestamp() - 1 : 0;
      return messagesToJsonObject(searchResults, piqlQuery, from, fromWebservices,
         nullableAdditionalFacetingFields, toTimestamp);
   }

   /**
    * Converts the provided search results into JSON, optionally requesting HTML text for the message previews.
    */
   public static ObjectNode messagesToJsonObject(SearchResults searchResults, String piqlQuery,
         long from, boolean fromWebservices, boolean includeHtml,
         Collection<FacetingField> nullableAdditionalFacetingFields, long toTimestamp) throws Exception
   {
      ObjectNode jsonObj = JsonUtils.newObject();

      MessageSearchResults messageResults = searchResults.getMessageResults();
      int msgIdSize = messageResults.getMsgIdsSize();
      long totalHits = messageResults.getTotalHits();
      // from and to are reported as 0 when there are no message ids. Otherwise, from 100 with 25
      // ids gives resultsTo 124.
      long resultsFrom = msgIdSize == 0 ? 0 : from;
      long resultsTo = msgIdSize == 0 ? 0 : resultsFrom + msgIdSize - 1;

      jsonObj.put("from", resultsFrom);
      // True only when there are message ids and totalHits exceeds resultsTo.
      jsonObj.put("hasMoreResults", msgIdSize != 0 && totalHits > resultsTo);

      // Read the messages that corresponds to the IDs.
      List<MessageIdTimestamp> messageIds = messageResults.getMsgIds();
      List<MessagePreview> previews = new MessagePreviewGenerator().retrieveMessagePreviews(messageIds,
            piqlQuery, includeHtml);

      // Find the matches and fill in fields
      int count = addMessagesAndFieldsToJsonObject(previews, piqlQuery, fromWebservices,
            nullableAdditionalFacetingFields, jsonObj, toTimestamp);

      // Uses the number of messages actually written, not msgIdSize, since the cutoff may stop
      // early. For example, from 100 with 20 written gives to 119. With none written, to is from -
      // 1.
      jsonObj.put("to", from + count - 1);

      return jsonObj;
   }

   /**
    * HTML text is requested only when not called from web services (GUI mode).
    */
   public static ObjectNode messagesToJsonObject(SearchResults searchResults, String piqlQuery,
         long from, boolean fromWebservices, Collection<FacetingField> nullableAdditionalFacetingFields,
         long toTimestamp) throws Exception
   {
      // HTML previews are requested exactly when the caller is not a web service.
      return messagesToJsonObject(searchResults, piqlQuery, from, fromWebservices, !fromWebservices,
                                  nullableAdditionalFacetingFields, toTimestamp);
   }

   protected static int addMessagesAndFieldsToJsonObject(List<MessagePreview> previews, String piqlQuery,
         boolean fromWebservices, Collection<FacetingField> nullableAdditionalFacetingFields, ObjectNode jsonObj)
      throws Exception {
      long toTimestamp = previews.size() != 0 ? previews.get(previews.size() - 1).getMessageIdTimestamp().getTimestamp() - 1 : 0;
      return addMessagesAndFieldsToJsonObject(previews, piqlQuery, fromWebservices, nullableAdditionalFacetingFields, jsonObj, toTimestamp);
   }

   protected static int addMessagesAndFieldsToJsonObject(List<MessagePreview> previews, String piqlQuery,
         boolean fromWebservices, Collection<FacetingField> nullableAdditionalFacetingFields, ObjectNode jsonObj,
         long toTimestamp) throws Exception {

      ArrayNode messages = JsonUtils.newArray();
      // Built once from the query and reused to locate matches in every message.
      LogMessageHighlighter highlighter = new LogMessageHighlighter(piqlQuery);

      // Build a map of the faceting fields.  As we process all of the static fields and regex fields, if we find
      // any that aren't already in the faceting fields map, add them.
      Collection<FacetingField> facetingFields = new FacetingFieldSet();

      int count = 0;
      for (MessagePreview msgPreview : previews) {
         // Stops at the first message with the cutoff timestamp, dropping it and all later ones.
         // count covers only the messages written, and the caller uses it to set "to".
         if (msgPreview.getMessageIdTimestamp().getTimestamp() == toTimestamp) {
            // happens if a result set gets trimmed during processing
            break;
         }
         count++;
         ObjectNode messageObj = JsonUtils.newObject();
         LogMessage highlightedMessage = msgPreview.message;

         if (!fromWebservices) {
            // These are only required by web-client
            MessageIdTimestamp msgIdTimestamp = msgPreview.messageIdTimestamp;
            // Client-side ids are written only when a bucket id is present. Otherwise the message
            // has no msgId, bucketId or segOffset keys.
            if (msgIdTimestamp != null && msgIdTimestamp.getBucketId() != null) {
               messageObj.put("msgId", msgIdTimestamp.getMsgId());
               messageObj.put("bucketId", msgIdTimestamp.getBucketId().getUuid());
               messageObj.put("segOffset", msgIdTimestamp.getSegOffset());
            }

            if (highlightedMessage.getFields() != null) {
               LogField eventTypeField = highlightedMessage.getFields().get("event_type");
               if (eventTypeField != null) {
                  messageObj.put("eventType", eventTypeField.getValue());
               }
            }
         }

         messageObj.put("text", highlightedMessage.getOriginalText());
         messageObj.put("timestamp", msgPreview.messageIdTimestamp.getTimestamp());

         if (highlightedMessage.getRelatedUrls() != null) {
            ArrayNode relatedUrls = JsonUtils.newArray();
            for (Map.Entry<String, String> entry : highlightedMessage.getRelatedUrls().entrySet()) {
               ObjectNode urlObject = JsonUtils.newObject();
               urlObject.put("label", entry.getKey());
               urlObject.put("url", entry.getValue());
               relatedUrls.add(urlObject);
            }
            messageObj.set("relatedUrls", relatedUrls);
         }

         List<FieldWrapper> messageFields = new ArrayList<>();
         // Static fields go to both client kinds. Regex fields are added only for web services,
         // and additional extracted fields for both.
         staticFieldsToJsonObjects(highlightedMessage, fromWebservices, messageFields, facetingFields);

         // for webservice, also return the regex extracted fields
         if (fromWebservices) {
            extractedFieldsToJsonObjects(highlightedMessage.getRegexFields(), fromWebservices, messageFields, facetingFields);
         }
         extractedFieldsToJsonObjects(highlightedMessage.getAdditionalExtractedFields(), fromWebservices, messageFields, facetingFields);

         ArrayNode fieldsArr = JsonUtils.newArray();
         // Sorting puts the fields in the order they appear in the message, using FieldWrapper's
         // ordering.
         Collections.sort(messageFields);
         for (FieldWrapper wrapper : messageFields) {
            fieldsArr.add(wrapper.fieldObj);
         }
         messageObj.set("fields", fieldsArr);


         // Matching terms are only returned to web service clients
         if (fromWebservices) {
            Collection<List<MessageToken>> terms = highlighter.locateMatches(highlightedMessage);
            ArrayNode matchesArr = JsonUtils.newArray();
            for (List<MessageToken> tokens : terms) {
               ArrayNode tokenArr = JsonUtils.newArray();
               for (MessageToken token : tokens) {
                  tokenArr.add(token.toJson());
               }
               matchesArr.add(tokenArr);
            }
            messageObj.set("matchingTerms", matchesArr);
         }
         messages.add(messageObj);
      }
      jsonObj.set("messages", messages);

      // Web service clients do not get faceting fields
      if (!fromWebservices) {
         // Get the facets that are available for constructing queries that return only these messages.
         if (nullableAdditionalFacetingFields != null) {
            // add any additional faceting fields that may be needed
            for (FacetingField f : nullableAdditionalFacetingFields) {
               facetingFields.add(f);
            }
         }
         jsonObj.set("facetingFields", facetingFieldsToJsonArray(facetingFields));
      }

      return count;
   }

   // Extract the raw message strings from a search response
   public static List<String> messagesToRawMessages(MessageSearchResults messageResults) {
      List<String> rawMessages = new LinkedList<String>();
      for (MessageIdTimestamp message : messageResults.getMsgIds()) {
         LogMessage logMessage = message.getMsgContent();
         rawMessages.add(logMessage.getOriginalText());
      }
      return rawMessages;
   }

   // return blank if can't find the field
   public static String retrieveMessageFieldContentForCsv(FacetingField key, List<FieldWrapper> messageFields) {
      // The first field whose internal name equals the column's wins. A column the message
      // lacks gives an empty cell.
      for (FieldWrapper f : messageFields) {
         if (key.getInternalName().equals(f.fieldObj.get("internalName").textValue())) {
            return f.fieldObj.get("value").textValue();
         }
      }
      return "";
   }

   // Extract and package messages for a query result into comma separated format suitable for exporting
   // optionally including metadata columns (message id, bucket id, segment offset) in the export
   public static List<Iterable<String>> messagesToCsv(SearchResults searchResults, String piqlQuery, int from,
         boolean includeMetaFields, Collection<FacetingField> nullableAdditionalFacetingFields) {

      List<MessageIdTimestamp> messageIdTimestamps = searchResults.getMessageResults().getMsgIds();
      long toTimestamp = messageIdTimestamps.size() != 0 ?
            messageIdTimestamps.get(messageIdTimestamps.size() - 1).getTimestamp() - 1 : 0;

      return messagesToCsv(searchResults, piqlQuery, from,
                           includeMetaFields, nullableAdditionalFacetingFields,
                           toTimestamp);

   }

   /**
    * Convert messages to CSV format
    */
   public static List<Iterable<String>> messagesToCsv(SearchResults searchResults, String piqlQuery, int from,
                                                      boolean includeMetaFields, Collection<FacetingField> nullableAdditionalFacetingFields,
                                                      long toTimestamp) {
      MessageSearchResults messageResults = searchResults.getMessageResults();

      // Read the messages that correspond to the IDs.
      List<MessageIdTimestamp> messageIds = messageResults.getMsgIds();
      List<MessagePreview> previews = new MessagePreviewGenerator().retrieveMessagePreviews(messageIds, piqlQuery, false);

      return addMessagesAndFieldsToCsv(previews, includeMetaFields, nullableAdditionalFacetingFields, toTimestamp);
   }

   public static List<Iterable<String>> addMessagesAndFieldsToCsv(List<MessagePreview> previews,
         boolean includeMetaFields, Collection<FacetingField> nullableAdditionalFacetingFields) {

      long toTimestamp = previews.size() != 0 ? previews.get(previews.size() -1).getMessageIdTimestamp().getTimestamp() -1 : 0;
      return addMessagesAndFieldsToCsv(previews, includeMetaFields, nullableAdditionalFacetingFields, toTimestamp);
   }

   /**
    *
    * @param previews the messages to export
    * @param includeMetaFields  if bucketId, messageId and segment offset should be included
    * @param nullableAdditionalFacetingFields a set of faceting fields unique to the query terms to include
    * @param toTimestamp processing stops at the first message with this timestamp
    * @return the header row followed by one row per message
    */
   public static List<Iterable<String>> addMessagesAndFieldsToCsv(List<MessagePreview> previews,
                                                                  boolean includeMetaFields, Collection<FacetingField> nullableAdditionalFacetingFields,
                                                                  long toTimestamp) {
      FacetingField CSV_TIMESTAMP_FIELD = new FacetingField("timestamp");
      FacetingField CSV_MESSAGE_FIELD = new FacetingField("text");

      FacetingField CSV_META_MSGID_FIELD = new FacetingField("__li_msgid");
      FacetingField CSV_META_BUCKETID_FIELD = new FacetingField("__li_bucketId");
      FacetingField CSV_META_SEGMENTOFFSET_FIELD = new FacetingField("__li_segmentOffset");
      // Created per call. Times are written in GMT to the millisecond, so 0 formats as 1970-01-01
      // 00:00:00.000.
      SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

      // Find the matches and fill in fields
      List<Iterable<String>> csvRows = new ArrayList<>();

      // Build a map of the faceting fields.  As we process all of the static fields and regex fields, if we find
      // any that aren't already in the faceting fields map, add them.
      Collection<FacetingField> facetingFields = new FacetingFieldSet();
      // Timestamp and text are added before any message field. The meta columns are added only
      // when includeMetaFields is set.
      facetingFields.add(CSV_TIMESTAMP_FIELD);
      facetingFields.add(CSV_MESSAGE_FIELD);

      if (includeMetaFields) {
         facetingFields.add(CSV_META_MSGID_FIELD);
         facetingFields.add(CSV_META_BUCKETID_FIELD);
         facetingFields.add(CSV_META_SEGMENTOFFSET_FIELD);
      }

      // This first pass only fills facetingFields, so the header built below already holds every
      // column before any row is written. The row pass makes the same calls on the same messages,
      // so it meets the same fields again.
      for (MessagePreview msgPreview : previews) {
         if (msgPreview.getMessageIdTimestamp().getTimestamp() == toTimestamp) {
            // happens if a result set gets trimmed during processing
            break;
         }

         List<FieldWrapper> messageFields = new ArrayList<>();
         staticFieldsToJsonObjects(msgPreview.message, false, messageFields, facetingFields);
         extractedFieldsToJsonObjects(msgPreview.message.getAdditionalExtractedFields(), false,
                                      messageFields, facetingFields);
      }


      // add header
      ArrayList<String> headerRow = new ArrayList<>();
      for (FacetingField field : facetingFields) {
         headerRow.add(field.getDisplayName());
      }
      csvRows.add(headerRow);

      for (MessagePreview msgPreview : previews) {
         // Must stop at the same cutoff as the first pass, or the header and the rows would cover
         // different sets of messages.
         if (msgPreview.getMessageIdTimestamp().getTimestamp() == toTimestamp) {
            // happens if a result set gets trimmed during processing
            break;
         }

         ArrayList<String> row = new ArrayList<>();
         LogMessage highlightedMessage = msgPreview.message;

         List<FieldWrapper> messageFields = new ArrayList<>();
         // Passing true here only leaves out the GUI-only keys of the field objects. The faceting
         // fields are built the same way whatever the flag, so the columns don't change.
         staticFieldsToJsonObjects(highlightedMessage, true, messageFields, facetingFields);
         extractedFieldsToJsonObjects(highlightedMessage.getAdditionalExtractedFields(), true,
                                      messageFields, facetingFields);

         // add every column for each message. blank if the column has no value for this message
         for (FacetingField field : facetingFields) {
            // The fixed columns are matched by equals on the field objects created above. Every
            // other column is looked up by internal name in this message's fields.
            if (field.equals(CSV_TIMESTAMP_FIELD)) {
               Long millis = msgPreview.messageIdTimestamp.getTimestamp();
               row.add(dateFormatter.format(new Date(millis)));
            } else if (field.equals(CSV_MESSAGE_FIELD)) {
               row.add(highlightedMessage.getOriginalText());
            } else if (includeMetaFields && field.equals(CSV_META_MSGID_FIELD)) {
               row.add(Integer.toString(msgPreview.messageIdTimestamp.getMsgId()));
            } else if (includeMetaFields && field.equals(CSV_META_BUCKETID_FIELD)) {
               row.add(msgPreview.messageIdTimestamp.getBucketId().getUuid());
            } else if (includeMetaFields && field.equals(CSV_META_SEGMENTOFFSET_FIELD)) {
               row.add(Long.toString(msgPreview.messageIdTimestamp.getSegOffset()));
            } else {
               row.add(retrieveMessageFieldContentForCsv(field, messageFields));
            }
         }
         csvRows.add(row);
      }
      return csvRows;
   }

   public static void staticFieldsToJsonObjects(LogMessage message, boolean fromWebservices,
         Collection<FieldWrapper> nullableMessageFields,
         Collection<FacetingField> facetingFields)
   {
      // A message without fields adds neither field objects nor faceting fields.
      if (!message.isSetFields()) {
         return;
      }

      for (Map.Entry<String, LogField> entry : message.getFields().entrySet()) {
         String fieldName = entry.getKey();
         boolean isSource = LogStructUtility.isLogSource(fieldName);

         /*
          * We only want display the fields that:
          * a. is the source field
          * b. or is user facing fields
          */
         if (!isSource && LogStructUtility.isInternalName(fieldName)) {
            continue;
         }
         LogField field = entry.getValue();
         String fieldVal = field.getValue();
         // The JSON and the faceting field use the lower-cased name, while the FieldWrapper keeps
         // the name as stored in the map.
         String fieldNameLower = fieldName.toLowerCase();

         // field objects are only built when a collection for them is given
         if (nullableMessageFields != null) {
            ObjectNode fieldObj = JsonUtils.newObject();
            fieldObj.put("internalName", fieldNameLower);
            Pair<String, String> name = LogStructUtility.internalNameToDisplayName(fieldNameLower);
            fieldObj.put("displayNamespace", name.getFirst());
            fieldObj.put("displayName", name.getSecond());
            fieldObj.put("value", fieldVal);

            if (!fromWebservices) {
               ConstraintFieldType type;
               // An event type field takes precedence over the number check.
               if (LogStructUtility.isEventTypeField(fieldNameLower)) {
                  type = ConstraintFieldType.EVENT_TYPE;
               } else {
                  type = ConstraintFieldType.STRING;
                  if (LogStructUtility.fieldIsNumber(fieldVal)) {
                     type = ConstraintFieldType.NUMBER;
                  }
               }
               fieldObj.put("fieldType", type.name());
               fieldObj.put("isExtracted", false);
               // A field with a negative start position was not found in the text and is marked as
               // meta.
               fieldObj.put("isMeta", field.startPosition < 0);
            }

            int startPos = field.getStartPosition();
            // startPosition is written only when the position is known.
            if (startPos >= 0) {
               fieldObj.put("startPosition", startPos);
            }
            nullableMessageFields.add(new FieldWrapper(entry,fieldObj));
         }

         ConstraintFieldType constraintType = ConstraintFieldType.STRING;
         FacetingField f = new FacetingField(fieldNameLower, constraintType);
         if (LogStructUtility.isEventTypeField(fieldName)) {
            f.setFieldType(ConstraintFieldType.EVENT_TYPE);
         }
         else if (LogStructUtility.fieldIsNumber(fieldVal)) {
            f.setFieldType(ConstraintFieldType.NUMBER);
         }
         facetingFields.add(f);
      }
   }

   public static void extractedFieldsToJsonObjects(List<MessageField> extractedFields,
         boolean fromWebservices, Collection<FieldWrapper> nullableMessageFields,
         Collection<FacetingField> facetingFields)
   {
      // A null list adds nothing.
      if (extractedFields != null) {
         for (MessageField field : extractedFields) {
            String fieldName = field.getName();
            String fieldVal = field.getContent();

            if (nullableMessageFields != null) {
               ObjectNode fieldObj = JsonUtils.newObject();
               // Extracted field names are used as given, not lower-cased.
               fieldObj.put("internalName", fieldName);
               Pair<String, String> unencodedName = LogStructUtility.internalNameToDisplayName(fieldName);
               fieldObj.put("displayNamespace", unencodedName.getFirst());
               fieldObj.put("displayName", unencodedName.getSecond());
               fieldObj.put("value", fieldVal);

               if (!fromWebservices) {
                  ConstraintFieldType type = LogStructUtility.fieldIsNumber(fieldVal) ? ConstraintFieldType.NUMBER :
                        ConstraintFieldType.STRING;
                  fieldObj.put("fieldType", type.name());
                  fieldObj.put("isExtracted", true);
                  fieldObj.put("isMeta", field.startPosition < 0);
               }

               int startPos = field.getStartPosition();
               if (startPos >= 0) {
                  fieldObj.put("startPosition", startPos);
               }

               nullableMessageFields.add(new FieldWrapper(field,fieldObj));
            }

            // Extracted faceting fields are only ever STRING or NUMBER, never EVENT_TYPE.
            FacetingField f = new FacetingField(fieldName, ConstraintFieldType.STRING);
            f.setIsExtracted(true);
            if (LogStructUtility.fieldIsNumber(fieldVal)) {
               f.setFieldType(ConstraintFieldType.NUMBER);
            }
            facetingFields.add(f);
         }
      }
   }

   // Extract and package messages for a query result that calls for aggregated groups.
   public static ObjectNode groupedResultsToJsonObject(SearchResults searchResults) {
      ObjectNode jsonObj = JsonUtils.newObject();
      GroupSearchResults groupResults = searchResults.getGroupResults();

      // from and to are 0 without group rows. For example, from 20 with 10 groups gives to 29, and
      // hasMoreResults holds when totalGroups exceeds 29.
      boolean hasHits = groupResults.getGroupByValues() != null && groupResults.getGroupByValues().size() > 0;
      int totalHits = groupResults.getTotalGroups();
      int resultsFrom = hasHits ? groupResults.getFrom() : 0;
      int resultsTo = hasHits ? groupResults.getGroupByValues().size() + resultsFrom - 1 : 0;

      jsonObj.put("from", resultsFrom);
      jsonObj.put("to", resultsTo);
      jsonObj.put("hasMoreResults", totalHits > resultsTo);

      if (hasHits) {
         // Build headers from group by and select fields
         ArrayNode headers = JsonUtils.newArray();
         // Headers list the group-by fields and then the select fields. Each row below keeps that
         // order: group-by values first, then select results.
         List<String> fields = groupResults.getGroupByFields();
         for (String fieldName : fields) {
            headers.add(fieldName);
         }

         fields = groupResults.getSelectFields();
         for (String fieldName : fields) {
            headers.add(fieldName);
         }

         ArrayNode rows = JsonUtils.newArray();
         // Advanced once per group-by row, so there must be one select result list per row. If
         // there are fewer, next() throws NoSuchElementException.
         Iterator<List<SelectResult>> resultsIter = groupResults.getGroupSelectResults().iterator();

         // Process the rows
         for (List<String> groupByVals : groupResults.getGroupByValues()) {
            Iterator<String> groupByValsIter = groupByVals.iterator();
            ArrayNode row = JsonUtils.newArray();

            while (groupByValsIter.hasNext()) {
               String val = groupByValsIter.next();
               row.add(val);
            }

            Iterator<SelectResult> selIter = resultsIter.next().iterator();
            while (selIter.hasNext()) {
               SelectResult result = selIter.next();
               LogStructUtility.addToJsonArray(row, result, false);
            }
            rows.add(row);
         }

         ObjectNode tableObj = JsonUtils.newObject();
         tableObj.set("headers", headers);
         tableObj.set("rows", rows);
         jsonObj.set("table", tableObj);
      }

      return jsonObj;
   }



   public static ArrayNode facetingFieldsToJsonArray(Collection<FacetingField> facetingFields) {
      ArrayNode facetingFieldsArr = JsonUtils.newArray();

      if (facetingFields != null) {
         for (FacetingField ff : facetingFields) {
            facetingFieldsArr.add(ff.toJson());
         }
      }

      return facetingFieldsArr;
   }

   public static String getSearchExceptionMessage(Exception e) {
      return I18nUtil.getMessage("com.vmware.loginsight.web.search.LogSearchResultsFormatter.problemWithSearch",
            new Object[0]);
   }

   // Calculate the time taken and return in the message we want.
   // Only return up to 1 decimal place
   // Return '0' if the value is 0
   public static String getTimeTakenSecondsFormatted(long timeTakenMillis) {
      float timeTakenSec = (float) timeTakenMillis / 1000;
      // Zero returns "0" directly and skips the float formatting.
      if (timeTakenSec == 0) {
         return "0";
      }
      return String.valueOf(NumericalUtils.truncateFloat(timeTakenSec, 1));
   }

   /**
    * addProgressToJsonObject adds the progress of a long running query to the json object.
    * The percentage is clamped to a number between 0.0 and 1.0
    * Do not add to json obj if percentage is NaN
    */
   public static void addProgressToJsonObject(Progress progressObj, ObjectNode dataObj) {
      // A null progress leaves dataObj unchanged.
      if (progressObj != null) {
         double progress = progressObj.getPercentage();
         // NaN must be checked before clamping, because Math.max(0.0, NaN) is NaN and would pass
         // through. After clamping, 1.3 becomes 1.0 and -0.2 becomes 0.0.
         if (!Double.isNaN(progress)) {
            progress = Math.max(0.0, progress);
            progress = Math.min(progress, 1.0);
            dataObj.put("progress", progress);
         }
      }
   }
}
