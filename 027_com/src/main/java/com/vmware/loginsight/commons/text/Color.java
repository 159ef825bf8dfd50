/*
 * Wraps text in ANSI escape sequences that set a foreground color and then switch back to the
 * terminal's default foreground color.
 */
package com.vmware.loginsight.commons.text;

public enum Color {
   red("31"), green("32"), yellow("33"), blue("34"), magenta("35"), cyan("36"), revert("39");

   private final String code;

   private static final String CSI = "\033[";
   private static final String SGR = "m";

   public String color(String s) {
      return CSI + code + SGR + s + CSI + revert.code + SGR;
   }

   Color(String code) {
      this.code = code;
   }
}
