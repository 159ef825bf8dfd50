/*
 * Models a single filter made of a field name, an operator and an optional value, plus an id and
 * an optional plugin tag. It converts that filter to and from JSON, to the Interactive Analytics
 * form and to read-only HTML. setOperator and setValue share one rule: while the operator is
 * EXISTS or NOT_EXISTS the value is forced to null, which is why fromJson sets the operator before
 * the value. An id of 0 means none; list parsing fills missing ids by position, persistence omits
 * a zero id, and equality and hashing ignore the id.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Constraint {

   private String internalName; // may be of the form: namespace[.namespace]*[.]singleFieldName
   private String value;
   private ConstraintOperator operator;
   /**
    * 0 means no id has been assigned; toPersistentJson skips it and constraintListFromJson
    * replaces it with a list position.
    */
   private int id;
   /**
    * Null when absent, and serialized only together with a non-null value.
    */
   private ConstraintPlugin plugin;

   public Constraint() {
      // create an empty Constraint
   }

   /**
    * Copies field, value, operator and plugin but not id, so the copy starts with id 0.
    */
   public Constraint(Constraint c) {
      this.internalName = c.internalName;
      this.value = c.value;
      this.operator = c.operator;
      this.plugin = c.plugin;
   }

   public static Constraint fromJsonString(String jsonString) throws JsonParsingException {
      ObjectNode json = JsonUtils.parseToObjectWithException(jsonString);
      return Constraint.fromJson(json);
   }

   public static Constraint fromJson(ObjectNode json) {
      Constraint constraint = new Constraint();
      constraint.setInternalName(JsonUtils.getString(json, "internalName"));
      // The operator must be set before the value so that a unary operator makes setValue store
      // null. An unknown operator name becomes CONTAINS.
      constraint.setOperator(ConstraintOperator.fromInternalName(JsonUtils.getString(json, "operator")));
      constraint.setValue(JsonUtils.getString(json, "value"));
      String pluginStr = JsonUtils.getString(json, "plugin");
      // The fallback passed here is the plugin of the freshly created constraint, which is still
      // null.
      constraint.setPlugin(EnumUtils.<ConstraintPlugin>enumFromStr(ConstraintPlugin.class, pluginStr, constraint
            .getPlugin()));

      String id = ContentPackUtil.getIdFromJson(json);
      if (id != null) {
         // A non-numeric id makes Integer.parseInt throw NumberFormatException.
         constraint.setId(Integer.parseInt(id));
      }

      return constraint;
   }
   
   public String toPersistentJsonString(boolean includeId) {
      return this.toPersistentJson(includeId).toString();
   }
   
   public ObjectNode toPersistentJson(boolean includeId) {
      return toPersistentJson(includeId, false);
   }

   /**
    * The operator is stored by enum name, the form fromInternalName reads back, so it must be
    * non-null here. Value and plugin are written only when includeValue is set and the value is
    * non-null, so a unary constraint never carries its plugin.
    */
   public ObjectNode toPersistentJson(boolean includeId, boolean includeValue) {
      ObjectNode jsonObj = JsonUtils.newObject();

      jsonObj.put("internalName", this.getInternalName());
      jsonObj.put("operator", this.getOperator().name());
      
      if (includeId && this.getId() != 0) {
         jsonObj.put("itemId", this.getId());
      }
      if (includeValue && (this.getValue() != null)) {
         jsonObj.put("value", this.getValue());
         if (this.getPlugin() != null) {
            jsonObj.put("plugin", this.getPlugin().name());
         }
      }

      return jsonObj;
   }
   
   public ObjectNode toInteractiveAnalyticsJson() {
      ObjectNode jsonObj = JsonUtils.newObject();

      jsonObj.put("internalName", internalName);
      jsonObj.put("displayNamespace", this.getDisplayNamespace());
      jsonObj.put("displayName", this.getDisplayName());
      jsonObj.put("fieldType", this.getFieldType().name());
      jsonObj.put("isExtracted", this.isExtracted());
      // The mapping works on local copies, so it changes only the JSON output and never this
      // constraint's own operator or value.
      ConstraintOperator iaOperator = operator;
      String iaValue = value;
      
      // map the string-match operators onto operators Interactive Analytics understands
      if (operator == ConstraintOperator.STRING_MATCH) {
         if (StringUtils.notEmpty(iaValue)) {            
            iaOperator = ConstraintOperator.MATCH;
            iaValue = RegexUtils.globToRegex(iaValue);
            // Commas separating several globs become regex alternation bars.
            iaValue = iaValue.replace(',', '|');
         } else {
            // An empty pattern falls back to CONTAINS, with the value left as it is.
            iaOperator = ConstraintOperator.CONTAINS;
         }
      } else if (operator == ConstraintOperator.DOES_NOT_STRING_MATCH) {
         iaOperator = ConstraintOperator.DOES_NOT_CONTAIN;
         // For example, '*?err*' becomes 'err*', because only leading wildcards are stripped.
         if (StringUtils.notEmpty(iaValue)) {
            iaValue = iaValue.replaceAll("^[*?]+", "");  // remove leading '*'s and '?'s
         }
      }
      jsonObj.put("operator", iaOperator.name());
      jsonObj.put("value", iaValue);

      return jsonObj;
   }

   public static List<Constraint> constraintListFromJsonString(String jsonString) throws JsonParsingException {
      ArrayNode json = JsonUtils.parseToArrayWithException(jsonString);
      return constraintListFromJson(json);
   }

   /**
    * A null array gives an empty list. Each element must be a JSON object, otherwise the cast
    * throws ClassCastException.
    */
   public static List<Constraint> constraintListFromJson(ArrayNode json) {
      List<Constraint> constraints = new ArrayList<Constraint>();

      if (json != null) {
         int i = 0;
         for (JsonNode itemObj : json) {
            Constraint constraint = fromJson((ObjectNode) itemObj);
            if (constraint.getId() == 0) {
               // constraints without an id get their 1-based position in the list
               constraint.setId(i + 1);
            }
            constraints.add(constraint);
            // i advances for every element, so positions also count constraints that already had
            // ids: in [id 7, no id] the second one gets 2.
            i++;
         }
      }

      return constraints;
   }

   public static ArrayNode constraintListToPersistentJson(List<Constraint> constraints, boolean includeId) {
      return constraintListToPersistentJson(constraints, includeId, false);
   }

   public static ArrayNode constraintListToPersistentJson(List<Constraint> constraints, boolean includeId, boolean includeValue) {
      // Null in gives null out, unlike constraintListFromJson, which returns an empty list for
      // null.
      if (constraints == null) {
         return null;
      }

      ArrayNode arr = JsonUtils.newArray();

      for (Constraint constraint : constraints) {
         arr.add(constraint.toPersistentJson(includeId, includeValue));
      }

      return arr;
   }

   public static ArrayNode constraintListToInteractiveAnalyticsJson(List<Constraint> constraints) {
      if (constraints == null) {
         return null;
      }

      ArrayNode arr = JsonUtils.newArray();

      for (Constraint constraint : constraints) {
         arr.add(constraint.toInteractiveAnalyticsJson());
      }

      return arr;
   }
   
   /**
    * Rewrites a starts-with constraint as a contains with a trailing '*' wildcard; for example,
    * STARTS_WITH 'err' becomes CONTAINS 'err*'. NOT_STARTS_WITH maps to DOES_NOT_CONTAIN and any
    * other operator to CONTAINS. The result is a copy, so its id is 0.
    */
   public static Constraint startsWithToContains(Constraint c) {
      Constraint constraint = new Constraint(c);

      constraint.setOperator(
            (c.getOperator() == ConstraintOperator.NOT_STARTS_WITH ?
                  ConstraintOperator.DOES_NOT_CONTAIN :
                  ConstraintOperator.CONTAINS));
      constraint.setValue(c.getValue() + "*");

      return constraint;
   }

   public String getInternalName() {
      return internalName;
   }

   public void setInternalName(String fieldName) {
      this.internalName = fieldName;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String fieldVal) {
      // Unary operators hold no value, so a given value is discarded. Switching later to a
      // non-unary operator does not bring it back.
      if (isUnary()) {
         this.value = null;
      } else {
         this.value = fieldVal;
      }
   }

   public ConstraintOperator getOperator() {
      return operator;
   }

   public void setOperator(ConstraintOperator operator) {
      this.operator = operator;
      if (isUnary()) {
         this.value = null;
      }
   }

   private boolean isUnary() {
      return (this.operator == ConstraintOperator.EXISTS
            || this.operator == ConstraintOperator.NOT_EXISTS);
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getId() {
      return this.id;
   }
   
   public String getDisplayName() {
      return LogStructUtility.internalNameToDisplayName(internalName).getSecond();
   }

   public String getDisplayNamespace() {
      return LogStructUtility.internalNameToDisplayName(internalName).getFirst();
   }
   
   public ConstraintPlugin getPlugin() {
      return plugin;
   }

   public void setPlugin(ConstraintPlugin plugin) {
      this.plugin = plugin;
   }

   /**
    * Non-CSV operators yield a one-element list holding the raw value, which may be null. CSV
    * operators split the value with splitCsv.
    */
   public List<String> getSplitValues() {
      if (!this.getOperator().getCsvAllowed()) {
         return CollectionUtils.list(new String[]{getValue()});
      } else {
         return StringUtils.splitCsv(getValue(), false);
      }
   }

   public ConstraintFieldType getFieldType() {
      // The field name is checked before the operator, so a numeric operator on the event-type
      // field still gives EVENT_TYPE. NUMBER is derived from the operator, not from the value.
      if (LogStructUtility.isMessageTextField(this.getInternalName())) {
         return ConstraintFieldType.MESSAGE_TEXT;
      } else if (LogStructUtility.isEventTypeField(this.getInternalName())) {
         return ConstraintFieldType.EVENT_TYPE;
      } else if (ConstraintOperator.isNumericOnly(this.getOperator())) {
         return ConstraintFieldType.NUMBER;
      } else {
         return ConstraintFieldType.STRING;
      }
   }

   public boolean isValidConstraint() {
      // Requires a non-empty field name and an operator. A value is also required unless the
      // operator is EXISTS or NOT_EXISTS.
      return StringUtils.notEmpty(this.internalName) &&
            operator != null &&
            (operator.getIsFunctionOperator() || StringUtils.notEmpty(value));
   }

   public boolean isExtracted() {
      return FieldInfo.fromEncodedName(this.internalName).isExtracted();
   }

   public static List<String> validateConstraints(List<List<Constraint>> constraints) {

      // Flags constraints with a numeric operator whose value is not a number.
      List<String> errors = new ArrayList<String>();

      for (List<Constraint> constraintList : constraints) {
         for (Constraint constraint : constraintList) {
            // For example, GREATER_THAN with value 'abc' adds one error built from the label '>'
            // and 'abc'.
            if (ConstraintOperator.isNumericOnly(constraint.getOperator())) {
               if (!LogStructUtility.fieldIsNumber(constraint.getValue())) {
                  String error = I18nUtil.getMessage(
                        "com.vmware.loginsight.commons.contentpack.Constraint.numericWithString",
                        constraint.getOperator().getLabel(), constraint.getValue());
                  errors.add(error);
               }
            }
         }
      }
      return errors;
   }

   public static String getConstraintListReadOnlyHtml(List<Constraint> constraints) {
      String display = "";

      for (Constraint c : constraints) {
         // The separator is added only once something has been written, so the output has no
         // leading break.
         if (StringUtils.notEmpty(display)) {
            display += "<br />";
         }
         display += c.getReadOnlyHtml();
      }

      return display;
   }

   public String getReadOnlyHtml() {
      String description = "";

      String fieldName = this.getDisplayName();
      // Falls back to the internal name when no display name is derived from it.
      if (StringUtils.empty(fieldName)) {
         fieldName = this.getInternalName();
      }
      description += "<b>" + StringUtils.escapeHtml(fieldName) + "</b> ";
      description += this.getOperator().getHtmlLabel() + " ";
      if (this.getOperator().getNeedsValue()) {
         // CSV operators render each split value in its own span. The others, such as MATCH and
         // the comparisons, render the whole value as one span.
         if (this.getOperator().getCsvAllowed()) {
            List<String> values = this.getSplitValues();
            for (String val: values) {
               description += "<span class='read-only-constraint-value'>" + StringUtils.escapeHtml(val) + "</span>";
            }
         } else {
            description += "<span class='read-only-constraint-regex'>" + StringUtils.escapeHtml(this.getValue()) + "</span>";
         }
      }

      // trim drops the space left after the label when no value is printed, as for EXISTS and
      // NOT_EXISTS.
      return description.trim();
   }

   @Override
   public boolean equals(final Object obj) {
      if (obj == null || !(obj instanceof Constraint)) {
         return false;
      }
      if (obj == this) {
         return true;
      }
      Constraint another = (Constraint) obj;
      // The id is left out, so constraints differing only in id are equal. hashCode uses the same
      // four fields to stay consistent with this.
      return new EqualsBuilder().append(this.getInternalName(), another.getInternalName())
            .append(this.getOperator(), another.getOperator())
            .append(this.getValue(), another.getValue())
            .append(this.getPlugin(), another.getPlugin())
            .isEquals();
   }

   @Override
   public int hashCode() {
      return new HashCodeBuilder(7, 31).append(this.getInternalName())
            .append(this.getOperator())
            .append(this.getValue())
            .append(this.getPlugin())
            .toHashCode();
   }
}
