package com.vmware.vapi.clients.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;
import com.vmware.vapi.Status;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.services.cli.CliCommandDetails;
import com.vmware.vapi.services.cli.CliCommandInput;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class takes the command line input and the CliCommandDetails and merges that with
 * the vAPI structure to generate the StructValue for the input data.
 */
public class CliDataValueGenerator {
   static Logger logger = Logger.getLogger(CliDataValueGenerator.class);

   private CliCommandDetails cliDetails;
   private StructDefinition inputDef;
   private OptionParser options;
   private StructValue input;
   private Status status;
   private boolean validated;

   Map<String, String> shortNameMap;
   Map<String, String> optionToVapi;
   Map<String, CliCommandInput> optionNameDetails;

   /**
    * Pairs a struct value with its definition so a leaf field can be looked up in the definition
    * and set on the value.
    */
   private static class StructInfo {
      private StructValue value;
      private StructDefinition def;

      public StructInfo(StructValue value, StructDefinition def) {
         this.value = value;
         this.def = def;
      }

      public StructValue getValue() { return value; }

      public StructDefinition getDefinition() { return def; }
   }

   public CliDataValueGenerator(CliCommandDetails cliDetails,
                                StructDefinition inputDef,
                                OptionParser options) {
      this.cliDetails = cliDetails;
      this.inputDef = inputDef;
      this.options = options;
      // Starts from an empty instance of the input structure that validateInput fills in field by
      // field.
      this.input = inputDef.newInstance();
      this.status = new Status();
      this.validated = false;

      this.shortNameMap = new HashMap<>();
      for (CliCommandInput i : this.cliDetails.getInputList()) {
         // Maps the short name, as a string, to the long input name so short options can be
         // resolved through optionToVapi.
         this.shortNameMap.put("" + i.getShortName(), i.getName());
      }
      this.optionToVapi = new HashMap<>();
      this.optionNameDetails = new HashMap<>();
      for (CliCommandInput i : this.cliDetails.getInputList()) {
         this.optionNameDetails.put(i.getName(), i);
         this.optionToVapi.put(i.getName(), i.getVapiField());
      }

      // This runs after the three maps are filled because the check reads optionToVapi. Any
      // inconsistency is kept in status, so getDataValue returns null even if the options
      // themselves parse.
      Status consistency = checkForConsistency();
      if (!consistency.success()) {
         status.addError(new Message("xxx.xxx", "Inconsistent vapi structure and command description"),
                         consistency);
      }
   }

   /**
    * Returns the segment after the last dot, so "a.b.c" gives "c"; a path without a dot is
    * returned whole.
    */
   private String getLastField(String fieldPath) {
      String [] path = fieldPath.split("\\.");
      if ((path.length - 1) >= 0 ) {
         return path[path.length - 1];
      }
      return fieldPath;
   }

   /**
    * This method validates the input options created by the OptionParser, and
    * returns collected errors in the status object.
    * @return Status object with any validation errors.
    */
   public Status validateInput() {
      // Deal with flags with a specific case
      try {

         // First loop through for flags, so we can initialize them
         for (CliCommandInput i : this.cliDetails.getInputList()) {
            // Flags are all preset to false before any option is read, so a flag left off the
            // command line yields false rather than an unset field. The option loop below then
            // sets the given flags to true, so this loop must run first.
            if (i.getType().equals("flag")) {
               StructInfo strInfo = getStructInfoForFieldName(i.getVapiField());
               StructValue str = strInfo.getValue();
               // The struct is null when some segment of the flag's path is not a structure, and
               // the error is already in status.
               if (str != null) {
                  String field = getLastField(i.getVapiField());
                  str.setField(field, false);
               }
            }
         }
      } catch (CoreException ex) {
         status.addError(new Message("xxx.xxx", "Error extracting command input data for field while initializing flags."));
      }

      // Password inputs are prompted for here and injected as ordinary options. This lets the
      // option loop below parse them like basic inputs, so it has to run before that loop.
      for (CliCommandInput i : this.optionNameDetails.values()) {
         if (i.getType().equals("password")) {
            if (System.console() == null) {
               status.addError(new Message("xxx.xxx", "Unable to read password input '%s', no console is available", i.getName()));
               continue;
            }
            char[] secret = System.console().readPassword("%s:", i.getName());
            String pass = new String(secret);
            this.options.injectOption(i.getName(), pass);
         }
      }

      Map<String, Integer> seen = new HashMap<>();
      for (OptionParser.Option o : this.options.getCommandOptions()) {
         String name = o.getName();
         String value = o.getValue();
         String vapi = this.optionToVapi.get(name);
         // Falls back to treating the name as a short name and resolving it to the long name
         // first. If neither map knows it, vapi stays null and the option is reported as unknown
         // below.
         if (vapi == null) {
            vapi = this.optionToVapi.get(this.shortNameMap.get(name));
         }


         // Get CLI Option type for this input
         CliCommandInput currOption = this.optionNameDetails.get(name);
         if (currOption == null) {
            currOption = this.optionNameDetails.get(this.shortNameMap.get(name));
         }
         String type = "";
         if (currOption != null) {
            type = currOption.getType();
         }

         // Make sure we didn't see this one before.
         if (!seen.containsKey(vapi)) {
            seen.put(vapi, 1);
         } else {
            if (currOption != null && !type.equals("list")) {
               status.addError(new Message("xxx.xxx", "Invalid input.  Option '%s' was specificed more than once and is not a list.", name));
            }
         }

         if (vapi == null) {
            status.addError(new Message("xxx.xxx", "Unknown option '%s' specified in input", name));
         } else {
            StructInfo strInfo = getStructInfoForFieldName(vapi);
            // As for flags, the struct is null when some segment of the path is not a structure,
            // and the error is already in status.
            if (strInfo.getValue() == null) {
               continue;
            }
            if (currOption != null) {
               if (type.equals("basic")) {
                  assignValue(strInfo, getLastField(vapi), name, value);
               } else if (type.equals("password")) {
                  assignValue(strInfo, getLastField(vapi), name, value);
               } else if (type.equals("flag")) {
                  flagSet(strInfo, getLastField(vapi), name);
               } else if (type.equals("list")) {
                  addToList(strInfo, getLastField(vapi), name, value);
               }
            } else {
               status.addError(new Message("xxx.xxx",
                                         "Unable to get CLI Input details for CLI option '%s' of type '%s'",
                                         name, type));
            }
         }
      }
      // Marked validated even when errors were found, so getDataValue does not run the password
      // prompts or add the same errors a second time.
      this.validated = true;
      return status;
   }

   /**
    * Private parsing routine for scalars types
    * @param def : vapi DataDefinition for value to parse
    * @param name : CLI Input name from input position
    * @param value : Input string to parse
    * @return DataValue for input value
    */
   private DataValue parseValue(DataDefinition def, String name, String value) {
      // Returns null whenever parsing fails, with the reason already added to status, so callers
      // must check for null.
      DataValue v = null;

      DataType type = def.getType();
      switch (type) {
         // The optional is unwrapped and its element parsed with the same rules, so an optional
         // integer takes the same text as an integer.
         case OPTIONAL: {
            DataDefinition inner = ((OptionalDefinition)def).getElementType();
            DataValue innerVal = parseValue(inner, name, value);
            v = new OptionalValue(innerVal);
            break;
         }
         case LIST:
            status.addError(new Message("xxx.xxx", "Request for parseValue on a list type for input '%s', type must be a scalar.", name));
            break;
         case INTEGER:
            try {
               // Long.valueOf takes an optional sign but no fraction or out-of-range number. "-3"
               // parses, while "1.5" or a 20-digit value raises NumberFormatException.
               long lValue = Long.valueOf(value);
               v = new IntegerValue(lValue);
            } catch (NumberFormatException e) {
               status.addError(new Message("xxx.xxx", "Error reading integer for input value '%s' : %s", name, e.getMessage()));
            }
            break;
         case DOUBLE:
            try {
               double dValue = Double.valueOf(value);
               v = new DoubleValue(dValue);
            } catch (NumberFormatException e) {
               status.addError(new Message("xxx.xxx", "Error reading integer for input value '%s' : %s", name, e.getMessage()));
            }
            break;
         case STRING:
            v = new StringValue(value);
            break;
         case SECRET: {
            char[] secret = value.toCharArray();
            v = new SecretValue(secret);
            break;
         }
         case BOOLEAN:
            // Accepts "true", "t" and "1" or "false", "f" and "0"; the words and letters ignore
            // case. "T" gives TRUE, while "yes" is an error.
            if (value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("t") ||
                value.equals("1")) {
               v = BooleanValue.TRUE;
            } else if (value.equalsIgnoreCase("false") ||
                       value.equalsIgnoreCase("f") ||
                       value.equals("0")) {
               v = BooleanValue.FALSE;
            } else {
               status.addError(new Message("xxx.xxx", "Error reading boolean for input value '%s', must be one of ['true', 'false', 't', 'f', '1', '0'], got '%s'", name, value));
            }
            break;
         default:
            status.addError(new Message("xxx.xxx", "Invalid datatype"));
            break;
      }

      return v;
   }

   /**
    * Converts the string name and value pair to the vapi DataValue and sets
    * the input StructValue's corresponding CLI input field with that DataValue.
    * The status is updated with any errors.
    *
    * @param strInfo : The StructValue and StructDefinition that contain the field.
    * @param field : The last portion of the path to the struct field,
    *              : e.g. "nested" in "p1.nested".  This is always the field
    *              : within the struct identified by strInfo.
    * @param name : CLI Input name from input position.
    * @param value : Input string to parse.
    */
   private void assignValue(StructInfo strInfo, String field, String name, String value) {
      StructValue str = strInfo.getValue();
      StructDefinition strDef = strInfo.getDefinition();

      DataDefinition fieldDef = strDef.getField(field);

      // Check that the field exists in the struct definition
      if (fieldDef == null) {
         status.addError(new Message("xxx.xxx", "Request to assignValue to unknown field '%s' for input '%s'", field, name));
      } else {
         // When parsing fails, a second, generic error is added alongside the one parseValue
         // already recorded.
         DataValue v = parseValue(fieldDef, name, value);
         if (v != null) {
            try {
               str.setField(field, v);
            } catch (CoreException ex) {
               status.addError(new Message("xxx.xxx",
                                           "Error trying to build vAPI input object, unable to set input field '%s' to value '%s'.",
                                           field, value));
            }
         } else {
            status.addError(new Message("xxx.xxx", "No handler for type of '%s' with value '%s'", name, value));
         }
      }
   }

   /**
    * Sets the boolean field corresponding to a CLI flag to true on the
    * StructValue. The status is updated with any errors.
    *
    * @param strInfo : The StructValue and StructDefinition that contain the flag field.
    * @param field : The last portion of the path to the flag field,
    *              : e.g. "nested" in "p1.nested".  This is always the field
    *              : within the struct identified by strInfo.
    * @param name : CLI Input name from input position.
    */
   public void flagSet(StructInfo strInfo, String field, String name) {
      StructValue str = strInfo.getValue();
      StructDefinition strDef = strInfo.getDefinition();

      // Process the flag type
      DataDefinition fieldDef = strDef.getField(field);
      if (fieldDef == null) {
         status.addError(new Message("xxx.xxx", "Request to set a flag value on '%s' but no vapi Field was found", name));
      } else if (fieldDef.getType() == DataType.BOOLEAN) {
         try {
            str.setField(field, true);
         } catch (CoreException ex) {
            status.addError(new Message("xxx.xxx",
                                        "Error trying to build vAPI input object, unable to set input flag field '%s' to value '%s'.",
                                        field, "true"));
         }
      } else {
         status.addError(new Message("xxx.xxx", "Request to set a flag value on '%s' but vapi type is %s", name,
                                        fieldDef.getType().toString()));
      }
   }

   /**
    * Converts the string name and value pair to the vapi DataValue and adds the value
    * to the list of corresponding CLI inputs
    * on the StructValue. The status is updated with any errors.
    *
    * @param strInfo : The StructValue and StructDefinition that contain the list field.
    * @param field : The last portion of the path to the list field,
    *              : e.g. "nested" in "p1.nested".  This is always the field
    *              : within the struct identified by strInfo.
    * @param name : CLI Input name from input position.
    * @param value : Input string to parse.
    */
   public void addToList(StructInfo strInfo, String field, String name, String value) {
      StructValue str = strInfo.getValue();
      StructDefinition strDef = strInfo.getDefinition();

      // Process the list type
      DataDefinition fieldDef = strDef.getField(field);
      if (fieldDef == null) {
         status.addError(new Message("xxx.xxx", "Request to add a list value on '%s' but no vapi Field was found", name));
         return;
      }
      boolean optional = fieldDef.getType() == DataType.OPTIONAL;
      if (optional) {
         fieldDef = ((OptionalDefinition)fieldDef).getElementType();
      }
      if (fieldDef.getType() == DataType.LIST) {
         ListValue list = null;
         ListDefinition listDef = (ListDefinition)fieldDef;
         // The list is created on the first occurrence of the option only; later occurrences
         // append to the list already held in the struct.
         if (!str.hasField(field)) {
            list = listDef.newInstance();
            try {
               str.setField(field, optional ? (DataValue) new OptionalValue(list) : list);
            } catch (CoreException ex) {
               status.addError(new Message("xxx.xxx",
                                           "Error trying to build vAPI input object, unable to set add create list field '%s'.",
                                           field));
            }
         }

         try {
            // The list is read back from the struct so the new-list and existing-list cases both
            // append through the same path.
            list = optional ? str.getOptional(field).getList() : str.getList(field);
            list.add(parseValue(listDef.getElementType(), name, value));
         } catch (CoreException ex) {
            status.addError(new Message("xxx.xxx", "Unable to treat input option %s as a list", name));
         }
      } else {
         status.addError(new Message("xxx.xxx", "Request to add a list value on '%s' but vapi type is %s", name,
                                     fieldDef.getType().toString()));
      }
   }

   /**
    * Returns the constructed StructValue representing the data read in from the
    * command line input.
    *
    * @return StructValue
    */
   public StructValue getDataValue() {
      // Validation runs lazily on first access, and any error from construction or validation
      // makes the result null.
      if (!this.validated) {
         validateInput();
      }
      if (this.status.success()) {
         return this.input;
      }
      return null;
   }

   public Status getStatus() {
      return this.status;
   }

   /**
    * Runs three checks: every mapped vapi field exists, every required vapi field has an input,
    * and each input type fits its field type.
    */
   public Status checkForConsistency() {
      Status status = new Status();

      // Check for any extra fields in the mapping
      for (String optionName : this.optionToVapi.keySet()) {
         String vapiField = this.optionToVapi.get(optionName);
         String [] path = vapiField.split("\\.");
         StructDefinition str = getStructDefinitionForFieldName(vapiField);
         if (str != null) {
            if ( (path.length - 1) >= 0) {
               if (!str.hasField(path[path.length - 1])) {
                  status.addError(new Message("cli.extra", "Error in fieldMap.  The vapi field '%s' does not exist in the method implementation", vapiField));
               }
            }
         }
      }

      // Make sure every required member in the vapi structure is in the mapping
      List<String> requiredFields = extractRequiredFieldNames("", this.inputDef);
      for (String field : requiredFields) {
         // A required path counts as covered only if some input maps to exactly that full dotted
         // path.
         if (!this.optionToVapi.containsValue(field)) {
            status.addError(new Message("cli.missing", "CLI meta-data is missing an input field for the required vapi field %s", field));
         }
      }

      // Make sure the vapi field to which each input is mapped is consistent with the type of the field
      List<CliCommandInput> inputList = this.cliDetails.getInputList();
      for (CliCommandInput i : inputList) {
         String vapiPath = i.getVapiField();
         String field = getLastField(vapiPath);
         StructDefinition currDef = getStructDefinitionForFieldName(vapiPath);
         if (currDef != null && currDef.hasField(field)) {
            DataDefinition fieldDef = currDef.getField(field);
            validateTypeMapping(fieldDef, i);
         } else {
            logger.error("Unexpected missing definition in consistency check for " + vapiPath);
         }
      }

      return status;
   }

   /**
    * Checks that the CLI input type can carry the vapi type. Optionals are unwrapped recursively,
    * lists must be marked "list" and hold a scalar element, structures can never be mapped
    * directly, password needs a string, and flag needs a boolean.
    */
   private boolean validateTypeMapping(DataDefinition def, CliCommandInput input) {
      boolean good = true;
      String type = input.getType();
      String name = input.getName();

      if (def.getType() == DataType.LIST) {
         if (!type.equals("list") || def.getType() != DataType.LIST) {
            good = false;
            status.addError(new Message("xxx.xxx", "Invalid type specified for input '%s', vapi type is '%s', but input type is '%s'",
                                             name, def.getType().toString(), type));
         }
         ListDefinition listDef = (ListDefinition)def;
         DataDefinition inner = listDef.getElementType();
         if (inner.getType() != DataType.INTEGER &&
             inner.getType() != DataType.STRING &&
             inner.getType() != DataType.SECRET &&
             inner.getType() != DataType.DOUBLE &&
             inner.getType() != DataType.BOOLEAN) {
            good = false;
            status.addError(new Message("xxx.xxx", "Invalid type specificed for input '%s', vapi list type '%s' not supported for CLI input",
                                             name, inner.getType().toString()));
         }
      } else if (def.getType() == DataType.OPTIONAL) {
         DataDefinition inner = ((OptionalDefinition) def).getElementType();
         good = validateTypeMapping(inner, input);
      } else if (def.getType() == DataType.STRUCTURE) {
         good = false;
         status.addError(new Message("xxx.xxx", "Invalid type specificed for input '%s', input is mapped to a vapi structure type", name));
      } else if (type.equals("password") && def.getType() != DataType.STRING) {
         good = false;
         status.addError(new Message("xxx.xxx", "Invalid type specificed for input '%s', input type is password, but vapi type is '%s' and must be string",
                                          name, def.getType().toString()));
      } else if (type.equals("flag") && def.getType() != DataType.BOOLEAN) {
         good = false;
         status.addError(new Message("xxx.xxx", "Invalid type specificed for input '%s', input type is flag, but vapi type is '%s' and must be boolean",
                                          name, def.getType().toString()));
      } else if (!(type.equals("basic") ||
                   type.equals("flag") ||
                   type.equals("password") ||
                   type.equals("list"))) {
         good = false;
         status.addError(new Message("xxx.xxx", "Invalid type specificed for input '%s', unknown input type '%s'", name, type));
      }

      return good;
   }

   /**
    * Collects dotted paths of every non-optional leaf, recursing into structures. An optional
    * field is skipped along with everything under it. For example, a root with a struct "spec"
    * holding a string "name" yields "spec.name".
    */
   private List<String> extractRequiredFieldNames(String prefix, StructDefinition curr) {
      List<String> required = new LinkedList<>();
      for (String field : curr.getFieldNames()) {
         DataDefinition currField = curr.getField(field);
         if (currField.getType() == DataType.STRUCTURE) {
            String subPrefix = prefix.isEmpty() ? field : prefix + "." + field;
            List<String> sub = extractRequiredFieldNames(subPrefix, (StructDefinition)currField);
            required.addAll(sub);
         } else if (currField.getType() != DataType.OPTIONAL) {
            if (!prefix.isEmpty()) {
               required.add(prefix + "." + field);
            } else {
               required.add(field);
            }
         }
      }
      return required;
   }

   /**
    * Walks every path segment except the last and creates any missing intermediate struct on the
    * way, so a nested leaf can then be set. For example, "p1.nested" returns the struct held in p1
    * with p1's definition, and "top" with no dot returns the root input. If a segment is not a
    * structure, the value is null and the definition is the last struct reached.
    */
   private StructInfo getStructInfoForFieldName(String fieldName) {
      StructValue curr = this.input;
      StructDefinition currDef = this.inputDef;
      String realFieldName = fieldName;
      if (realFieldName.contains(".")) {
         String [] path = realFieldName.split("\\.");
         for (int i = 0; i < path.length - 1; i++) {
            DataDefinition currNext = currDef.getField(path[i]);
            if (currNext != null && currNext.getType() == DataType.STRUCTURE) {
               if (!curr.hasField(path[i])){
                  StructDefinition tmpDef = (StructDefinition)currNext;
                  StructValue tmpVal = null;
                  try {
                     tmpVal = tmpDef.newInstance();
                     curr.setField(path[i], tmpVal);
                  } catch (CoreException ex) {
                     status.addError(new Message("xxx.xxx", "Unable to set structure field '%s' with value '%s' in getStructValueForFieldName", path[i], tmpVal.toString()));
                  }
               }
               try {
                  curr = (StructValue)curr.getField(path[i]);
               } catch (CoreException ex) {
                  status.addError(new Message("xxx.xxx", "Unable to get structure field '%s' in getStructValueForFieldName", path[i]));
               }
               currDef = (StructDefinition)currDef.getField(path[i]);
            } else {
               status.addError(new Message("invalid.cli.XXX",
                                           "Unable to find a struct with the path %s for input of CLI",
                                           path[i]));
               curr = null;
               break;
            }
         }
      }
      return new StructInfo(curr, currDef);
   }

   /**
    * Same walk as getStructInfoForFieldName, but it never creates values and returns null when a
    * segment is not a structure.
    */
   private StructDefinition getStructDefinitionForFieldName(String fieldName) {
      StructDefinition currDef = this.inputDef;
      String realFieldName = fieldName;
      if (realFieldName.contains(".")) {
         String [] path = realFieldName.split("\\.");
         for (int i = 0; i < path.length - 1; i++) {
            DataDefinition currNext = currDef.getField(path[i]);
            if (currNext != null && currNext.getType() == DataType.STRUCTURE) {
               currDef = (StructDefinition)currDef.getField(path[i]);
            } else {
               status.addError(new Message("invalid.cli.XXX",
                                           "Unable to find a struct with the path %s for input of CLI",
                                           path[i]));
               currDef = null;
               break;
            }
         }
      }
      return currDef;
   }

}
