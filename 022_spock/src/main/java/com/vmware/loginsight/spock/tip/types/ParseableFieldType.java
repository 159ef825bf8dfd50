/*
 * Builds field types whose values are recognized by really parsing the text instead of by a regex
 * alone. A subclass creates ContextualParsers, each pairing a Parser with start and end patterns
 * and an optional Tester, and passes them to initialize, which installs an acceptor and an
 * annotator on the base inspector. A value is accepted when any parser can parse the whole string;
 * annotation gathers every start-to-end span that parses and passes the Tester, if one is given.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.spock.tip.BaseInspector;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ParseableFieldType<T extends Object> extends Any {

  protected abstract class Tester {
    public abstract boolean test(T value);
  }

  protected abstract class Parser {

    public abstract T parse(String s) throws Exception;

    /**
     * True exactly when parse returns without throwing; the parsed value is dropped and no Tester
     * is consulted.
     */
    public boolean accept(String s) {
      try {
        parse(s);
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  protected class ContextualParser {

    final Pattern start, end;
    final Parser parser;
    final Tester tester;

    public ContextualParser(String substart, String subend, Parser subparser, Tester subtester) {
      start = Pattern.compile(substart);
      end = Pattern.compile(subend);
      parser = subparser;
      tester = subtester;
    }

    /**
     * Each start match at i is tried against every end match after i, shortest first; with "<" and
     * ">" on "<a><b/></a>", the candidates "<a>" and "<a><b/>" fail to parse and the whole text
     * parses, giving the pair (0,11).
     */
    public Iterable<Pair<Integer, Integer>> annotate(String s) {
      Collection<Pair<Integer, Integer>> pairs = new ArrayList<>();
      Matcher mStart = start.matcher(s);
      int offset = 0;
      while (mStart.find(offset)) {
        int i = mStart.start();
        offset = mStart.end();
        Matcher mEnd = end.matcher(s.substring(i));
        while (mEnd.find()) {
          int j = i + mEnd.end();
          try {
            T t = parser.parse(s.substring(i, j));
            if (tester == null || tester.test(t)) {
              pairs.add(new Pair<Integer, Integer>(i, j));
            }
            // A successful parse moves the next start search to j, so "<b/>" inside that span is
            // never tried; this happens even when the Tester rejects the value.
            offset = j;
          } catch (Exception ignored) {
            // NOPMD
          }
        }
      }
      return pairs;
    }
  }

  protected void initialize(final ContextualParser... ctxParsers) {
    setInspector(createBaseInspector().setAcceptor(new BaseInspector.Tester() {
      public boolean apply(AnnotatedSubstring value) {
        for (ContextualParser ctxParser : ctxParsers) {
          // Acceptance stops at the first parser that parses the whole string; the start and end
          // patterns and the Tester play no part here.
          if (ctxParser.parser.accept(value.getString())) {
            return true;
          }
        }
        return false;
      }
    }).setAnnotator(new BaseInspector.Annotator() {
      public Annotation apply(AnnotatedSubstring asubstring) {
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        for (ContextualParser ctxParser : ctxParsers) {
          for (Pair<Integer, Integer> pair : ctxParser.annotate(asubstring.getString())) {
            starts.add(pair.getFirst());
            ends.add(pair.getSecond());
          }
        }
        return makeAnnotation(starts, ends);
      }
    }));
  }

  /**
   * No span from any parser gives null instead of an empty annotation.
   */
  private Annotation makeAnnotation(List<Integer> starts, List<Integer> ends) {
    return starts.isEmpty() ? null : new Annotation(this, starts, ends);
  }
}
