package com.vmware.loginsight.commons.parsedlog;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Utilities to convert log field values to numeric values.
 */
public final class FieldValueConversion {
   private static Logger logger = CustomLogger.getLogger(FieldValueConversion.class);
   /**
    * Bit widths of the five sub-version fields: 10 + 4*13 = 62 bits. With the trailing truncation
    * bit that makes 63, so the result never goes negative.
    */
   private static final int[] SUBVERSION_BITS = {10, 13, 13, 13, 13};
   /**
    * Captures leading digits and dots, then at most one letter. Anything after that letter is
    * ignored.
    */
   private static final Pattern DIGITS_LETTER_PATT = Pattern.compile("^([\\d.]*)([A-Za-z]{0,1})");
   
   // This class is not intended to instantiate
   private FieldValueConversion() {}
   
   /**
    * Gets the long int representation of a
    * <tt>INT</tt> or <tt>VERSION</tt> field. If the input type is neither,
    * throw a {@link java.lang.NumberFormatException} exception.
    * 
    * @param field
    * @return The value as int type
    */
   public static long getLongValue(LogField field) {
      switch (field.getType()) {
      case INT:
         String text = field.getValue();
         // A "0x" or "0X" prefix followed by at least one character is parsed as hex, e.g. "0x1F"
         // gives 31. "0x" alone goes to the decimal branch and throws.
         if (text.length() > 2 && text.charAt(0) == '0' && (text.charAt(1) == 'x' || text.charAt(1) == 'X')) {
            return Long.parseLong(text.substring(2), 16);
         } else {
            return Long.parseLong(text);
         }
      case VERSION:
         return getLongValueFromVersion(field.getValue());
      default:
         throw new NumberFormatException(
               String.format("Type (%s) cannot be converted to long value", field.getType().toString()));
      }
   }
   
   /**
    * Gets the double value of an
    * <tt>INT</tt> or a <tt>FLOAT</tt> field. If the input type is neither,
    * throw a {@link java.lang.NumberFormatException} exception.
    * 
    * @param field
    * @return The value as double type
    */
   public static double getDoubleValue(LogField field) {
      switch (field.getType()) {
      case INT:
         String text = field.getValue();
         if (text.length() > 2 && text.charAt(0) == '0' && (text.charAt(1) == 'x' || text.charAt(1) == 'X')) {
            return getLongValue(field);
         }
      case FLOAT:
         return Double.parseDouble(field.getValue());
      default:
         throw new NumberFormatException(
               String.format("Type (%s) cannot be converted to double value", field.getType().toString()));
      }
   }
   
   /**
    * Extracts the (first) numeric value from string.
    * 
    * @param content
    *           the string to be parsed
    * @return the (first) num value
    */
   public static double extractNumericValue(String content) {
      return StringUtils.parseDouble(content);
   }
   

   /**
    * Gets the int value of a
    * <tt>VERSION</tt> based on lexicographical order.
    *
    * <tt>VERSION</tt> string format.
    * sub-version_start_letter       
    *       : [0-9A-Za-z]
    *       ;
    * sub-version_rest_char
    *       : [0-9A-Za-z]
    *       ;
    * sub-version_separator
    *       : [.-]
    *       ;
    * ver_sub
    *       : sub-version_start_letter sub-version_rest_char*
    *       ;
    * ver
    *       : ver_sub (sub-version_separator ver_sub)*
    *       ;
    *
    * @param versionStr
    * @return The value as a long type
    */
   public static long getLongValueFromVersion(String versionStr) {
      // An empty string or one starting with a non-digit throws.
      if (versionStr.isEmpty() || !Character.isDigit(versionStr.charAt(0))) {
         throw new NumberFormatException("The first character of a version must be a digit.");
      }
      List<Long> subVersions = new ArrayList<>();
      int subStart = 0;
      boolean foundLetter = false;
      // Splits at '.' or '-', and also where a digit follows a letter. For example, "1.2b3" yields
      // "1", "2b", "3".
      for (int i = 0; i < versionStr.length(); ++i) {
         char ch = versionStr.charAt(i);
         if (ch == '.' || ch == '-') {
            subVersions.add(getSubVersionValue(versionStr.substring(subStart, i)));
            subStart = i + 1;
            foundLetter = false;
         } else if (foundLetter) {
            if (Character.isDigit(ch)) {
               subVersions.add(getSubVersionValue(versionStr.substring(subStart, i)));
               subStart = i;
               foundLetter = false;
            }
         } else if (!Character.isDigit(ch)) {
            foundLetter = true;
         }
      }
      // A trailing separator adds no empty part. Two separators in a row produce an empty part,
      // which getSubVersionValue rejects.
      if (subStart < versionStr.length())
         subVersions.add(getSubVersionValue(versionStr.substring(subStart, versionStr.length())));
      return getLongValueFromSubVersions(subVersions);
   }

   /**
    * Gets the long value of a sub-version String.
    *
    * sub-version_start_letter       
    *       : [0-9A-Za-z]
    *       ;
    * sub-version_rest_char
    *       : [0-9A-Za-z]
    *       ;
    * sub-version_separator
    *       : [.-]
    *       ;
    * ver_sub
    *       : sub-version_start_letter sub-version_rest_char*
    *       ;
    * ver
    *       : ver_sub (version-separator ver_sub)*
    *       ;
    *
    * @param subverStr
    * @return The value of the sub-version as a long type
    */
   protected static long getSubVersionValue(String subverStr) {
      Matcher matcher = DIGITS_LETTER_PATT.matcher(subverStr);
      if (!matcher.find() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
         throw new NumberFormatException(String.format("The sub-version (%s) is in wrong format.", subverStr));
      }
      if (matcher.group(2).isEmpty()) {
         long value = Long.parseLong(matcher.group(1));
         // The last digit of a pure number keeps its place while the rest is scaled by 36. For
         // example, "12" gives 1*36 + 2 = 38.
         return value / 10 * 36 + value % 10;
      } else {
         // Letters map case-insensitively to 10..35, e.g. 'a' and 'A' are both 10.
         int letterValue = Character.digit(matcher.group(2).charAt(0), 36);
         if (matcher.group(1).isEmpty()) {
            return (long)letterValue;
         } else {
            // "12a" gives 12*36 + 10 = 442. A letter-only part such as "b" gives 11.
            return Long.parseLong(matcher.group(1)) * 36 + letterValue;
         }
      }
   }
   
   /**
    * Get the combined int value from the sub-versions.
    * 
    * @param subVersions
    * @return The combined int value of the sub-versions. The lowest bit indicates whether the list is truncated.
    */
   protected static long getLongValueFromSubVersions(List<Long> subVersions) {
      // Each sub-version fills its own field, most significant first, and missing ones stay 0. For
      // example, [1, 2] gives (1<<52 | 2<<39) << 1.
      long version = 0;
      for (int i = 0; i < SUBVERSION_BITS.length; ++i) {
         version <<= SUBVERSION_BITS[i];
         if (i < subVersions.size()) {
            long sub = subVersions.get(i);
            // Oversized values are clamped to the field maximum, e.g. 2000 in the first field
            // becomes 1023.
            if (sub >= (1L << SUBVERSION_BITS[i])) {
               logger.warn(String.format("Sub version %d (%d) is out of bound (should be less than %d)", i, sub,
                     1L << SUBVERSION_BITS[i]));
               sub = (1L << SUBVERSION_BITS[i]) - 1;
            }
            version |= sub;
         }
      }
      // The lowest bit is set when there were more than five sub-versions. Parts beyond the fifth
      // are ignored.
      version <<= 1;
      if (subVersions.size() > SUBVERSION_BITS.length) {
         version |= 1;
      }
      return version;
   }
   
}
