/*
 * Passes both lookups straight to the shared ParserConfigReader, without caching or changing the
 * result, so each call reflects that reader's state and passes on its exceptions unchanged.
 */
package com.vmware.loginsight.logparser;

import java.io.IOException;

import javax.naming.InvalidNameException;

import org.jdom.JDOMException;

/**
 * Picks the entry parser configured for a log file.
 */
public class EntryParserFactory {

   private final ParserConfigReader config;

   public EntryParserFactory(ParserConfigReader config) {
      this.config = config;
   }

   public EntryParser getEntryParser(String logfile) throws JDOMException, InvalidNameException, IOException {
      return config.getEntryParser(logfile);
   }

   public EntryParser getDefaultEntryParser() throws JDOMException, InvalidNameException, IOException {
      return config.getDefaultEntryParser();
   }
}
