/*
 * Builds a parser configuration from an XML root element: the root's default-event and
 * default-entry attributes name the fallback finder and parser, and each child element is
 * dispatched by name to register file-name patterns, event finders, entry parsers or log type
 * filters, or to pull in another XML file. Lookups by log file name pick a registered regex that
 * finds a match and resolve its event finder, entry parser, preprocessor and section name, falling
 * back to the defaults when nothing matches. The maps are filled only during construction, and
 * checkParserNames runs after every child is read, so references may appear before the elements
 * they name.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.FieldTypeConflictException;
import com.vmware.loginsight.commons.parsedlog.FieldTypeMap;
import com.vmware.loginsight.commons.parsedlog.TimestampPattern;
import com.vmware.loginsight.ingestion.importer.LogTypeFilter;
import com.vmware.loginsight.ingestion.importer.LogTypeFilterAction;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Read configuration file and set up log parsers.
 */
public class ParserConfigReader
{

   private static final Logger logger = CustomLogger.getLogger(ParserConfigReader.class);
   /**
    * The path of current parser.
    */
   protected final String parserPath;

   /**
    * Name of default event parser.
    */
   protected String defaultEventFinderName;

   /**
    * Name of default entry parser.
    */
   protected String defaultEntryParserName;

   /**
    * Regex pattern matching log file name and the corresponding parser name.
    */
   protected final Map<Pattern, PatternParserName> patternParserNameMap;

   /**
    * Event finder name and corresponding finder.
    */
   protected final Map<String, EventFinder> eventFinderMap;

   /**
    * Entry parser name and corresponding parser.
    */
   protected final Map<String, EntryParser> entryParserMap;

   /**
    * Log type filters
    */
   protected final LogTypeParser logTypeParser;

   /**
    * Parse the root XML Element.
    *
    * @param xmlRoot
    *           root element of the XML configuration file
    */
   public ParserConfigReader(final Element xmlRoot, final String parserName) throws IOException, InvalidNameException,
         JDOMException, ParserNotFoundException
   {
      this.patternParserNameMap = new HashMap<Pattern, PatternParserName>();
      this.eventFinderMap = new HashMap<String, EventFinder>();
      this.entryParserMap = new HashMap<String, EntryParser>();
      this.logTypeParser = new LogTypeParser();

      // Registered ahead of the XML so a configuration can name timestamp-event as its default, or
      // in a parser element, without defining it; an event element with that same name is then
      // rejected as redefined. If the finder cannot be built, the error is only logged and
      // construction continues, so any later reference to that name fails in checkParserNames.
      try {
         // adding timestamp-event here.
         this.eventFinderMap.put("timestamp-event".toString(), new TimestampEventFinder());
      } catch (InvalidParserException ipe) {
         logger.error("Failed to load timestamp patterns from config file");
      }

      // With a null or empty parser name the path stays empty, and that empty string is what the
      // entry and import readers receive.
      String path = "";
      if (StringUtils.notEmpty(parserName)) {
         path = LogParserManager.parserDirectoryForName(parserName).getAbsolutePath();
      }
      // parserPath is final and must be assigned before parseXmlRoot, because parseEntryElement
      // and parseImportElement read it.
      parserPath = path;
      parseXmlRoot(xmlRoot);
   }

   public EventFinder getEventFinder(final String logfile)
   {
      // When no pattern matches the file, the default event finder is used; every name reachable
      // here was checked by checkParserNames to be a key of eventFinderMap.
      PatternParserName parserName = chooseParserName(logfile);
      String eventFinderName = (parserName == null ? defaultEventFinderName : parserName.eventParser);
      return eventFinderMap.get(eventFinderName);
   }

   /**
    * @return event finder specified by default-event
    */
   public EventFinder getDefaultEventFinder()
   {
      return eventFinderMap.get(defaultEventFinderName);
   }

   public EntryParser getEntryParser(final String logfile)
   {
      // Resolves the same way as getEventFinder but against entryParserMap; each call repeats the
      // pattern search.
      PatternParserName parserName = chooseParserName(logfile);
      String entryParserName = (parserName == null ? defaultEntryParserName : parserName.entryParser);
      return entryParserMap.get(entryParserName);
   }

   /**
    * @return entry parser specified by default-entry
    */
   public EntryParser getDefaultEntryParser()
   {
      return entryParserMap.get(defaultEntryParserName);
   }

   public Preprocessor getPreprocessor(final String logfile)
   {
      PatternParserName parserName = chooseParserName(logfile);
      // Null means either that no pattern matched or that the matching pattern had no preprocess
      // attribute.
      if (parserName == null) {
         return null;
      }
      return parserName.preprocessor;
   }

   public String getSectionName(final String logfile)
   {
      PatternParserName parserName = chooseParserName(logfile);
      // No default applies to section names: an unmatched file, or a pattern element without
      // section-name, yields null.
      if (parserName == null) {
         return null;
      }
      return parserName.sectionName;
   }

   public LogTypeParser getLogTypeParser()
   {
      return logTypeParser;
   }

   public FieldTypeMap collectFieldTypeMap() throws FieldTypeConflictException
   {
      // Merges the field types of every registered entry parser in HashMap order; a
      // FieldTypeConflictException from any parser or merge propagates, and no map is returned.
      FieldTypeMap typeMap = new FieldTypeMap();
      for (EntryParser entryParser : entryParserMap.values()) {
         typeMap.addAll(entryParser.collectFieldTypeMap());
      }
      return typeMap;
   }

   protected void parseXmlRoot(final Element xmlRoot) throws IOException, JDOMException, InvalidNameException
   {
      // Both defaults are required and lowercased before the children are read, since
      // parseParserElement uses them as fallbacks for its own attributes.
      defaultEventFinderName = xmlRoot.getAttributeValue("default-event");
      if (defaultEventFinderName == null || defaultEventFinderName.length() == 0) {
         throw new InvalidNameException("Default event parser must be defined.");
      }
      defaultEventFinderName = defaultEventFinderName.toLowerCase();

      defaultEntryParserName = xmlRoot.getAttributeValue("default-entry");
      if (defaultEntryParserName == null || defaultEntryParserName.length() == 0) {
         throw new InvalidNameException("Default entry parser must be defined.");
      }
      defaultEntryParserName = defaultEntryParserName.toLowerCase();

      // Children are handled in document order; a parser element may refer to an event or entry
      // defined later in the file or in an import, because names are checked only afterwards.
      List<Element> children = xmlRoot.getChildren();
      for (Element child : children) {
         parseElement(child);
      }
      checkParserNames();
   }

   protected void parseElement(final Element element) throws IOException, JDOMException, InvalidNameException
   {
      // Element names are matched case-sensitively; an unknown name is only warned about and
      // skipped.
      String name = element.getName();
      if (name.equals("parser")) {
         parseParserElement(element);
      } else if (name.equals("event")) {
         parseEventElement(element);
      } else if (name.equals("entry")) {
         parseEntryElement(element);
      } else if (name.equals("import")) {
         parseImportElement(element);
      } else if (name.equals("logtypes")) {
         parseLogTypesElement(element);
      } else {
         logger.warn("Element '" + name + "' is not supported");
      }
   }

   protected void parseParserElement(final Element parserElement)
   {
      // A missing event or entry attribute falls back to the already lowercased default, and given
      // names are lowercased too, e.g. entry="Syslog" is stored as syslog.
      String eventName = parserElement.getAttributeValue("event", defaultEventFinderName).toLowerCase();
      String entryName = parserElement.getAttributeValue("entry", defaultEntryParserName).toLowerCase();

      // Every pattern child of one parser element shares the same event and entry names but gets
      // its own preprocessor and section name.
      List<Element> patternElements = parserElement.getChildren("pattern");
      for (Element patternElement : patternElements) {
         String pattern = patternElement.getAttributeValue("value");
         if (pattern == null) {
            logger.warn("Pattern is not defined in parser (" + eventName + ", " + entryName);
            continue;
         }

         String preprocessCmd = patternElement.getAttributeValue("preprocess");
         Preprocessor preprocessor = null;
         // Preprocessor throws IllegalArgumentException unless the command contains both $IN and
         // $OUT, which aborts construction of the whole configuration.
         if (preprocessCmd != null) {
            preprocessor = new Preprocessor(preprocessCmd);
         }

         // Pattern does not override equals, so two pattern elements with the same regex text
         // become two separate keys rather than one replacing the other; an invalid regex throws
         // PatternSyntaxException here.
         patternParserNameMap.put(
               Pattern.compile(pattern),
               new PatternParserName(preprocessor, eventName, entryName, patternElement.getAttributeValue("section-name"))
         );
      }
   }

   protected void parseEventElement(final Element eventElement) throws IOException, JDOMException,
         InvalidNameException
   {
      EventFinderConfigReader configReader = new EventFinderConfigReader(eventElement);
      String eventFinderName = configReader.getEventFinderName();
      // Names must be unique across all event elements, including imported ones and the built-in
      // timestamp-event; a repeat aborts with InvalidNameException.
      if (eventFinderMap.containsKey(eventFinderName)) {
         throw new InvalidNameException("Event parser name '" + eventFinderName + "' is redefined.");
      }
      eventFinderMap.put(eventFinderName, configReader.getEventFinder());
   }

   protected void parseEntryElement(final Element entryElement) throws IOException, JDOMException, InvalidNameException
   {
      EntryParserConfigReader configReader = new EntryParserConfigReader(entryElement, parserPath);
      // Duplicate entry names abort construction as for event finders; the EntryParser is built
      // only after the name check, so a rejected element creates none.
      if (entryParserMap.containsKey(configReader.name)) {
         throw new InvalidNameException("Entry parser name '" + configReader.name + "' is redefined.");
      }
      EntryParser entryParser = new EntryParser(configReader);
      entryParserMap.put(configReader.name, entryParser);
   }

   protected void parseLogTypesElement(final Element logTypesElement) throws IOException, JDOMException
   {
      // All include elements are added before all exclude elements, whatever their order in the
      // XML, and LogTypeParser returns on the first matching filter, so a path matched by both an
      // include and an exclude gets the include's type.
      List<Element> includes = logTypesElement.getChildren("include");
      List<LogTypeFilter> logTypeFilterList = new ArrayList<LogTypeFilter>();
      for (Element include : includes) {
         String pattern = include.getAttributeValue("pattern");
         String type = include.getAttributeValue("type");
         if (pattern == null || type == null) {
            logger.warn("Pattern or Type is not defined in logtypes");
            continue;
         }
         logTypeFilterList.add(new LogTypeFilter(LogTypeFilterAction.INCLUDE, type, pattern));
      }
      List<Element> excludes = logTypesElement.getChildren("exclude");
      for (Element exclude : excludes) {
         String pattern = exclude.getAttributeValue("pattern");
         if (pattern == null) {
            logger.warn("Pattern is not defined in logtypes");
            continue;
         }
         // Exclude filters carry no log type; when one matches first, LogTypeParser returns null
         // for that file.
         logTypeFilterList.add(new LogTypeFilter(LogTypeFilterAction.EXCLUDE, null, pattern));
      }
      // Filters are appended, so several logtypes elements, including imported ones, accumulate in
      // the order they are read.
      logTypeParser.addFilterList(logTypeFilterList);

   }

   protected void parseImportElement(final Element importElement) throws IOException, JDOMException,
         InvalidNameException
   {
      String filename = importElement.getAttributeValue("file");
      if (filename == null) {
         logger.warn("Imported file name is not specified.");
         return;
      }

      // Names not starting with / are joined onto this parser's directory; others are looked up in
      // the data parsers directory first and then in the built-in one.
      String path = ParserPathResolver.resolvePath(parserPath, filename);
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities or DTDs of imported files
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document partialConfigFile = builder.build(path);

      // The imported file's root element itself is dispatched through parseElement, so it must be
      // one of the supported element names, e.g. a root named parser is read as one parser
      // element; imports inside it resolve against this parser's path again.
      parseElement(partialConfigFile.getRootElement());
   }

   protected PatternParserName chooseParserName(final String logfile)
   {
      // HashMap iteration order is unspecified and unrelated to the order of pattern elements in
      // the XML, so when several regexes match one file, the winner does not follow the
      // configuration order. find() matches anywhere in the name, e.g. pattern log matches
      // /var/log/app.txt.
      for (Pattern pattern : patternParserNameMap.keySet()) {
         Matcher matcher = pattern.matcher(logfile);
         if (matcher.find()) {
            return patternParserNameMap.get(pattern);
         }
      }
      return null;
   }

   protected void checkParserNames() throws InvalidNameException
   {
      // Both defaults and every name referenced by a parser element must exist in the maps; the
      // first missing one aborts with InvalidNameException.
      if (!eventFinderMap.containsKey(defaultEventFinderName)) {
         throw new InvalidNameException("Default event parser '" + defaultEventFinderName + "' is not defined.");
      }
      if (!entryParserMap.containsKey(defaultEntryParserName)) {
         throw new InvalidNameException("Default entry parser '" + defaultEntryParserName + "' is not defined.");
      }

      for (PatternParserName parserName : patternParserNameMap.values()) {
         if (!eventFinderMap.containsKey(parserName.eventParser)) {
            throw new InvalidNameException("Event parser '" + parserName.eventParser + "' is not defined.");
         }
         if (!entryParserMap.containsKey(parserName.entryParser)) {
            throw new InvalidNameException("Entry parser '" + parserName.entryParser + "' is not defined.");
         }
      }
   }

   public static void main(final String[] args) throws Exception
   {
      LoggingConfig.applyLoggingConfiguration();

      // The first command-line argument is the parser name; only the configuration's pattern
      // count, finder and parser names and log type filters are printed.
      String parserName = args[0];

      ParserConfigReader config = LogParserManager.parserConfigForName(parserName);

      System.out.println("Number of parsers: " + config.patternParserNameMap.size());
      System.out.println("Event parsers: " + config.eventFinderMap.keySet());
      System.out.println("Entry parsers: " + config.entryParserMap.keySet());
      System.out.println("Log types filter: " + config.logTypeParser);

      System.out.println("Read configuration done.");
   }

   /**
    * One lookup result per pattern element: preprocessor and sectionName may be null, while both
    * names are lowercased and verified by checkParserNames.
    */
   protected static class PatternParserName
   {

      public final Preprocessor preprocessor;
      public final String eventParser;
      public final String entryParser;
      public final String sectionName;

      public PatternParserName(Preprocessor preprocessor, final String eventParser, final String entryParser,
            final String sectionName)
      {
         this.preprocessor = preprocessor;
         this.eventParser = eventParser;
         this.entryParser = entryParser;
         this.sectionName = sectionName;
      }
   }


   /**
    * Supporting parsers, eg Timestamp for now.
    */
   public static List<TimestampPattern> parseTimeStampElement(final Element root)
         throws IOException, JDOMException
   {
      // Reads only the direct timestamp children of the given element; children without a pattern
      // are warned about and skipped, and an empty list results when none qualify.
      List<TimestampPattern> timestampList = new ArrayList<TimestampPattern>();
      List<Element> timestamps = root.getChildren("timestamp");
      for (Element timestamp : timestamps) {
         String pattern = timestamp.getAttributeValue("pattern");
         if (pattern == null) {
            logger.warn("Pattern is not defined in timestamplist");
            continue;
         }
         timestampList.add(new TimestampPattern(pattern, 0));
      }
      return timestampList;
   }
}
