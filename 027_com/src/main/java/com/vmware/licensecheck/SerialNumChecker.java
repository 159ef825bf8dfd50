/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Serial numbers are five groups of five letters or digits joined by dashes. A dormant licence
 * accepts a serial when its hash entry is the SHA-256 (hex) of the serial's 25 characters. No
 * licence file ships with the program, so no serial is accepted.
 */
package com.vmware.licensecheck;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class SerialNumChecker {
   private static final Pattern SYNTAX = Pattern.compile("[0-9A-Z]{5}(-[0-9A-Z]{5}){4}");

   private SerialNumChecker() {
   }

   /** Trims, upper-cases and drops white space; a null serial becomes empty. */
   public static String formatSerial(String serial) {
      return serial == null ? "" : serial.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
   }

   public static boolean checkSerialNumberSyntax(String serial) {
      return serial != null && SYNTAX.matcher(serial).matches();
   }

   public static SerialNumber serialDecode(String serial) throws SerialNumException {
      if (!checkSerialNumberSyntax(serial)) {
         throw new SerialNumException("Invalid Serial Number Format");
      }
      Map<String, String> atts = new LinkedHashMap<String, String>();
      atts.put("SerialNumber", serial);
      return new SerialNumber(serial, atts);
   }

   public static boolean checkValidDlfWithSN(SerialNumber sn, String hash) {
      return hash != null && hash.trim().equalsIgnoreCase(sha256(sn.getSerial().replace("-", "")));
   }

   private static String sha256(String text) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (byte b : digest) {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
