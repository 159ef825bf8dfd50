package com.vmware.loginsight.logparser;

import org.jdom.JDOMException;

/**
 * Picks the event finder configured for a log file.
 */
public class EventFinderFactory {

   private final ParserConfigReader config;

   public EventFinderFactory(ParserConfigReader config) {
      this.config = config;
   }

   public EventFinder getEventFinder(String logfile) throws JDOMException {
      return config.getEventFinder(logfile);
   }
}
