/*
 * Builds everything during construction from one entry element: a timestamp parser, default log
 * and section attribute fields, and a map of field parsers keyed by lowercased name. Callers then
 * read the result only through the public fields and getParsers. A built-in smart parser is put in
 * the map first, so a configured parser with the same lowercased name replaces it. Each parser
 * element becomes a FieldParser. readRegex turns each of its regex children into a RegexParser
 * carrying field, copy, const and attribute mappings. Missing type and flag attributes default to
 * STRING and DEFAULT.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Reads an <code>entry</code> element: an optional <code>date</code> format, default
 * <code>logAttribute</code>/<code>sectionAttribute</code> values, and named <code>parser</code>
 * elements whose <code>regex</code> children (in <code>allMatches</code> or
 * <code>firstMatch</code>) extract fields. Entry and parser names are lowercased; the entry
 * parser starts from the parser named "logentry".
 */
public class EntryParserConfigReader {

   /**
    * matches() needs the whole name to fit, so "a_1" and "$12" pass while "a-b", "1abc" and "$x"
    * fail.
    */
   private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|\\$[0-9]+");

   public final String name;
   public final TimestampParser timestampParser;
   /**
    * Keys are the raw name attributes and are not lowercased; a repeated name keeps the field from
    * the last element, and a missing name gives a null key.
    */
   public final Map<String, LogField> logAttributes = new HashMap<String, LogField>();
   public final Map<String, LogField> sectionAttributes = new HashMap<String, LogField>();
   private final Map<String, FieldParser> parsers = new HashMap<String, FieldParser>();
   protected final String parserPath;

   public EntryParserConfigReader(Element entryElement, String parserPath) throws IOException, JDOMException,
         InvalidNameException {
      String entryName = entryElement.getAttributeValue("name");
      // An absent and an empty name attribute are rejected alike, before any other child is read.
      if (entryName == null || entryName.length() == 0) {
         throw new InvalidNameException("Entry parser name must be defined.");
      }
      this.name = entryName.toLowerCase();
      this.parserPath = parserPath;

      Element date = entryElement.getChild("date");
      if (date == null) {
         this.timestampParser = new TimestampParser();
      } else {
         // A missing defaultYear or defaultTimeZone falls back to the TimestampParser constants,
         // but a missing format is passed on as null.
         this.timestampParser = new TimestampParser(date.getAttributeValue("format"),
               date.getAttributeValue("defaultYear", TimestampParser.DEFAULT_YEAR),
               date.getAttributeValue("defaultTimeZone", TimestampParser.DEFAULT_TIME_ZONE));
      }

      SmartFieldParser smartParser = new SmartFieldParser();
      // Registered before the configured children are read, so a configured parser of the same
      // lowercased name overrides it through put.
      parsers.put(smartParser.name.toLowerCase(), smartParser);

      // Children are read in document order; any other element name, including date, is ignored
      // here.
      for (Element child : (List<Element>) entryElement.getChildren()) {
         String element = child.getName();
         if (element.equals("parser")) {
            FieldParser parser = readParser(child);
            // Keyed by the lowercased name readParser gives it; a later parser of the same name
            // replaces an earlier one.
            parsers.put(parser.name, parser);
         } else if (element.equals("logAttribute")) {
            logAttributes.put(child.getAttributeValue("name"), FieldFactory.newField(type(child), child
                  .getAttributeValue("value"), flag(child)));
         } else if (element.equals("sectionAttribute")) {
            sectionAttributes.put(child.getAttributeValue("name"), FieldFactory.newField(type(child), child
                  .getAttributeValue("value"), flag(child)));
         }
      }
      // Checked only after all children are read, so the logentry parser may appear anywhere;
      // since names are lowercased, a parser named "LogEntry" satisfies it.
      if (!parsers.containsKey("logentry")) {
         throw new InvalidNameException("Entry parser '" + name + "' has no parser named LogEntry.");
      }
   }

   public Map<String, FieldParser> getParsers() {
      return parsers;
   }

   /**
    * Accepts an empty name, a match group reference such as <code>$2</code>, or a letter or
    * underscore followed by letters, digits and underscores.
    */
   public static void validateIdentifierName(String name) throws InvalidNameException {
      // A null or empty name passes without a pattern check; only a non-empty name must match
      // IDENTIFIER.
      if (name != null && name.length() > 0 && !IDENTIFIER.matcher(name).matches()) {
         throw new InvalidNameException("Invalid identifier name '" + name + "'");
      }
   }

   private FieldParser readParser(Element parserElement) throws InvalidNameException {
      String parserName = parserElement.getAttributeValue("name");
      if (parserName == null || parserName.length() == 0) {
         throw new InvalidNameException("Parser name must be defined in entry '" + name + "'.");
      }
      FieldParser parser = new FieldParser(parserName.toLowerCase());
      for (Element child : (List<Element>) parserElement.getChildren()) {
         // A bare regex child is added as an allMatches regex. Only direct regex children of
         // allMatches and firstMatch are read, and any other child is ignored.
         if (child.getName().equals("regex")) {
            parser.addAllMatches(readRegex(child));
         } else if (child.getName().equals("allMatches")) {
            for (Element regex : (List<Element>) child.getChildren("regex")) {
               parser.addAllMatches(readRegex(regex));
            }
         } else if (child.getName().equals("firstMatch")) {
            for (Element regex : (List<Element>) child.getChildren("regex")) {
               parser.addFirstMatch(readRegex(regex));
            }
         }
      }
      return parser;
   }

   private RegexParser readRegex(Element regexElement) throws InvalidNameException {
      // Boolean.parseBoolean gives false for a missing catchAll and for any value other than
      // "true" in any case.
      RegexParser regex = new RegexParser(regexElement.getAttributeValue("pattern"),
            Boolean.parseBoolean(regexElement.getAttributeValue("catchAll")));
      for (Element child : (List<Element>) regexElement.getChildren()) {
         String element = child.getName();
         if (element.equals("field")) {
            // The sub-parser name is lowercased so it can be looked up among the lowercased keys
            // of the parser map; a missing one stays null.
            String subParser = child.getAttributeValue("parser");
            // A field without a name attribute gets an empty name; its type and flag are read from
            // the same element.
            regex.addField(child.getAttributeValue("name", ""), type(child), flag(child),
                  subParser == null ? null : subParser.toLowerCase(), child.getAttributeValue("value"));
         } else if (element.equals("copy")) {
            regex.addCopyField(child.getAttributeValue("name"), type(child), child.getAttributeValue("from"));
         } else if (element.equals("const")) {
            regex.addConstField(child.getAttributeValue("name"), type(child), child.getAttributeValue("value"));
         } else if (element.equals("sectionAttribute")) {
            regex.addSectionAttributeMap(attribute(child));
         } else if (element.equals("logAttribute")) {
            regex.addLogAttributeMap(attribute(child));
         }
      }
      return regex;
   }

   private static Attribute attribute(Element element) throws InvalidNameException {
      String attributeName = element.getAttributeValue("name");
      // Validates before building the Attribute, so a bad name ends construction of the whole
      // entry with InvalidNameException.
      validateIdentifierName(attributeName);
      return new Attribute(attributeName, type(element), flag(element), element.getAttributeValue("id"),
            element.getAttributeValue("value"));
   }

   private static FieldType type(Element element) {
      String type = element.getAttributeValue("type");
      // Uppercasing makes type names case-insensitive, so "integer" selects INTEGER; an unknown
      // name makes valueOf throw IllegalArgumentException, which is not caught here.
      return type == null ? FieldType.STRING : FieldType.valueOf(type.toUpperCase());
   }

   private static FieldFlag flag(Element element) {
      String flag = element.getAttributeValue("flag");
      return flag == null ? FieldFlag.DEFAULT : FieldFlag.valueOf(flag.toUpperCase());
   }
}
