/*
 * Finds the first match of a regular expression in a line and parses the matched text with a Joda
 * formatter into a TimestampParseResult. When TimestampParser.Patterns.TIME_ZONE_PATTERN occurs in
 * the match, zone abbreviations are first rewritten as numeric offsets. Parsing fills a
 * MutableDateTime seeded from the default timestamp, so any field absent from the text keeps the
 * default's value. Two retries cover an hour above 12 next to an AM/PM marker and an invalid zone.
 * Any other failure, and any failed retry, yields succeed false with positions -1.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.MetricName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormatter;

public class TimestampPatternParser {
	private final String name;
	private final Pattern pattern;
	private final DateTimeFormatter parser;

	private static class PatternReplacement {
	   private final Pattern pattern;
	   private final String replacement;
	   
	   public PatternReplacement(Pattern pattern, String replacement) {
	      this.pattern = pattern;
	      this.replacement = replacement;
	   }
	   public String replaceAll(String str) {
	      return pattern.matcher(str).replaceAll(replacement);
	   }
	}

	private static final MetricName PARTIALLY_PARSED_TIMESTAMPS =
	      new MetricName(TimestampPatternParser.class, "partially-parsed-timestamps");
	
	static {
	   LogInsightMetrics.getInstance().createCounter(PARTIALLY_PARSED_TIMESTAMPS);
	}

   /**
    * Each abbreviation is replaced only when it does not touch other letters, so '10:00 PST'
    * becomes '10:00 -0800' while a longer word containing PST is left alone.
    */
   public static final PatternReplacement[] timeZoneReplacements = {
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:HST|HAST)(?![A-Za-z])"), "-1000"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:AKST)(?![A-Za-z])"), "-0900"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:PST|AKDT)(?![A-Za-z])"), "-0800"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:PDT|MST)(?![A-Za-z])"), "-0700"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:MDT|CST)(?![A-Za-z])"), "-0600"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:CDT|EST)(?![A-Za-z])"), "-0500"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:EDT)(?![A-Za-z])"), "-0400"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:UTC|GMT|WET)(?![A-Za-z])"), "+0000"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:CET|MET)(?![A-Za-z])"), "+0100"),
	    new PatternReplacement(Pattern.compile("(?<![A-Za-z])(?:EET)(?![A-Za-z])"), "+0200")
	};
	
   /**
    * Removes a space followed by an AM or PM marker, in any letter case, before the retry in
    * parse.
    */
   public static final PatternReplacement clockhourOfHalfdayReplacement =
      new PatternReplacement(Pattern.compile(" [aApP][mM]"), "");

	public TimestampPatternParser(String name, Pattern pattern, DateTimeFormatter parser) {
	   this.pattern = pattern;
		this.parser = parser;
		this.name = name;
	}

	private TimestampParseResult parse(Matcher matcher, DateTime defaultTimestamp) {
	   if (matcher.find()) {
  	      String str = matcher.group();

	      if (TimestampParser.Patterns.TIME_ZONE_PATTERN.matcher(str).find()) {
	         for (PatternReplacement patternReplacement : timeZoneReplacements) {
	            str = patternReplacement.replaceAll(str);
	         }
	      }
	      
	      // Without a default timestamp, start from the epoch in UTC
	      MutableDateTime timestamp = (defaultTimestamp != null) ? 
	            new MutableDateTime(defaultTimestamp) : new MutableDateTime(0L, DateTimeZone.UTC);
	      
	      long chars;
	      try {
            try {
               // withOffsetParsed keeps the offset read from the text as the result's zone.
               // parseInto returns the position after the parsed text, or a negative value on
               // failure.
               chars = parser.withOffsetParsed().parseInto(timestamp, str, 0);
            } catch (IllegalFieldValueException ifve) {
               // Only an hour above 12 in clockhourOfHalfday is retried, so '13:05 PM' is reparsed
               // as '13:05'. A rethrown exception skips the sibling catch and reaches the outer
               // one, which gives a failed result.
               if (!ifve.getFieldName().equals("clockhourOfHalfday") ||
                    ifve.getIllegalNumberValue().intValue() <= 12) {
                        // Propagate the exception up.
                        throw ifve;
               }
               // Ignore a.m. or p.m.
               str = clockhourOfHalfdayReplacement.replaceAll(str);
               chars = parser.withOffsetParsed().parseInto(timestamp, str, 0);
            } catch (IllegalArgumentException e) {
               // Thrown when an invalid time zone is given.
               chars = parser.withZone(DateTimeZone.UTC).parseInto(timestamp, str, 0);
            }
	         
            if (chars < 0) {
               return new TimestampParseResult(false, null, -1, -1);
            }

            // A match that is only partly consumed still succeeds, but it is counted in the
            // partially-parsed metric.
            if (chars != str.length()) {
               LogInsightMetrics.getInstance().updateCounterInc(PARTIALLY_PARSED_TIMESTAMPS);
            }
	         
            // The positions are those of the regex match in the original string, not of the
            // rewritten text.
            return new TimestampParseResult(true, new DateTime(timestamp), matcher.start(), matcher.end());   
	      } catch (Exception e) {
	         // An exception from either retry also ends up here and is reported as a failed parse.
	         return new TimestampParseResult(false, null, -1, -1);   
	      }
	   }	
      return new TimestampParseResult(false, null, -1, -1);   
	}
	
	public TimestampParseResult parse(String str, DateTime defaultTimestamp) {
		Matcher matcher = pattern.matcher(str);
		return parse(matcher, defaultTimestamp);
	}
	
   public String getName() {
      return name;
   }

   public Pattern getPattern() {
      return pattern;
   }

   public DateTimeFormatter getParser() {
      return parser;
   }
}
