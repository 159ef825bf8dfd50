/*
 * Checked exception for an unknown parser name; its message lists the parsers LogParserManager
 * reports as available, joined with commas, when the exception is built.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;

public class ParserNotFoundException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ParserNotFoundException(final String parserName)
   {
      super("Parser not found: " + parserName + ". Available parsers are: "
            + StringUtils.join(LogParserManager.getAvailableParsers(), ", "));
   }
}
