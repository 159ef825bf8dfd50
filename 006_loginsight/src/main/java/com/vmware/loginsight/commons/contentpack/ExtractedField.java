/*
 * Models a regex-based field that pulls a named value out of log text, and converts it to and from
 * JSON. Parsing goes through the private fromJson, which fills the name, contexts, preset or
 * custom regex, saved id, namespace and content-pack flag, owner, info and constraints.
 * Serialization yields either a persistent form or an interactive-analytics form. The internal
 * name is kept in step with display name, namespace, auto-field id and event type: setting any of
 * those re-encodes it, and setting the internal name decodes it back into those four parts. The
 * constraints JSON is parsed lazily into keyword terms and filters, and these are cached until
 * setConstraints clears them. mergeFields folds incoming fields into a user's collection and
 * renames them on clashes.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class ExtractedField {

   private static final Logger logger = CustomLogger.getLogger(ExtractedField.class);


   private String displayName;
   private String namespace;
   private String internalName;
   private String info;
   private String constraints;

   private ExtractedFieldPreset regexPreset;
   private String customRegex;
   private String preContext = "";
   private String postContext = "";

   private String autoFieldId;
   private String eventType;

   private boolean fromContentPack;

   private UUID savedId;

   private User owner;

   /**
    * Filled lazily from constraints by getKeywordTerms and getFilters. Null means not parsed yet,
    * or the key was absent, or parsing failed. setConstraints resets both caches.
    */
   private String cachedKeywordTerms = null;
   private List<Constraint> cachedFilters = null;

   public static String JSON_FROM_CP = "fromContentPack";

   public static String JSON_CUSTOM_REGEX = "customRegex";

   public static String JSON_REGEX_PRESET = "regexPreset";
   public static String JSON_AUTO_FIELD_ID = "autoFieldId";
   public static String JSON_EVENT_TYPE = "eventType";
   public static String JSON_OWNER = "owner";
   public static String JSON_SAVED_ID = "savedId";
   public static String JSON_IS_ORPHAN = "isOrphan";
   public static String JSON_FILTER_DISPLAY = "filterDisplay"; // computed field added when persisted/serialized

   /**
    * These are top-level keys inside the constraints JSON string. The getters first do a plain
    * substring check for them before paying for a parse.
    */
   public static final String CONSTRAINTS_JSON_FILTERS = "filters";
   public static final String CONSTRAINTS_JSON_SEARCH_TERMS = "searchTerms";

   public ExtractedField() {
   }

   /**
    * Copies fields directly rather than through setters, so internalName is taken as is and not
    * re-encoded. Preset, owner and saved id are shared references. The caches start null and
    * refill on first use.
    */
   public ExtractedField(ExtractedField field) {
      this.displayName = field.getDisplayName();
      this.namespace = field.getNamespace();
      this.internalName = field.getInternalName();
      this.regexPreset = field.getRegexPreset();
      this.customRegex = field.getCustomRegex();
      this.preContext = field.getPreContext();
      this.postContext = field.getPostContext();
      this.fromContentPack = field.isFromContentPack();
      this.savedId = field.getSavedId();
      this.owner = field.getOwner();
      this.autoFieldId = field.getAutoFieldId();
      this.eventType = field.getEventType();
      this.constraints = field.getConstraints();
      this.info = field.getInfo();
   }

   /**
    * Order matters here. setInternalName first decodes namespace, display name, auto-field id and
    * event type from the encoded name. The regex value is then mapped back to a preset or CUSTOM,
    * and setConstraints drops both caches. Owner, saved id, info and the content-pack flag keep
    * their current values.
    */
   public void updateNameAndDefinition(ExtractedField field) {
      setInternalName(field.getInternalName());
      setPreContext(field.getPreContext());
      setPostContext(field.getPostContext());
      setRegexValue(field.getRegexValue());
      setConstraints(field.getConstraints());
   }

   /**
    * Parses the string into an object node and hands it to fromJson. The public overloads pass
    * fromCp true when a namespace is given and false otherwise.
    */
   private static ExtractedField fromJsonString(String fieldString, String namespace, User owner, boolean fromCp)
         throws JsonParsingException {
      ObjectNode json = JsonUtils.parseToObjectWithException(fieldString);
      return fromJson(json, namespace, owner, fromCp);
   }

   public static ExtractedField fromJsonString(String fieldString, String namespace, User owner)
         throws JsonParsingException {
      return fromJsonString(fieldString, namespace, owner, true);
   }

   public static ExtractedField fromJsonString(String fieldString, User owner) throws JsonParsingException {
      return fromJsonString(fieldString, null, owner, false);
   }

   public static ExtractedField fromJson(ObjectNode fieldObj, String namespace, User owner) {
      return fromJson(fieldObj, namespace, owner, true);
   }

   public static ExtractedField fromJson(ObjectNode fieldObj, User owner) {
      return fromJson(fieldObj, null, owner, false);
   }

   /**
    * A non-empty internalName takes precedence and is decoded into its four parts. Otherwise only
    * displayName is set, which re-encodes internalName from it and from the still-null namespace,
    * auto-field id and event type.
    */
   private static ExtractedField fromJson(ObjectNode fieldObj, String namespace, User owner, boolean fromCp) {

      ExtractedField extractedField = new ExtractedField();

      String internalName = JsonUtils.getString(fieldObj, "internalName");

      // fall back to the display name when no encoded internal name is present
      if (StringUtils.empty(internalName)) {

         extractedField.setDisplayName(JsonUtils.getString(fieldObj, "displayName"));

      } else {

         extractedField.setInternalName(internalName);

      }

      String preContext = JsonUtils.getString(fieldObj, "preContext");
      String postContext = JsonUtils.getString(fieldObj, "postContext");

      // The setters also turn null into an empty string, so the contexts are never null after
      // parsing.
      extractedField.setPostContext(postContext == null ? "" : postContext);
      extractedField.setPreContext(preContext == null ? "" : preContext);

      // A non-empty regexPreset key means preset name plus customRegex. The third argument to
      // enumFromStr is the field's current preset, which is still null on a fresh object.
      String preset = JsonUtils.getString(fieldObj, JSON_REGEX_PRESET);

      if (StringUtils.notEmpty(preset)) {

         extractedField.setRegexPreset(EnumUtils.enumFromStr(ExtractedFieldPreset.class, preset,
                                                             extractedField.getRegexPreset()));

         extractedField.setCustomRegex(JsonUtils.getString(fieldObj, JSON_CUSTOM_REGEX));

      } else {

         // Without a preset name, the raw regexValue is matched against the preset patterns. For
         // example "\\S+" becomes ANYTHING_BUT_SPACE. Anything unmatched, including null, becomes
         // CUSTOM holding that string.
         extractedField.setRegexValue(JsonUtils.getString(fieldObj, "regexValue"));

      }

      // A UUID string is used as is. Otherwise the id is parsed as a decimal int and placed in the
      // low 64 bits, so "42" becomes 00000000-0000-0000-0000-00000000002a. A value that is neither
      // escapes from this method as NumberFormatException.
      String id = ContentPackUtil.getIdFromJson(fieldObj);

      if (id != null) {

         try {
            extractedField.setSavedId(UUID.fromString(id));
         } catch (IllegalArgumentException e) {
            // not a UUID, convert from int -> uuid
            extractedField.setSavedId(new UUID(0, Integer.parseInt(id)));
         }

      }

      // Content-pack parsing forces the given namespace and sets the flag. setNamespace re-encodes
      // internalName, so a decoded name is rebuilt under the pack's namespace. User parsing keeps
      // the decoded namespace and reads the flag only if the key is present; Jackson's
      // booleanValue gives false for a non-boolean node.
      if (fromCp) {

         extractedField.setNamespace(namespace);
         extractedField.setFromContentPack(true);

      } else {

         JsonNode fromCpNode = fieldObj.get(JSON_FROM_CP);

         if (fromCpNode != null) extractedField.setFromContentPack(fromCpNode.booleanValue());

      }

      extractedField.setOwner(owner);
      extractedField.setInfo(JsonUtils.getString(fieldObj, "info"));
      extractedField.setConstraints(JsonUtils.getString(fieldObj, "constraints"));

      return extractedField;

   }

   public String toPersistentJsonString(boolean includeId, boolean includeInfo) {

      return toPersistentJson(includeId, includeInfo).toString();

   }

   /**
    * The persistent form writes one regexValue rather than preset plus customRegex, so reading it
    * back goes through setRegexValue's preset lookup. Namespace travels only inside internalName.
    * filterDisplay is written only when both flags are set, and building it parses constraints via
    * getFilters.
    */
   public ObjectNode toPersistentJson(boolean includeId, boolean includeInfo) {
      ObjectNode fieldObj = JsonUtils.newObject();

      fieldObj.put("displayName", getDisplayName());
      fieldObj.put("preContext", getPreContext());
      fieldObj.put("postContext", getPostContext());
      fieldObj.put("regexValue", getRegexValue());
      fieldObj.put("internalName", getInternalName());

      if (includeId && getSavedId() != null) {
         fieldObj.put("itemId", getSavedId().toString());
      }

      fieldObj.put("constraints", getConstraints());

      if (includeInfo) {
         fieldObj.put("info", getInfo());

      }

      if (includeId && includeInfo) {
         fieldObj.put(JSON_FILTER_DISPLAY, Constraint.getConstraintListReadOnlyHtml(getFilters()));
      }

      return fieldObj;
   }

   /**
    * Keeps preset and customRegex separate, under the same keys that fromJson's preset branch
    * reads. It also adds derived values: the display namespace from the cache, the orphan flag,
    * the owner's user name and the saved id as text. A missing owner or id is written as null.
    */
   public ObjectNode toInteractiveAnalyticsJson() {

      ObjectNode jsonObj = JsonUtils.newObject();

      jsonObj.put("displayName", getDisplayName());
      jsonObj.put("internalName", getInternalName());
      jsonObj.put("displayNamespace", getDisplayNamespace());
      jsonObj.put(JSON_REGEX_PRESET, (getRegexPreset() == null ? "" : getRegexPreset().name()));
      jsonObj.put(JSON_CUSTOM_REGEX, getCustomRegex());
      jsonObj.put("preContext", getPreContext());
      jsonObj.put("postContext", getPostContext());
      jsonObj.put(JSON_AUTO_FIELD_ID, getAutoFieldId());
      jsonObj.put(JSON_EVENT_TYPE, getEventType());
      jsonObj.put(JSON_FROM_CP, isFromContentPack());
      jsonObj.put(JSON_IS_ORPHAN, getIsOrphan());
      jsonObj.put(JSON_OWNER, getOwner() == null ? null : getOwner().getUserName());
      jsonObj.put(JSON_SAVED_ID, getSavedId() == null ? null : getSavedId().toString());
      jsonObj.put("constraints", getConstraints());
      jsonObj.put("info", getInfo());

      return jsonObj;

   }

   /**
    * All three overloads share the private one. They choose between no owner, a given owner, or a
    * content-pack namespace with fromCp set to true.
    */
   public static List<ExtractedField> fieldListFromJson(JsonNode extractedFieldsJson) {

      return fieldListFromJson(extractedFieldsJson, null, false, null);
   }

   public static List<ExtractedField> fieldListFromJson(JsonNode extractedFieldsJson, User owner) {
      return fieldListFromJson(extractedFieldsJson, null, false, owner);
   }

   public static List<ExtractedField> fieldListFromJson(JsonNode extractedFieldsJson, String namespace) {
      return fieldListFromJson(extractedFieldsJson, namespace, true, null);
   }

   /**
    * Null input yields an empty list. Each element is cast to ObjectNode, so a non-object element
    * throws ClassCastException.
    */
   private static List<ExtractedField> fieldListFromJson(JsonNode extractedFieldsJson, String namespace, boolean fromCp, User owner) {
      List<ExtractedField> fields = new ArrayList<ExtractedField>();

      if (extractedFieldsJson != null) {

         Iterator<JsonNode> it = extractedFieldsJson.iterator();

         while (it.hasNext()) {
            ExtractedField field = fromJson((ObjectNode) it.next(), namespace, owner, fromCp);
            fields.add(field);
         }

      }

      return fields;
   }

   public static ArrayNode fieldListToPersistentJson(List<ExtractedField> fields, boolean includeId, boolean includeInfo) {

      // A null list gives null here rather than an empty array, unlike the reading side.
      if (fields == null) {
         return null;
      }

      ArrayNode arr = JsonUtils.newArray();

      for (ExtractedField field : fields) {
         arr.add(field.toPersistentJson(includeId, includeInfo));
      }
      return arr;

   }

   public static ArrayNode fieldListToInteractiveAnalyticsJson(List<ExtractedField> fields) {

      if (fields == null) {
         return null;
      }

      ArrayNode arr = JsonUtils.newArray();

      for (ExtractedField field : fields) {
         arr.add(field.toInteractiveAnalyticsJson());
      }
      return arr;

   }

   /**
    * Copies the cache into a local so the null check and the return see the same value. Parse
    * errors are logged and give an empty string, and nothing is cached, so the parse is retried on
    * each call. The same happens when searchTerms is absent or not text, because textValue is then
    * null.
    */
   public String getKeywordTerms() {
      String cached = cachedKeywordTerms;
      if (cached != null) {
         return cached;
      }

      String keywordTerms = null;
      String json = constraints;
      if (StringUtils.notEmpty(json) && json.contains(CONSTRAINTS_JSON_SEARCH_TERMS)) {
         try {
            ObjectNode constraintsJson = JsonUtils.parseToObjectWithException(json);
            JsonNode terms = constraintsJson.get(CONSTRAINTS_JSON_SEARCH_TERMS);
            if (terms != null) {
               keywordTerms = terms.textValue();
               cachedKeywordTerms = keywordTerms;
            }
         } catch (Exception e) {
            logger.error("Failed to parse extracted field search terms", e);
         }
      }

      return keywordTerms != null ? keywordTerms : "";
   }

   /**
    * Follows the same pattern as getKeywordTerms. A parsed list, even an empty one, is cached and
    * returned itself rather than as a copy. When there is no filters key or parsing fails, an
    * immutable empty list is returned and nothing is cached.
    */
   public List<Constraint> getFilters() {
      List<Constraint> cached = cachedFilters;
      if (cached != null) {
         return cached;
      }

      List<Constraint> filters = null;
      String json = constraints;
      if (StringUtils.notEmpty(json) && json.contains(CONSTRAINTS_JSON_FILTERS)) {
         try {
            ObjectNode constraintsJson = JsonUtils.parseToObjectWithException(json);
            filters = Constraint.constraintListFromJson(JsonUtils.getArray(constraintsJson, CONSTRAINTS_JSON_FILTERS));
            cachedFilters = filters;
         } catch (Exception e) {
            logger.error("Failed to parse extracted field filters", e);
         }
      }

      return filters != null ? filters : Collections.emptyList();
   }

   public static List<Pair<ExtractedField, ExtractedField>> mergeFields(Collection<ExtractedField> userFields,
                                                                        Collection<ExtractedField> fields,
                                                                        String namespace) {

      return mergeFields(userFields, fields, namespace, false);

   }

   public static List<Pair<ExtractedField, ExtractedField>> mergeFields(Collection<ExtractedField> userFields,
                                                                        Collection<ExtractedField> fields, boolean userEdit) {

      return mergeFields(userFields, fields, null, userEdit);

   }

   /**
    * Indexes userFields by internal name, with a later duplicate replacing an earlier one. Each
    * incoming field is then worked on as a copy. If the copy's name is free, the copy is added to
    * userFields, which must be mutable and is changed in place. Each source whose copy ended up
    * not equivalent to it is returned paired with that copy.
    */
   private static List<Pair<ExtractedField, ExtractedField>> mergeFields(Collection<ExtractedField> userFields,
                                                                         Collection<ExtractedField> fields,
                                                                         String namespace,
                                                                         boolean userEdit) {

      List<Pair<ExtractedField, ExtractedField>> pairs = new ArrayList<Pair<ExtractedField, ExtractedField>>();

      Map<String, ExtractedField> map = new HashMap<String, ExtractedField>();

      for (ExtractedField field : userFields) {
         map.put(field.getInternalName(), field);
      }

      for (ExtractedField field : fields) {
         ExtractedField fieldCopy = new ExtractedField(field);

         // The namespace is overwritten when one is given. With userEdit it is overwritten with
         // null, because the userEdit overload passes no namespace. Otherwise the copy keeps the
         // source namespace.
         if (StringUtils.notEmpty(namespace) || userEdit) {
            fieldCopy.setNamespace(namespace);
         }

         int i = 2;

         // if not equivalent rename
         // this makes a copy so no references back to original
         while (map.containsKey(fieldCopy.getInternalName()) && !fieldCopy.equivalent(map.get(fieldCopy.getInternalName()))) {

            // The name is built from the source display name each time, so suffixes never stack:
            // "size (2)", then "size (3)". setDisplayName re-encodes internalName, and the loop
            // condition checks that new name again.
            fieldCopy.setDisplayName(new StringBuilder(field.getDisplayName()).append(" (").append(i).append(")").toString());
            i++;

         }

         if (!map.containsKey(fieldCopy.getInternalName())) {
            map.put(fieldCopy.getInternalName(), fieldCopy);
            userFields.add(fieldCopy);
         }

         if (!field.equivalent(fieldCopy)) {
            pairs.add(new Pair<ExtractedField, ExtractedField>(field, fieldCopy));
         }

      }

      return pairs;
   }

   // ----------------------------------------------------------------------------
   // GETTER/SETTER
   // ----------------------------------------------------------------------------

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
      updateInternalName();
   }

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
      updateInternalName();
   }

   /**
    * Resolved on each call through the ContentPackCache singleton and not stored on the field.
    */
   public String getDisplayNamespace() {

      return ContentPackCache.getInstance().getDisplayNamespace(namespace);

   }

   public void setInfo(String info) {
      this.info = info;
   }

   public String getInfo() {
      return info;
   }

   public void setConstraints(String constraints) {
      // Clearing both caches here keeps getKeywordTerms and getFilters in step with the current
      // constraints string.
      this.constraints = constraints;
      cachedKeywordTerms = null;
      cachedFilters = null;
   }

   public String getConstraints() {
      return constraints;
   }

   public Pair<String, String> getNamePair() {
      return new Pair<String, String>(getNamespace(), getDisplayName());
   }

   public String getInternalName() {
      return internalName;
   }

   /**
    * Overwrites the four parts directly without calling updateInternalName, so internalName stays
    * exactly as passed.
    */
   public void setInternalName(String name) {
      this.internalName = name;
      FieldInfo fieldInfo = FieldInfo.fromEncodedName(name);
      namespace = fieldInfo.getNamespace();
      displayName = fieldInfo.getName();
      autoFieldId = fieldInfo.getAutoFieldId();
      eventType = fieldInfo.getEventType();
   }

   public ExtractedFieldPreset getRegexPreset() {
      return regexPreset;
   }

   public void setRegexPreset(ExtractedFieldPreset regexPreset) {
      this.regexPreset = regexPreset;
   }

   public String getCustomRegex() {
      return customRegex;
   }

   public void setCustomRegex(String customRegex) {
      this.customRegex = customRegex;
   }

   public String getPreContext() {
      return preContext;
   }

   public void setPreContext(String preContext) {
      // Null is normalised to an empty string, so getFullString, equivalent and isDefinitionEmpty
      // never see null.
      if (preContext == null) {
         this.preContext = "";
         return;
      }
      this.preContext = preContext;
   }

   public String getPostContext() {
      return postContext;
   }

   public void setPostContext(String postContext) {
      if (postContext == null) {
         this.postContext = "";
         return;
      }
      this.postContext = postContext;
   }

   public String getAutoFieldId() {
      return autoFieldId;
   }

   public void setAutoFieldId(String autoFieldId) {
      this.autoFieldId = autoFieldId;
      updateInternalName();
   }

   public String getEventType() {
      return eventType;
   }

   public void setEventType(String eventType) {
      this.eventType = eventType;
      updateInternalName();
   }

   public UUID getSavedId() {
      return savedId;
   }

   public void setSavedId(UUID id) {
      this.savedId = id;
   }

   public User getOwner() {
      return owner;
   }

   public void setOwner(User owner) {
      this.owner = owner;
   }

   public boolean getIsOrphan() {
      // Orphan status is a single fixed namespace value. makeOrphan writes that same value through
      // setNamespace, which re-encodes internalName.
      return "c8722485-fee1-11e2-83b7-20c9d047d7a7".equals(namespace);
   }

   public void makeOrphan() {
      setNamespace("c8722485-fee1-11e2-83b7-20c9d047d7a7");
   }

   public boolean guessIsNumeric() {

      // Only presets carry a numeric flag. With no preset or CUSTOM, the regex is compared
      // verbatim against three patterns, so a CUSTOM "\\d+" counts as numeric and "\\d{3}" does
      // not. With no preset the regex is an empty string, which gives false.
      if (getRegexPreset() == null || getRegexPreset().equals(ExtractedFieldPreset.CUSTOM)) {

         String val = getRegexValue();

         return (val.equals("\\d") || val.equals("\\d+") || val.equals("\\d*\\.?\\d+"));

      } else {

         return getRegexPreset().getIsNumeric();

      }

   }

   public String getFullString() {
      // Wraps the regex in a named group keyed by internalName. For example pre "id=", regex
      // "-?\\d+" and internal name X give id=(?<X>-?\\d+) followed by the post context.
      return StringUtils.safeString(getPreContext()) +
             "(?<" + getInternalName() + ">" +
             getRegexValue() +
             ")" + StringUtils.safeString(getPostContext());

   }

   public String getFullStringForDisplay() {

      // Same shape as getFullString, but with an unnamed group.
      return StringUtils.safeString(getPreContext()) +
             "(" +
             getRegexValue() +
             ")" + StringUtils.safeString(getPostContext());

   }

   public String getRegexValue() {

      // Never returns null. No preset gives an empty string, CUSTOM gives customRegex or an empty
      // string, and any other preset gives its fixed pattern.
      if (getRegexPreset() == null) {

         return "";

      } else if (getRegexPreset().equals(ExtractedFieldPreset.CUSTOM)) {

         return getCustomRegex() == null ? "" : getCustomRegex();

      } else {

         return getRegexPreset().getRegex();

      }

   }

   public void setRegexValue(String regex) {

      // Looks for an exact match in declaration order. For example "[A-Fa-f0-9]+" selects HEX and
      // leaves customRegex untouched, while an unmatched string becomes CUSTOM and is stored as
      // customRegex.
      for (ExtractedFieldPreset preset : ExtractedFieldPreset.values()) {

         if (preset.getRegex().equals(regex)) {
            setRegexPreset(preset);
            return;
         }

      }

      setRegexPreset(ExtractedFieldPreset.CUSTOM);
      setCustomRegex(regex);

   }

   public boolean isFromContentPack() {
      return fromContentPack;
   }

   public void setFromContentPack(boolean fromContentPack) {
      this.fromContentPack = fromContentPack;
   }

   public boolean getIsAutoField() {
      return StringUtils.notEmpty(autoFieldId);
   }

   public boolean isDefinitionEmpty() {
      // True when pre, regex and post are all empty, as on a fresh field with no preset.
      return StringUtils.empty(getPreContext()) &&
             StringUtils.empty(getRegexValue()) &&
             StringUtils.empty(getPostContext());

   }

   // ----------------------------------------------------------------------------
   // HELPERS
   // ----------------------------------------------------------------------------

   private void updateInternalName() {
      // Each setter of the four parts calls this, so writes through those setters never leave
      // internalName stale.
      internalName = FieldInfo.encodeField(displayName, namespace, autoFieldId, eventType);
   }

   // ----------------------------------------------------------------------------
   // EQUIV
   // ----------------------------------------------------------------------------

   public boolean equivalent(Object obj) {
      // Compares only the definition: internalName (encoded from display name and namespace),
      // preset, effective regex, contexts, auto-field id, event type and constraints. Owner, saved
      // id, info and the content-pack flag are ignored, which is how mergeFields recognises a
      // matching user field.
      if ((obj == null) || !(obj instanceof ExtractedField)) {
         return false;
      }

      if (obj == this) {
         return true;
      }

      ExtractedField another = ((ExtractedField) obj);

      return new EqualsBuilder()
            .append(getInternalName(), another.getInternalName())
            .append(getRegexPreset(), another.getRegexPreset())
            .append(getRegexValue(), another.getRegexValue())
            .append(getPreContext(), another.getPreContext())
            .append(getPostContext(), another.getPostContext())
            .append(getAutoFieldId(), another.getAutoFieldId())
            .append(getEventType(), another.getEventType())
            .append(getConstraints(), another.getConstraints())
            .isEquals();

   }

   /**
    * Wider than equivalent: it adds owner, saved id and the content-pack flag, and compares
    * customRegex directly. hashCode uses the same set of fields, and info is left out of both,
    * which keeps them consistent.
    */
   @Override
   public boolean equals(Object obj) {

      if ((obj == null) || !(obj instanceof ExtractedField)) {
         return false;
      }

      if (obj == this) {
         return true;
      }

      ExtractedField another = ((ExtractedField) obj);

      return new EqualsBuilder()
            .append(getDisplayName(), another.getDisplayName())
            .append(getNamespace(), another.getNamespace())
            .append(getInternalName(), another.getInternalName())
            .append(getRegexPreset(), another.getRegexPreset())
            .append(getCustomRegex(), another.getCustomRegex())
            .append(getPreContext(), another.getPreContext())
            .append(getPostContext(), another.getPostContext())
            .append(getAutoFieldId(), another.getAutoFieldId())
            .append(getEventType(), another.getEventType())
            .append(getConstraints(), another.getConstraints())
            .append(getOwner(), another.getOwner())
            .append(getSavedId(), another.getSavedId())
            .append(isFromContentPack(), another.isFromContentPack())
            .isEquals();

   }

   @Override
   public int hashCode() {

      return new HashCodeBuilder(11, 31)
            .append(getDisplayName())
            .append(getNamespace())
            .append(getInternalName())
            .append(getRegexPreset())
            .append(getCustomRegex())
            .append(getPreContext())
            .append(getPostContext())
            .append(getAutoFieldId())
            .append(getEventType())
            .append(getOwner())
            .append(getSavedId())
            .append(isFromContentPack())
            .append(getConstraints())
            .toHashCode();

   }

}
