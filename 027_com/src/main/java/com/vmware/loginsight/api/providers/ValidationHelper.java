/*
 * Field checks for API requests. Each check throws ValidationException carrying one
 * ValidationError (field error code and message) when the value fails; an absent value passes
 * unless it is required.
 */
package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.api.errors.CommonErrors.FieldErrors;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients.Webhook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.UrlValidator;

public class ValidationHelper {

   /**
    * One failed check, holding its field error code and message.
    */
   public static class ValidationError {
      private final FieldErrors fieldError;
      private final String message;

      public ValidationError(FieldErrors fieldError, String message) {
         this.fieldError = fieldError;
         this.message = message;
      }

      public FieldErrors getFieldError() {
         return fieldError;
      }

      public String getMessage() {
         return message;
      }
   }

   public static class ValidationException extends Exception {
      private static final long serialVersionUID = 1L;
      /**
       * Starts with the single error that the constructor adds.
       */
      private final List<ValidationError> errors = new ArrayList<>();

      public ValidationException(FieldErrors fieldError, String message) {
         super(message);
         errors.add(new ValidationError(fieldError, message));
      }

      public List<ValidationError> getErrors() {
         return errors;
      }

      /**
       * Reads the first error; present uses it to tell a missing value from a wrong type.
       */
      public FieldErrors getFieldError() {
         return errors.get(0).getFieldError();
      }
   }

   /**
    * A key of one or more characters that are not '=', ',' or whitespace, then '=', then a value
    * with no '=' or ','. The value may be empty or contain spaces: "env=prod" and "owner=" pass,
    * while "=x" and "a=b=c" fail.
    */
   private static final Pattern USER_TAG = Pattern.compile("[^=,\\s]+=[^=,]*");

   public static void hasValueOf(Object val, Class<?> type) throws ValidationException {
      // An empty string counts as absent, just like null.
      if (val == null || (val instanceof String && ((String) val).isEmpty())) {
         throw new ValidationException(FieldErrors.FIELD_REQUIRED, "The field is required.");
      }
      // The type check follows the presence check; a Long 5 checked against Integer.class fails
      // with FIELD_WRONG_TYPE_VALUE.
      if (!type.isInstance(val)) {
         throw new ValidationException(FieldErrors.FIELD_WRONG_TYPE_VALUE,
               "The field must be of type " + type.getSimpleName() + ".");
      }
   }

   /**
    * Returns false when the value is absent and not required, so the caller skips further checks.
    */
   private static boolean present(Object val, Class<?> type, boolean isRequired) throws ValidationException {
      try {
         hasValueOf(val, type);
         return true;
      } catch (ValidationException ex) {
         // Only the required-field error is swallowed; a value of the wrong type fails even when
         // it is optional.
         if (!isRequired && ex.getFieldError() == FieldErrors.FIELD_REQUIRED) {
            return false;
         }
         throw ex;
      }
   }

   /**
    * Builds the exception for the caller to throw; what becomes "The value is not a valid
    * <what>.".
    */
   private static ValidationException pattern(String what) {
      return new ValidationException(FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN, "The value is not a valid " + what + ".");
   }

   public static void isInRange(Object val, int min, int max, boolean isRequired) throws ValidationException {
      if (present(val, Integer.class, isRequired)) {
         int v = (Integer) val;
         // Both bounds are inclusive: with min 1 and max 10, both 1 and 10 pass and 11 fails.
         if (v < min || v > max) {
            throw new ValidationException(FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                  "The value must be between " + min + " and " + max + ".");
         }
      }
   }

   public static void eligibleBounds(Integer from, Integer to, int min, int maxDelta, int max, boolean isRequired)
         throws ValidationException {
      // If either end is absent and not required, every later check is skipped, even when the
      // other end is set.
      if (!present(from, Integer.class, isRequired) || !present(to, Integer.class, isRequired)) {
         return;
      }
      // Checks run in order: bounds, then order, then span. With min 0, max 100 and maxDelta 10,
      // (5,3) is overlapped, (5,20) spans 15 and fails, and (5,15) spans exactly 10 and passes.
      if (from < min || from > max || to < min || to > max) {
         throw new ValidationException(FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
               "The values must be between " + min + " and " + max + ".");
      }
      if (from > to) {
         throw new ValidationException(FieldErrors.FIELD_VALUES_ARE_OVERLAPPED, "The range start is after its end.");
      }
      if (to - from > maxDelta) {
         throw new ValidationException(FieldErrors.FIELD_VALUES_MAX_DELTA_EXCEEDED,
               "The range must not span more than " + maxDelta + ".");
      }
   }

   public static void isEmail(Object val, boolean isRequired) throws ValidationException {
      if (present(val, String.class, isRequired) && !EmailValidator.getInstance().isValid((String) val)) {
         throw pattern("email address");
      }
   }

   public static void isHostname(Object val, boolean isRequired) throws ValidationException {
      if (present(val, String.class, isRequired)) {
         String host = (String) val;
         // Passes an IP address, a domain (true allows local ones), or a single label of 1 to 63
         // letters, digits or hyphens that neither starts nor ends with a hyphen, such as
         // "syslog-01".
         if (!InetAddressValidator.getInstance().isValid(host) && !DomainValidator.getInstance(true).isValid(host)
               && !host.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
            throw pattern("hostname");
         }
      }
   }

   public static void isIPv4or6(Object val, boolean isRequired) throws ValidationException {
      if (present(val, String.class, isRequired) && !InetAddressValidator.getInstance().isValid((String) val)) {
         throw pattern("IPv4 or IPv6 address");
      }
   }

   public static void isInSet(Object val, List<String> allowedValues, boolean isRequired, boolean caseSensitive)
         throws ValidationException {
      if (present(val, String.class, isRequired)) {
         for (String allowed : allowedValues) {
            // An absent optional value never reaches this loop, so the cast on the
            // case-insensitive path sees a String.
            if (caseSensitive ? allowed.equals(val) : allowed.equalsIgnoreCase((String) val)) {
               return;
            }
         }
         throw new ValidationException(FieldErrors.FIELD_VALUE_SHOULD_BE_ONE_OF,
               "The value should be one of " + allowedValues + ".");
      }
   }

   public static void isValidPassword(Object val, boolean isRequired, boolean checkIsSecure, boolean strict)
         throws ValidationException {
      // With checkIsSecure false, only the type is checked. On failure, the requirements text
      // becomes the error message.
      if (present(val, String.class, isRequired) && checkIsSecure && !SecurityUtil.passwordIsSecure((String) val, strict)) {
         throw new ValidationException(FieldErrors.FIELD_PASSWORD_NOT_SECURE, SecurityUtil.getPasswordRequirements(strict));
      }
   }

   public static void isURL(Object val, boolean isRequired) throws ValidationException {
      // ALLOW_LOCAL_URLS also accepts local host names such as localhost; the scheme must be one
      // the validator allows by default (http, https, ftp).
      if (present(val, String.class, isRequired)
            && !new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS).isValid((String) val)) {
         throw pattern("URL");
      }
   }

   public static void isListOf(Object val, Class<?> type, boolean isRequired, boolean requireNonNullValues)
         throws ValidationException {
      if (present(val, Collection.class, isRequired)) {
         for (Object item : (Collection<?>) val) {
            // A null item fails only when requireNonNullValues is set; any non-null item must be
            // an instance of type.
            if (item == null ? requireNonNullValues : !type.isInstance(item)) {
               throw new ValidationException(FieldErrors.FIELD_WRONG_TYPE_VALUE,
                     "Every item must be of type " + type.getSimpleName() + ".");
            }
         }
      }
   }

   public static void isListOfHostnames(Object val, boolean isRequired, boolean requireNonNullValues)
         throws ValidationException {
      isListOf(val, String.class, isRequired, requireNonNullValues);
      // Each item is then checked as an optional hostname, so null or empty items that isListOf
      // allowed pass here.
      if (val != null) {
         for (Object item : (List<?>) val) {
            isHostname(item, false);
         }
      }
   }

   public static void isListOfEmails(Object val, boolean isRequired, boolean requireNonNullValues)
         throws ValidationException {
      // Each item is then checked as an optional email, so a null item that isListOf allowed
      // passes.
      isListOf(val, String.class, isRequired, requireNonNullValues);
      if (val != null) {
         for (Object item : (Collection<?>) val) {
            isEmail(item, false);
         }
      }
   }

   public static void isListOfWebhookIDs(Object val, boolean isRequired, boolean requireNonNullValues)
         throws ValidationException {
      isListOf(val, Webhook.class, isRequired, requireNonNullValues);
      if (val != null) {
         for (Object item : (Collection<?>) val) {
            if (item != null) {
               try {
                  // The id must parse as a UUID. A null id throws NullPointerException, which is
                  // reported as the same pattern error.
                  UUID.fromString(((Webhook) item).getId());
               } catch (IllegalArgumentException | NullPointerException e) {
                  throw pattern("webhook id");
               }
            }
         }
      }
   }

   /**
    * User tags are comma-separated key=value pairs, as the vSphere tagging joins them.
    */
   public static void isValidUserTags(Object val, boolean isRequired) throws ValidationException {
      if (present(val, String.class, isRequired)) {
         // Each comma-separated part is trimmed and matched, so "a=1, b=2" passes. split drops
         // trailing empty parts, so "a=1," passes, but "a=1,,b=2" fails on its empty middle part.
         for (String tag : ((String) val).split(",")) {
            if (!USER_TAG.matcher(tag.trim()).matches()) {
               throw pattern("list of key=value tags");
            }
         }
      }
   }

   public static void matchRegex(Object val, String regexp, String alias, boolean isRequired) throws ValidationException {
      // Pattern.matches needs the whole string to match; a null alias gives the message "not a
      // valid value".
      if (present(val, String.class, isRequired) && !Pattern.matches(regexp, (String) val)) {
         throw pattern(alias != null ? alias : "value");
      }
   }

   public static void findRegex(Object val, String regexp, boolean isRequired) throws ValidationException {
      // find needs only a substring to match: "\\d" finds "a1b" even though it does not match the
      // whole of it.
      if (present(val, String.class, isRequired) && !Pattern.compile(regexp).matcher((String) val).find()) {
         throw pattern("value");
      }
   }
}
