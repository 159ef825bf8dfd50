/*
 * Collects validation rules per field name through chained builder calls, then checks an object's
 * fields by reflection and records the failures per field. Each builder call appends a validator
 * to that field's list, keeping insertion order. validate and validateAndAppend go through the
 * registered names, read each field's value (searching superclasses too), run its validators and
 * store ErrorDetailsField entries in errors. The validators hand the actual checks to
 * ValidationHelper and report failure by throwing ValidationException. Its error list becomes the
 * stored details, together with the validator's formatting params. RangeValidator and
 * BoundsValidator store those params in a field during validation, so one instance holds state
 * between validate and getParams.
 */
package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.loginsight.api.errors.CommonErrors;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationErrors {

   /**
    * Describes one reported failure: its code, its message and optional params for building a
    * localized message. It is a static nested class, so instances keep no reference to a
    * ValidationErrors.
    */
   public static class ErrorDetailsField implements Serializable
   {
      private static final long serialVersionUID = -1058397677871860697L;

      private final Enum<?> errorCode;
      private final String errorMessage;
      /**
       * Left out of the JSON when null, so a validator without params reports only the code and
       * the message.
       */
      @JsonInclude(JsonInclude.Include.NON_NULL)
      private final List<String> errorParams;

      public Enum<?> getErrorCode()
      {
         return errorCode;
      }


      public String getErrorMessage()
      {
         return errorMessage;
      }


      public List<String> getErrorParams()
      {
         return errorParams;
      }


      public ErrorDetailsField(Enum<?> errorCode, String errorMessage) {
         this.errorCode = errorCode;
         this.errorMessage = errorMessage;
         this.errorParams = null;
      }


      public ErrorDetailsField(Enum<?> errorCode, String errorMessage, List<String> errorParams) {
         this.errorCode = errorCode;
         this.errorMessage = errorMessage;
         this.errorParams = errorParams;
      }

   }

   /**
    * validate signals failure by throwing. getParams is read just after a failure to attach values
    * for formatting the message.
    */
   private interface IValidator   {
      /**
       * Performs validation and throws ValidationException
       * @param val Value to check
       * @throws ValidationHelper.ValidationException
       */
      void validate(Object val) throws ValidationHelper.ValidationException;

      /**
       * Returns specific validator parameters for error message string formatting
       * @return List of special validator params
       */
      List<String> getParams();
   }

   /**
    * Presence and type check that every other validator extends to inherit isRequired and type.
    * Without an explicit type it checks for String.
    */
   private class RequiredValidator implements IValidator {
      protected Class<?> type;
      protected boolean isRequired;

      public RequiredValidator(boolean isRequired)   {
         this.type = String.class ;
         this.isRequired = isRequired ;
      }

      public RequiredValidator(boolean isRequired, Class<?> type)   {
         this.type   = type ;
         this.isRequired = isRequired ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         try {
            ValidationHelper.hasValueOf(val, type) ;
         } catch (ValidationHelper.ValidationException ex) {
            // A missing value is accepted only when the field is optional and the helper reports
            // FIELD_REQUIRED. Any other failure, such as a wrong type, is rethrown even for an
            // optional field.
            if (isRequired || ex.getFieldError() != CommonErrors.FieldErrors.FIELD_REQUIRED)  {
               throw ex;
            }
         }
      }

      @Override
      public List<String> getParams() {
         return null;
      }
   }

   private class RangeValidator extends RequiredValidator {
      protected int min;
      protected int max;
      protected List<String> params;

      public RangeValidator(int min, int max, boolean required)   {
         super(required, Integer.class) ;
         this.min = min ;
         this.max = max ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         try {
            ValidationHelper.isInRange(val, min, max, isRequired);
         } catch (ValidationHelper.ValidationException ex) {
            // Only an out-of-range failure carries the bounds; for example, min 1, max 10 and
            // value 20 give params ["1","10"]. Any other failure resets params to null, so bounds
            // from an earlier call are not reported.
            if (ex.getFieldError() == CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE)   {
               params = Arrays.asList(String.valueOf(min), String.valueOf(max));
            } else   {
               params = null ;
            }
            throw ex ;
         }
      }

      @Override
      public List<String> getParams() {
         return params;
      }
   }

   private class EmailValidator extends RequiredValidator {
      public EmailValidator(boolean required)   {
         super(required, String.class) ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isEmail(val, isRequired) ;
      }
   }

   private class HostValidator extends RequiredValidator {
      public HostValidator(boolean required)   {
         super(required, String.class) ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isHostname(val, isRequired) ;
      }
   }

   private class ipv4or6Validator extends RequiredValidator {
      public ipv4or6Validator(boolean required)   {
         super(required, String.class) ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isIPv4or6(val, isRequired) ;
      }
   }

   /**
    * getParams always returns the allowed values, whichever error the helper raised.
    */
   private class SetValidator extends RequiredValidator {
      private List<String> allowedValues;
      private boolean caseSensitive;

      public SetValidator(List<String> allowedVals, boolean required, boolean caseSensitive)   {
         super(required, String.class) ;

         this.allowedValues = allowedVals;
         this.caseSensitive = caseSensitive;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isInSet(val, allowedValues, isRequired, caseSensitive);
      }
      @Override
      public List<String> getParams()   {
         return allowedValues;
      }
   }

   /**
    * Checks a pair of Integer fields together. It is registered under both field names, but it
    * receives the whole object and reads both fields itself by name.
    */
   private class BoundsValidator extends RangeValidator
   {
      private String fromField;
      private String toField;
      private int maxDelta;

      public BoundsValidator(String fromField, String toField, int min, int maxDelta, int max, boolean required)   {
         super(min, max, required);

         this.fromField = fromField;
         this.toField = toField;
         this.maxDelta = maxDelta;
         // No params until a failure sets them.
         params = null;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         // Initialized because the catch blocks read these values, and Java requires them to be
         // definitely assigned there.
         Integer firstVal = 0;
         Integer secondVal = 0;
         // Reflection failures are caught below and end this check without an error unless
         // assertions are enabled.
         try {

            Field first = ValidationErrors.getField(val.getClass(), fromField);
            Field second = ValidationErrors.getField(val.getClass(), toField);
            first.setAccessible(true);
            // Both fields must hold Integer values; any other type fails this cast, and that
            // ClassCastException is not caught here.
            firstVal = (Integer)first.get(val);
            second.setAccessible(true);
            secondVal = (Integer)second.get(val);
            ValidationHelper.eligibleBounds(firstVal, secondVal, min, maxDelta, max, isRequired);
         } catch (NoSuchFieldException | SecurityException | IllegalAccessException e)   {
            /// This means that member validator validates non-existing field
            assert false;
         } catch (ValidationHelper.ValidationException ex) {
            // The params depend on the error. Overlap gives [from,to], an exceeded delta gives
            // [from,to,maxDelta] (for example 5, 50 and maxDelta 30 give ["5","50","30"]), and out
            // of range gives [min,max].
            if (ex.getFieldError() == CommonErrors.FieldErrors.FIELD_VALUES_ARE_OVERLAPPED)   {
               params = Arrays.asList(String.valueOf(firstVal), String.valueOf(secondVal));
            } else if (ex.getFieldError() == CommonErrors.FieldErrors.FIELD_VALUES_MAX_DELTA_EXCEEDED)   {
               params = Arrays.asList(String.valueOf(firstVal), String.valueOf(secondVal), String.valueOf(maxDelta));
            } else if (ex.getFieldError() == CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE)   {
               params = Arrays.asList(String.valueOf(min), String.valueOf(max));
            } else   {
               params = null ;
            }
            throw ex ;
         }
      }
   }

   private class PasswordValidator extends RequiredValidator {
      boolean checkIsSecure;
      boolean strict;
      public PasswordValidator(boolean required, boolean checkIsSecure, boolean strict)   {
         super(required, String.class) ;
         this.checkIsSecure = checkIsSecure;
         this.strict = strict;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isValidPassword(val, isRequired, checkIsSecure, strict) ;
      }
   }

   private class URLValidator extends RequiredValidator {
      public URLValidator(boolean required)   {
         // The one-argument constructor sets the type to String.
         super(required) ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isURL(val, isRequired) ;
      }
   }

   private class ListTypeValidator extends RequiredValidator {
      private boolean requireNonNullValues;
      public ListTypeValidator(Class<?> memberType, boolean required, boolean requireNonNullValues)   {
         // Here type holds the element type of the list, which is passed on to isListOf.
         super(required, memberType) ;
         this.requireNonNullValues = requireNonNullValues;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isListOf(val, type, isRequired, requireNonNullValues) ;
      }
   }

   private class HostnamesListValidator extends RequiredValidator {
      private boolean requireNonNullValues;
      public HostnamesListValidator(boolean required, boolean requireNonNullValues)   {
         super(required, String.class) ;
         this.requireNonNullValues = requireNonNullValues;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isListOfHostnames(val, isRequired, requireNonNullValues) ;
      }
   }

   private class EmailListValidator extends RequiredValidator {
      private boolean requireNonNullValues;
      public EmailListValidator(boolean required, boolean requireNonNullValues) {
         super(required, String.class);
         this.requireNonNullValues = requireNonNullValues;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isListOfEmails(val, isRequired, requireNonNullValues);
      }
   }

   private class WebhookIDListValidator extends RequiredValidator {
      private boolean requireNonNullValues;
      public WebhookIDListValidator(boolean required, boolean requireNonNullValues)   {
         super(required, String.class) ;
         this.requireNonNullValues = requireNonNullValues;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isListOfWebhookIDs(val, isRequired, requireNonNullValues);
      }
   }

   private class UserTagsValidator extends RequiredValidator {
      public UserTagsValidator(boolean required)   {
         super(required, String.class) ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.isValidUserTags(val, isRequired) ;
      }
   }

   private class ReValidator extends RequiredValidator {
      private String regexp;
      private String alias;

      public ReValidator(String re, String alias, boolean required)   {
         super(required, String.class) ;

         this.regexp = re ;
         this.alias = alias;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.matchRegex(val, regexp, alias, isRequired) ;
      }
      @Override
      public List<String> getParams()   {
         // Returns the pattern and its alias for every failure, not only for a failed match.
         return Arrays.asList(regexp, alias) ;
      }
   }

   private class RegexpFindValidator extends RequiredValidator {
      private final String regexp;

      public RegexpFindValidator(String regexp, boolean required)   {
         super(required, String.class) ;

         this.regexp = regexp ;
      }

      @Override
      public void validate(Object val) throws ValidationHelper.ValidationException {
         ValidationHelper.findRegex(val, regexp, isRequired) ;
      }
   }

   /**
    * Searches the fields a class declares, private ones included, from the given class up its
    * superclass chain. The first match wins, so a subclass field hides a superclass field of the
    * same name. If no class declares the name, the exception from the topmost class is thrown.
    */
   private static Field getField(Class clazz, String fieldName) throws NoSuchFieldException {
      try {
         // recursion to check all hierarchy
         return clazz.getDeclaredField(fieldName);
      } catch(NoSuchFieldException e) {
         Class superClass = clazz.getSuperclass();
         if(superClass == null) {
            throw e;
         } else {
            return getField(superClass, fieldName);
         }
      }
   }

   /**
    * Failures per field name. The instance is a LinkedHashMap, so fields come out in the order
    * they were first recorded.
    */
   private HashMap<String, List<ErrorDetailsField>> errors;
   /**
    * Rules per field name, in order of first registration; validation goes through these names in
    * the same order.
    */
   protected Map<String, List<IValidator> > validators;

   public ValidationErrors()
   {
      errors = new LinkedHashMap<>();
      validators = new LinkedHashMap<>();
   }

   //***************** List of available validators *****************//

   //--------- Hostname ----------//
   public ValidationErrors hostname(String field, boolean required) {
      // Every builder method returns this so calls can be chained, as in
      // required("host").hostname("host", true).
      getValidators(field).add( new HostValidator(required)) ;

      return this;
   }

   public ValidationErrors ipv4or6(String field, boolean required) {
      getValidators(field).add( new ipv4or6Validator(required)) ;

      return this;
   }

   //--------- Password ----------//
   public ValidationErrors password(String field, boolean required, boolean checkIsSecure, boolean strict) {
      getValidators(field).add( new PasswordValidator(required, checkIsSecure, strict) );

      return this;
   }

   //--------- URL ----------//
   public ValidationErrors isURL(String field, boolean required) {
      getValidators(field).add( new URLValidator(required) );

      return this;
   }


   //---------List<Class>--------//
   public ValidationErrors isListOf(String field, Class<?> memberType, boolean required, boolean requireNonNullValues) {
      getValidators(field).add( new ListTypeValidator(memberType, required, requireNonNullValues) );

      return this;
   }


   //---------List<Hostname>--------//
   public ValidationErrors isListOfHostnames(String field, boolean required, boolean requireNonNullValues) {
      getValidators(field).add( new HostnamesListValidator(required, requireNonNullValues) );

      return this;
   }


   //---------List<Email>--------//
   public ValidationErrors isListOfEmails(String field, boolean required, boolean requireNonNullValues) {
      getValidators(field).add( new EmailListValidator(required, requireNonNullValues) );

      return this;
   }

   //---------List<WebhookID>--------//
   public ValidationErrors isListOfWebhookIDs(String field, boolean required, boolean requireNonNullValues) {
      getValidators(field).add( new WebhookIDListValidator(required, requireNonNullValues) );

      return this;
   }


   //---------Valid User Tag string--------//
   public ValidationErrors isValidUserTags(String field, boolean required) {
      getValidators(field).add( new UserTagsValidator(required) );

      return this;
   }


   //************* Only the requirement analysis *************//
   public ValidationErrors required(String field) {
      // Uses the plain RequiredValidator. validateField compares the exact class, so a failure
      // here stops the later validators for this field.
      getValidators(field).add( new RequiredValidator(true) );

      return this;
   }

   public ValidationErrors requiredOf(String field, Class<?> type, boolean required) {
      getValidators(field).add( new RequiredValidator(required, type) );

      return this;
   }

   public ValidationErrors range(String field, int min, int max, boolean required) {
      getValidators(field).add( new RangeValidator(min, max, required) );

      return this;
   }

   public ValidationErrors rangeBounds(String fieldFrom, String fieldTo, int min, int maxDelta, int max, boolean required) {
      BoundsValidator bounds = new BoundsValidator(fieldFrom, fieldTo, min, maxDelta, max, required) ;

      // The same instance is registered under both names. It therefore runs twice per validation,
      // and a failure is recorded under both fields.
      getValidators(fieldFrom).add(bounds) ;
      getValidators(fieldTo).add( bounds );

      return this ;
   }

   public ValidationErrors email(String field, boolean required) {
      getValidators(field).add( new EmailValidator(required) );

      return this;
   }

   public ValidationErrors match(String field, String regexp, String alias, boolean required) {
      getValidators(field).add( new ReValidator(regexp, alias, required) );

      return this;
   }

   public ValidationErrors find(String field, String regexp, boolean required) {
      getValidators(field).add( new RegexpFindValidator(regexp, required) );

      return this;
   }

   public ValidationErrors isInSet(String field, List<String> allowedValues, boolean required, boolean caseSensitive) {
      getValidators(field).add( new SetValidator(allowedValues, required, caseSensitive) );

      return this;
   }

   //***************** Validation *****************//

   /**
    * Validation using reflection model
    * This version ensures that class contains all validated fields
    * @param req Object whose fields are validated
    */
   public ValidationErrors validate(Object req) throws ApiProvidersException {
      // Clears only the earlier results; the registered validators stay, so the same rules can
      // check several objects.
      errors.clear();

      return validateAndAppend(req);
   }

   public ValidationErrors validateAndAppend(Object req) throws ApiProvidersException {
      // The errors for a field that fails again replace its earlier list, including entries from
      // addError. A field that passes keeps whatever it already had.
      for (String fieldName: validators.keySet()) {
         try   {
            // Every registered name must exist on the object's class or one of its superclasses;
            // otherwise the call fails with an INTERNAL_ERROR ApiProvidersException.
            Field fld = getField(req.getClass(), fieldName) ;
            if (!fld.isAccessible()) {
               // Needed to read private fields.
               fld.setAccessible(true);
            }
            List<ErrorDetailsField> err = validateField(req, fld.getName(), fld.get(req));
            // null means all validators passed, so no entry is created.
            if (err != null) {
               errors.put(fld.getName(), err);
            }
         }  catch (NoSuchFieldException | IllegalAccessException illegal) {
            // Stops at the first missing field; errors already recorded in this pass stay in the
            // map.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, illegal.getMessage());
         }
      }

      return this ;
   }

   public HashMap<String, List<ErrorDetailsField>> getErrors() {
      return errors;
   }

   public boolean hasErrors() {
      // True when any field has entries, whether they came from validation or from addError.
      return errors.size() > 0;
   }

   public void resetValidators()   {
      // Clears the rules but not errors, so results already collected stay until the next
      // validate.
      validators.clear() ;
   }

   /**
    * Add error to errors set
    * @param field Field name with error
    * @param errorCode Error code member from enum
    * @param errorMessage More detailed error message
    * @param errorParams list of additional params used by localization
    */
   public void addError(String field, CommonErrors.FieldErrors errorCode, String errorMessage, List<String> errorParams) {
      List<ErrorDetailsField> arr = null ;
      // Creates the field's list on its first error and appends later ones. A later
      // validateAndAppend replaces this list if the same field fails.
      if (!errors.containsKey(field)) {
         arr = new ArrayList<>() ;
         errors.put(field, arr) ;
      } else   {
         arr = errors.get(field) ;
      }
      arr.add(new ErrorDetailsField(errorCode, errorMessage, errorParams)) ;
   }

   /**
    * Returns null when nothing fails. Otherwise it runs the field's validators in registration
    * order and collects every error that each one raises.
    */
   private List<ErrorDetailsField> validateField(Object object, String fieldName, Object fieldValue) {
      List<ErrorDetailsField> result = null;

      if (validators.containsKey(fieldName)) {
         List<IValidator> listValidators = validators.get(fieldName);

         for (IValidator validator: listValidators) {
            try {
               // A BoundsValidator needs the whole object to read both fields; every other
               // validator gets only this field's value.
               if (validator instanceof BoundsValidator)   {
                  validator.validate(object);
               } else   {
                  validator.validate(fieldValue);
               }
            }         catch (ValidationHelper.ValidationException ex) {
               if (result == null) {
                  result = new ArrayList<>();
               }

               for (ValidationHelper.ValidationError err : ex.getErrors()) {
                  // getParams is read after validate has thrown, so RangeValidator and
                  // BoundsValidator report the params they set for this failure.
                  result.add(new ErrorDetailsField(err.getFieldError(), err.getMessage(), validator.getParams()));
               }

               // Exact class comparison, so subclasses do not stop the loop. With
               // required("port").range("port",1,10,true), a failed presence check skips the range
               // check.
               if (validator.getClass().equals(RequiredValidator.class))   {
                  //if the field is not defined, then escape other validator
                  return result;
               }
            }
         }

         return result;
      }
      else {
         return result;
      }
   }

   /**
    * Returns the field's list, creating and registering an empty one on first use.
    */
   private List<IValidator> getValidators(String field) {
      List<IValidator> list = null ;
      if (validators.containsKey(field))   {
         list = validators.get(field) ;
      } else   {
         list = new ArrayList<>() ;
         validators.put(field, list) ;
      }
      return list;
   }
}
