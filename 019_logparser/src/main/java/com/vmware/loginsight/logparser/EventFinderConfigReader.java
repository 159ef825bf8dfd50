/*
 * Reads the newEvent and withPrev regexes of one event element once, then hands them to every
 * RegexEventFinder it creates. Each finder keeps its own reader position and limits from
 * EventFinder. nextEvent skips blank lines and takes the current line as the event's first line.
 * It then appends the lines that follow until it meets a blank line, a line that starts an event,
 * the end of input or the maxCharsToRead limit. Text past maxMessageSize is cut.
 */
package com.vmware.loginsight.logparser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.jdom.Element;

/**
 * Reads an <code>event</code> element: a line matching a <code>newEvent</code> regex starts an
 * event, and a line matching a <code>withPrev</code> regex, or matching no newEvent regex, joins
 * the event before it.
 */
public class EventFinderConfigReader {

   private final String name;
   private final List<Pattern> newEventPatterns = new ArrayList<Pattern>();
   private final List<Pattern> withPrevPatterns = new ArrayList<Pattern>();

   public EventFinderConfigReader(Element eventElement) throws InvalidNameException {
      String eventName = eventElement.getAttributeValue("name");
      if (eventName == null || eventName.length() == 0) {
         throw new InvalidNameException("Event parser name must be defined.");
      }
      this.name = eventName.toLowerCase();
      for (Element e : (List<Element>) eventElement.getChildren("newEvent")) {
         // Invalid regex syntax makes Pattern.compile throw PatternSyntaxException, which ends
         // construction.
         newEventPatterns.add(Pattern.compile(e.getAttributeValue("regex")));
      }
      for (Element e : (List<Element>) eventElement.getChildren("withPrev")) {
         withPrevPatterns.add(Pattern.compile(e.getAttributeValue("regex")));
      }
   }

   public String getEventFinderName() {
      return name;
   }

   public EventFinder getEventFinder() {
      return new RegexEventFinder(newEventPatterns, withPrevPatterns);
   }

   static class RegexEventFinder extends EventFinder {

      private final List<Pattern> newEventPatterns;
      private final List<Pattern> withPrevPatterns;

      RegexEventFinder(List<Pattern> newEventPatterns, List<Pattern> withPrevPatterns) {
         this.newEventPatterns = newEventPatterns;
         this.withPrevPatterns = withPrevPatterns;
      }

      private static boolean matchesAny(List<Pattern> patterns, String line) {
         for (Pattern p : patterns) {
            // Uses find, not matches, so an unanchored pattern hits anywhere in the line.
            if (p.matcher(line).find()) {
               return true;
            }
         }
         return false;
      }

      private boolean startsEvent(String line) {
         // withPrev takes precedence: a line matching both lists continues the current event.
         return !matchesAny(withPrevPatterns, line) && matchesAny(newEventPatterns, line);
      }

      private boolean outOfRange(String line) {
         // The line is kept only if its last char lies within maxCharsToRead: at position 90 with
         // limit 100, an 11-char line ends at 100 and is kept, while a 12-char line ends at 101
         // and is left out.
         return line != null && flr.position() + line.length() - 1 > maxCharsToRead;
      }

      @Override
      public Entry nextEvent() throws IOException {
         String line = flr.peekCurrent();
         // Blank lines between events belong to none.
         while (line != null && line.trim().isEmpty()) {
            line = flr.readLine();
         }
         // The first line is not tested with startsEvent, so any non-blank line in range starts an
         // event, even one that matches no newEvent pattern.
         if (line == null || outOfRange(line)) {
            return null;
         }
         long position = flr.position();
         StringBuilder text = new StringBuilder(line.length() < maxMessageSize ? line
               : line.substring(0, maxMessageSize));
         // The line that stops the loop stays current in flr, so the next call starts from it
         // through peekCurrent.
         while ((line = flr.readLine()) != null && !outOfRange(line) && !line.trim().isEmpty()
               && !startsEvent(line)) {
            // The extra 1 counts the newline joining the lines. Once the text is full, later lines
            // are still read, so the event ends where it would otherwise, but they add nothing.
            if (text.length() + 1 + line.length() <= maxMessageSize) {
               text.append('\n').append(line);
            } else if (text.length() + 1 < maxMessageSize) {
               text.append('\n').append(line, 0, maxMessageSize - text.length());
            }
         }
         return new Entry(text.toString(), position);
      }
   }
}
