/*
 * Scans free-form log text for name/value pairs written with '=', ':=' or ':' and turns each one
 * into a string field with a lowercased name. parse walks the text looking for separators. For
 * each one it asks findFieldName for a name at the end of the text since the last accepted pair,
 * then uses findValue or findSingleWordValue to take the value after it. Colon pairs are stricter:
 * names that look like source file names are rejected, and a colon value not starting with a quote
 * or bracket must be a number or be followed by a wider gap.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.naming.InvalidNameException;

import org.apache.logging.log4j.Logger;

public class SmartFieldParser extends FieldParser {
   private static Logger logger = CustomLogger.getLogger(SmartFieldParser.class);
   public final static String INFERRED_FIELD_NAME_PREFIX = "";
   public final static String SMART_PARSER_NAME = "SmartParser";
   /**
    * findFieldName rejects a name token longer than this many characters.
    */
   private final static int MAX_FIELD_NAME_LENGTH = 40;
   /**
    * parse drops any value longer than this many characters.
    */
   private final static int MAX_VALUE_LENGTH = 200;
   /**
    * A quoted field name may hold at most this many spaces; each one becomes '_'.
    */
   private final static int MAX_WHITE_SPACES_IN_FIELD_NAME = 1;
   /**
    * Outside any open bracket, any of these characters ends an unquoted value, as whitespace does.
    */
   private final static String VALUE_TERMINATOR_CHARS = ";,)]}>";
   /**
    * After a colon, a value starting with one of these goes through findValue, so a quoted or
    * bracketed phrase can hold spaces; any other colon value must be a single word.
    */
   private final static String PHRASE_VALUE_START_CHARS = "{[(<'\"";
   private static enum Separator {EQUAL, COLON}
   /**
    * isFileName compares extensions against this set after lowercasing, so text like Main.java:42
    * is not read as a field Main.java with value 42.
    */
   private static final Set<String> FILENAME_SUFFIX = new HashSet<String>(
           Arrays.asList("c", "h", "cc", "cpp", "cxx", "c++", "hh", "hpp", "hxx", "cs", "css", "java", "sh", "pl", "pm", "perl", "t", "py", "rb", "rake", "sql", "tcl", "itcl", "thrift", "xml", "htm", "html", "js", "jsp", "lisp", "m", "txt"));

   public SmartFieldParser() throws InvalidNameException {
      super(SMART_PARSER_NAME);
   }

   @Override
   public Result parse(int startByteMark, String input, FieldType type, Map<String, FieldParser> parserMap, List<MessageField> incomingFields, ISection section) {
      Result result  = new Result(null, null, null, section);
      int pos = 0;
      // p starts at 1 and stops before the last character, so a separator always has at least one
      // character before it and one after it.
      for ( int p = 1; p + 1 < input.length(); ) {
         Separator sep;
         int valueOffset;

         // ':=' is tested first so that it is not taken as a colon whose value starts with '='.
         if ( input.regionMatches(p, ":=", 0, 2) ) {
            sep = Separator.EQUAL;
            valueOffset = p + 2;
         } else if ( input.charAt(p) == '=' ) {
            sep = Separator.EQUAL;
            valueOffset = p + 1;
         } 
         else if( input.charAt(p) == ':' ) {
            sep = Separator.COLON;
            valueOffset = p + 1;
         }
         else {
            ++p;
            continue;
         }
         // Example: in 'user=bob id: 42' the first name is user, with value bob. pos then moves to
         // the start of bob, so the second name, id, is taken from the text 'bob id', and its
         // value 42 is accepted as a number.
         String fieldName = findFieldName(input.substring(pos, p));
         if ( fieldName != null && !(sep.equals(Separator.COLON) && isFileName(fieldName)) ) {
            // this is valid field name, find value, move on
            while ( valueOffset < input.length() && Character.isWhitespace(input.charAt(valueOffset)) ) ++valueOffset;
            if ( valueOffset < input.length() ) {
               Pair<Integer, String> res;
               String valueText = input.substring(valueOffset);
               if( sep.equals(Separator.COLON) ) {
                  if ( PHRASE_VALUE_START_CHARS.indexOf(valueText.charAt(0)) >= 0 ) {
                     res = findValue(valueText);
                  } else {
                     res = findSingleWordValue(valueText);
                  }
               } else {
                  res = findValue(valueText);
               }
               if ( res != null ) {
                  String value = res.getSecond();
                  // Empty values and values over MAX_VALUE_LENGTH are dropped without error, and
                  // pos still advances.
                  if ( !StringUtils.empty(value)
                     && value.length() <= MAX_VALUE_LENGTH
                  ) {
                     int start = res.getFirst();
                     // For a quoted value, start is 1, so the offset points past the opening
                     // quote.
                     LogField field = FieldFactory.newField(FieldType.STRING, value, FieldFlag.DEFAULT, startByteMark+valueOffset+start);
                     result.addResult(new Result(normalizeFieldName(fieldName), field, null, section));
                  }
               }
            }
            pos = valueOffset;
         }
         // p resumes at the value start even when the name was rejected, so the value text is
         // itself scanned for further separators.
         p = valueOffset; // skip to value
      }
      return result;
   }
   
   /**
    * Returns the name-like token at the end of the text before a separator, or null. A trailing
    * quoted string is unwrapped, its one allowed space is turned into '_', and the result is
    * checked again. Otherwise the scan runs backwards over letters, digits, '.', '_' and '-'. The
    * token must start with a letter, be at most MAX_FIELD_NAME_LENGTH long, and follow whitespace,
    * the start of the text, or one of the listed punctuation marks. Hyphens become underscores, so
    * 'x, max-size' gives max_size.
    */
   static private String findFieldName( String input ) {
      String trimmed = input.trim();
      if ( trimmed.isEmpty() ) {
         return null;      
      } 
      char quote = trimmed.charAt(trimmed.length()-1);
      if(quote == '\'' || quote == '"') {
         // check for quoted "field name"
         int leftQuoteIdx = trimmed.lastIndexOf(quote, trimmed.length()-2);
         if ( leftQuoteIdx < 0 ) {
            return null;
         }
         trimmed = trimmed.substring(leftQuoteIdx+1, trimmed.length()-1).trim();
         // count spaces inside
         int numSpaces = 0;
         for ( int i = 0; i < trimmed.length(); ++i ) {
            char ch = trimmed.charAt(i);
            if ( ch == ' ' ) {
               ++numSpaces;
               if ( numSpaces>MAX_WHITE_SPACES_IN_FIELD_NAME ) {
                  return null;
               }
            } 
         }
         if ( numSpaces > 0 ) {
            trimmed = trimmed.replace(' ', '_');
         }
         // The recursive call applies the unquoted checks to the inner text, so "user name" ends
         // up as user_name.
         return findFieldName(trimmed);
      } 
      // find letters, digits plus ._-
      int start = trimmed.length()-1;
      for ( ; start >= 0; --start ) {
         char ch = trimmed.charAt( start);
         if ( ! Character.isLetterOrDigit(ch) && "._-".indexOf(ch) < 0 ) {
            // At the break, start points at the non-name character, so stepping forward makes it
            // the first name character.
            ++start;
            break;
         }
      }
      // The last character is not a name character, so no token ends at the separator.
      if( start == trimmed.length()) {
         return null;
      }
      // The loop ran off the front without a break, which means the whole text is made of name
      // characters.
      if ( start < 0 ) {
         start = 0;
      }
      if ( trimmed.length() - start > MAX_FIELD_NAME_LENGTH ) {
         return null;
      }
      if ( ! Character.isLetter(trimmed.charAt(start)) ) {
         return null;
      }
      if( start > 0 ) {
         char prevCh = trimmed.charAt(start-1);
         // A token glued to other characters, such as '*' in '*abc', is not accepted as a name.
         if( !Character.isWhitespace(prevCh) && "[]{}()<>!@#$%:=|&?,;'\"".indexOf(prevCh) < 0 ) {
            return null;
         }
      }
      return trimmed.substring(start).replace('-', '_');
   }
   /**
    * Returns the value's start within input (1 if quoted, else 0) and its text, or null. A leading
    * quote takes everything up to the next matching quote, and an empty or unclosed quoted string
    * yields null. Otherwise characters are taken until whitespace or a terminator appears outside
    * brackets. A stack of expected closers keeps 'f(a, b)' whole.
    */
   static private Pair<Integer, String> findValue( String input ) {
      if ( input.isEmpty() ) {
         return null;
      }
      int idx;
      char firstChar = input.charAt(0);
      if(( firstChar == '"' || firstChar == '\'') && input.length()>1) {
         // see if we have text in quotes
         idx = input.indexOf(firstChar, 1);
         if ( idx > 1 ) {
            String result = input.substring(1, idx);
            return new Pair<Integer, String>(1, result);
         }
         return null;
      }
      
      Stack<Character> stack = new Stack<Character>();
      // Scanning until a white space
      for ( idx = 0; idx < input.length(); ++idx ) {
         char c = input.charAt(idx);
         if ( stack.isEmpty() && (
            Character.isWhitespace(c)
            || VALUE_TERMINATOR_CHARS.indexOf(c) >= 0
            )
         ) {
            break;
         } 
         switch (c) {
            case '(': {
               stack.push(')');
               break;
            }
            case '[': {
               stack.push(']');
               break;
            }
            case '{': {
               stack.push('}');
               break;
            }
            case '<': {
               stack.push('>');
               break;
            }
            case ')':
            case ']':
            case '}':
            case '>':
            {
               // A closer that does not match the top of the stack is kept as text and does not
               // pop.
               if ( !stack.isEmpty() && stack.peek().equals(c) ) {
                  stack.pop();
               }
            }
            default:
         }
      }
      while ( --idx >= 0 && input.charAt(idx) == '.' ); // drop trailing period
      // Trailing periods were dropped just above, so 'done.' gives done. A value made only of
      // periods, or one left with an open bracket, yields null.
      if ( stack.isEmpty() && idx + 1 > 0 ) {
         String result = input.substring(0, idx+1).trim();
         return new Pair<Integer, String>(0, result);
      }
      return null;
   }
   /**
    * Takes one word, ending at whitespace or a terminator. It is accepted only if
    * StringUtils.parseLong yields a number for it, or if it is followed by at least two spaces or
    * by a tab or newline. For example, 'code: 404 x' gives 404, while 'note: see above' gives
    * null.
    */
   static private Pair<Integer, String> findSingleWordValue( String input ) {
      if ( input.isEmpty() ) {
         return null;
      }

      int idx;
      // Scanning until a white space
      for ( idx = 0; idx < input.length(); ++idx ) {
         char c = input.charAt(idx);
         if ( 
            Character.isWhitespace(c)
            || VALUE_TERMINATOR_CHARS.indexOf(c) >= 0
         ) 
            break;
      }
      int spaces = 0;
      for ( int sidx = idx; sidx < input.length(); ++sidx ) {
         char c = input.charAt(sidx);
         if( c == ' ' ) {
            ++spaces;
            if( spaces >= 2 ) {
               break;
            }
         } else if( c == '\t' || c == '\n') {
            // Adding 8 makes any tab or newline count as a wide gap, even after one space.
            spaces += 8;
            break;
         } else {
            break;
         }
      }
      while ( --idx >= 0 && input.charAt(idx) == '.' );
      ++idx;
      if ( idx == 0 ) {
         return null;
      }
      String str = input.substring(0, idx);
      if( spaces >= 2 || StringUtils.parseLong(str, false) != null ) {
         return new Pair<Integer, String>(0, str);
      }
      return null;
   }
   
   /**
    * Names of at most two characters never count. Otherwise the text after the last '.' is
    * lowercased and looked up in FILENAME_SUFFIX.
    */
   static private boolean isFileName(String name) {
      if( name.length() <= 2 ) {
         return false;
      }
      int idx = name.lastIndexOf('.');
      if ( idx < 0 ) {
         return false;
      }
      String suffix = name.substring(idx+1).toLowerCase();
      return FILENAME_SUFFIX.contains(suffix);
   }
   
   static private String normalizeFieldName(String name) {
      return (name.toLowerCase());
   }
}
