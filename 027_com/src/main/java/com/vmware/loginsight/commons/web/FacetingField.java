/*
 * Describes a log field that results can be faceted on: its internal name, the display name and
 * namespace derived from that name, a constraint type of string, number or event type, and whether
 * the field was extracted. The static factories build an instance from extracted, static, dynamic
 * or alias fields and infer the type from the field name and, for static and dynamic fields, a
 * sample value. The one-argument constructor derives the extracted flag, the event type and the
 * display names from the encoded internal name. Equality and hashing use only the internal name.
 */
package com.vmware.loginsight.commons.web;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.AliasField;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A field that faceting is supported on.
 *
 */
public class FacetingField implements Comparable<FacetingField> {
   static public FacetingField fromExtractedField(ExtractedField ef) {
      // The event-type check on the name comes before the numeric guess, so an event-type field is
      // never classed as NUMBER.
      ConstraintFieldType type = ConstraintFieldType.STRING;
      if (LogStructUtility.isEventTypeField(ef.getInternalName())) {
         type = ConstraintFieldType.EVENT_TYPE;
      } else if (ef.guessIsNumeric()) {
         type = ConstraintFieldType.NUMBER;
      }

      // The two-argument constructor sets the type after the one-argument constructor has run, so
      // the type chosen here replaces whatever that constructor set.
      FacetingField ff = new FacetingField(ef.getInternalName(), type);
      ff.setIsExtracted(true);
      return ff;
   }

   static public FacetingField fromStaticField(Map.Entry<String, LogField> staticField) {
      LogField field = staticField.getValue();
      String fieldName = staticField.getKey();
      String fieldVal = field.getValue();

      // The name is lower-cased before the constructor runs. The extracted flag is left as the
      // constructor derived it from the encoded name.
      return new FacetingField(fieldName.toLowerCase(), FacetingField.inferFieldType(fieldName, fieldVal));
   }
   static public FacetingField fromDynamicField(MessageField extractedField) {
      String fieldName = extractedField.getName();
      String fieldVal = extractedField.getContent();

      // The display names and the derived extracted flag both come from the lower-cased name. The
      // flag is then forced to true.
      FacetingField ff = new FacetingField(fieldName.toLowerCase(), FacetingField.inferFieldType(fieldName, fieldVal));
      ff.setIsExtracted(true);
      return ff;
   }

   static public FacetingField fromAliasField(AliasField aliasField) {
      FacetingField ff = new FacetingField(aliasField.getSearchField().toLowerCase(), ConstraintFieldType.STRING);
      // This replaces any extracted flag that the constructor derived from the encoded
      // search-field name.
      ff.setIsExtracted(false);
      return ff;
   }

   /**
    * Example: a value that fieldIsNumber accepts gives NUMBER, unless the name is an event-type
    * field, in which case the result is EVENT_TYPE.
    */
   static private ConstraintFieldType inferFieldType(String fieldName, String fieldVal) {
      ConstraintFieldType type;

      if (LogStructUtility.isEventTypeField(fieldName)) {
         type = ConstraintFieldType.EVENT_TYPE;
      } else if (LogStructUtility.fieldIsNumber(fieldVal)) {
         type = ConstraintFieldType.NUMBER;
      } else {
         type = ConstraintFieldType.STRING;
      }

      return type;
   }

   /**
    * Types other than event type stay STRING here, because that is the field's default.
    */
   public FacetingField(String fieldArg) {
      internalName = fieldArg;

      // This check only ever sets the flag to true. A name that is not marked as extracted leaves
      // the default of false.
      if (FieldInfo.fromEncodedName(fieldArg).isExtracted()) {
         isExtracted = true;
      }

      if (LogStructUtility.isEventTypeField(fieldArg)) {
         fieldType = ConstraintFieldType.EVENT_TYPE;
      }

      // The pair holds the namespace first and the display name second.
      Pair<String, String> displayNames = LogStructUtility.internalNameToDisplayName(fieldArg);
      displayName = displayNames.getSecond();
      displayNamespace = displayNames.getFirst();
   }

   public FacetingField(String fieldArg, ConstraintFieldType typeArg) {
      this(fieldArg);
      fieldType = typeArg;
   }

   /**
    * This leaves internalName and both display names null, fieldType as STRING and isExtracted as
    * false.
    */
   public FacetingField() {
   }

   public String getInternalName() {
      return internalName;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getDisplayNamespace() {
      return displayNamespace;
   }

   public ConstraintFieldType getFieldType() {
      return fieldType;
   }

   public void setFieldType(ConstraintFieldType fieldTypeArg) {
      fieldType = fieldTypeArg;
   }

   public boolean getIsExtracted() {
      return isExtracted;
   }

   public void setIsExtracted(boolean isExtractedArg) {
      isExtracted = isExtractedArg;
   }

   public boolean getIsLogSource() {
      return LogStructUtility.isLogSource(getInternalName());
   }

   /**
    * fieldType is written using its enum constant name, for example NUMBER.
    */
   public ObjectNode toJson() {
      ObjectNode ffObj = JsonUtils.newObject();
      ffObj.put("internalName", internalName);
      ffObj.put("displayName", getDisplayName());
      ffObj.put("displayNamespace", displayNamespace);
      ffObj.put("fieldType", fieldType.name());
      ffObj.put("isExtracted", isExtracted);
      return ffObj;
   }

   @Override
   public String toString() {
      return getDisplayName() + " (" + getInternalName() + ")";
   }

   @Override
   public boolean equals(Object obj) {
      // instanceof is false for null, so a null argument is never equal.
      if (!(obj instanceof FacetingField)) {
         return false;
      }
      if (obj == this) {
         return true;
      }

      FacetingField another = (FacetingField) obj;
      // Two fields with the same internal name are equal even if their types or extracted flags
      // differ. hashCode hashes the same single value so that it stays consistent with equals.
      return new EqualsBuilder().append(internalName, another.getInternalName()).isEquals();
   }

   @Override
   public int hashCode() {
      return new HashCodeBuilder(13, 31).append(internalName).toHashCode();
   }

   @Override
   public int compareTo(FacetingField f) {
      // A null argument sorts after this field.
      if (f == null) {
         return -1;
      }
      // The text field sorts before every other field. Comparing text with hostname gives -1, and
      // comparing hostname with text gives 1.
      if (this.getInternalName().equals("text")) {
         return f.getInternalName().equals("text") ? 0 : -1;
      }
      if (f.getInternalName().equals("text")) {
         return 1;
      }

      // If equal display names, fields without a namespace come first
      int result = this.getDisplayName().compareToIgnoreCase(f.getDisplayName());
      if (result != 0) {
         return result;
      }

      // Presence is decided by StringUtils.empty. For example, host with no namespace sorts before
      // host in namespace vmw.
      boolean hasNamespace = !StringUtils.empty(this.getDisplayNamespace());
      boolean otherHasNamespace = !StringUtils.empty(f.getDisplayNamespace());

      if (hasNamespace && !otherHasNamespace) {
         return 1;
      }
      if (!hasNamespace && otherHasNamespace) {
         return -1;
      }
      if (!hasNamespace && !otherHasNamespace) {
         // Need to use internal names for identification, so just guarantee a unique ordering
         return this.getInternalName().toLowerCase().compareTo(f.getInternalName().toLowerCase());
      }

      return this.getDisplayNamespace().compareToIgnoreCase(f.getDisplayNamespace());
   }

   private String internalName;
   /**
    * The type stays STRING unless the constructor finds an event-type name, a type is passed in,
    * or setFieldType is called.
    */
   private ConstraintFieldType fieldType = ConstraintFieldType.STRING;
   private boolean isExtracted;
   private String displayName;
   private String displayNamespace;
}
