/*
 * Lists the built-in regex choices for extracted fields. Each has a message key suffix, a pattern,
 * and a numeric flag that guessIsNumeric reads. CUSTOM has an empty pattern and stands for a
 * user-written regex, and presetForRegex maps an exact pattern back to its preset, falling back to
 * CUSTOM.
 */
package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.i18n.I18nUtil;

public enum ExtractedFieldPreset {

   INTEGER("integer", "-?\\d+", true),
   DECIMAL("decimal", "-?\\d*\\.?\\d+", true),
   HEX("hex", "[A-Fa-f0-9]+", false),
   LETTERS_NUM_UNDERSCORE("lettersNumUnderscore", "\\w+", false),
   IP4("ip4", "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", false),
   IP6("ip6", "[A-Fa-f0-9]{0,4}:([A-Fa-f0-9]{0,4}:){1,6}[A-Fa-f0-9]{1,4}", false),
   MAC("mac", "([A-Fa-f0-9]{2}[:-]){5}([A-Fa-f0-9]{2})", false),
   CURRENCY("currency", "\\d+\\.\\d{2}", true),
   ANYTHING_BUT_SPACE("anythingButSpace", "\\S+", false),
   CUSTOM("custom", "", false);

   private final String displayName;
   private final String regex;
   private final boolean isNumeric;

   private ExtractedFieldPreset(final String displayName, final String regex, final boolean isNumeric) {
      this.displayName = displayName;
      this.regex = regex;
      this.isNumeric = isNumeric;
   }

   public String getDisplayName() {
      // The stored name is only a key suffix; the shown text comes from the message bundle.
      return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ExtractedFieldPreset." + displayName);
   }

   public String getRegex() {
      return regex;
   }

   public boolean getIsNumeric() {
      return isNumeric;
   }

   public static ExtractedFieldPreset presetForRegex(String regex) {

      // Plain string equality in declaration order, so an empty string matches CUSTOM.
      for (ExtractedFieldPreset preset : values()) {

         if (preset.getRegex().equals(regex)) {

            return preset;

         }

      }

      return CUSTOM;

   }

}
