/*
 * Decides whether a log message satisfies a query held in disjunctive normal form: an optional
 * common conjunction that must hold, plus a list of conjunctions of which one must hold. The
 * constructor first moves common expressions whose fields are produced by clause regex extraction
 * into every clause, then builds one RegexFieldExtractor for the commons and one per clause and
 * collects every regex field name. extractRegexFieldsContent runs each extractor to fill the
 * caller's field map before checking that conjunction, while checkStaticFieldConstraints checks
 * the same conjunctions against the message's own text and fields only. Each basic expression
 * yields a four-valued CheckResult, and a conjunction passes when every result is TRUE or IGNORED.
 * Compiled regex patterns and query tokens are cached per expression on first use.
 */
package com.vmware.loginsight.analytics;

import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.indexing.analysis.LogMessageAnalyzer;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.Function1Expr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.Value;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Check the message whether it contains the regex fields.
 * if the message does not bear ALL regex fields, it shall be excluded from further processing.
 */
public class MessageContentChecker {

  /**
   * Four outcomes of checking one expression; IGNORED and FIELD_NOT_FOUND let an expression be set
   * aside instead of simply failing.
   */
  public static enum CheckResult {
    TRUE,
    IGNORED, FIELD_NOT_FOUND,
    FALSE;

    /**
     * FALSE wins first, then FIELD_NOT_FOUND, then IGNORED; for example and(IGNORED,
     * FIELD_NOT_FOUND) gives FIELD_NOT_FOUND, and only TRUE with TRUE gives TRUE.
     */
    public static CheckResult and(CheckResult a, CheckResult b) {
      if ( a == FALSE ) return FALSE;

      if ( b == FALSE ) return FALSE;

      if ( a == FIELD_NOT_FOUND ) return FIELD_NOT_FOUND;
      if ( b == FIELD_NOT_FOUND ) return FIELD_NOT_FOUND;

      if ( a == IGNORED ) return IGNORED;
      if ( b == IGNORED ) return IGNORED;

      return TRUE;
    }

    /**
     * IGNORED counts as TRUE here, so or(IGNORED, FALSE) is TRUE, while or(FIELD_NOT_FOUND, FALSE)
     * is FALSE.
     */
    public static CheckResult or(CheckResult a, CheckResult b) {
      if ( a == TRUE ) return TRUE;
      if ( b == TRUE ) return TRUE;
      if ( a == IGNORED) return TRUE;
      if ( b == IGNORED) return TRUE;

      return FALSE;
    }

    /**
     * Negating a missing field yields IGNORED rather than TRUE, so a negated expression on an
     * absent field neither rejects nor positively confirms the message.
     */
    public static CheckResult not(CheckResult a) {
      switch (a) {
        case TRUE:
          return FALSE;
        case FALSE:
          return TRUE;
        case IGNORED:
          return IGNORED;
        case FIELD_NOT_FOUND:
          return IGNORED;
      }
      // Reached only by a constant that has no case above.
      throw new IllegalArgumentException("Unsupported check result: " + a);
    }
  }

  /**
   * One extractor per DNF clause, in the same order as exprNormalForm.dnfClauses; the index is
   * shared with that list.
   */
  protected final List<RegexFieldExtractor> dnfRegexExtractors;
  protected final RegexFieldExtractor commonsRegexExtractor;
  /**
   * Union of regex fields from the commons and every clause; it is passed to every extractor and
   * decides which expressions count as regex expressions.
   */
  protected final Set<String> regexFieldNames;
  /**
   * True when exactly one conjunction exists in total.
   */
  protected final boolean singleDnfClause;

  public MessageContentChecker(DisjunctiveNormalForm.MessageItemExprNormalForm normalForm) {
    this.exprNormalForm = normalForm;

    // Must run before the extractors are built, because it moves expressions between the commons
    // and the clauses, and each extractor must see its clause's final expression list.
    distributeDependancies(exprNormalForm);

    dnfRegexExtractors = new ArrayList<>(exprNormalForm.dnfClauses.size());
    regexFieldNames = new TinySet<>();

    if (exprNormalForm.commons != null) {
      RegexFieldExtractor e = new RegexFieldExtractor(exprNormalForm.commons);
      commonsRegexExtractor = e;
      regexFieldNames.addAll(e.getAllRegexFields());
    } else {
      commonsRegexExtractor = null;
    }
    for (DisjunctiveNormalForm.Conjunction clause : exprNormalForm.dnfClauses) {
      RegexFieldExtractor e = new RegexFieldExtractor(clause);
      dnfRegexExtractors.add(e);
      regexFieldNames.addAll(e.getAllRegexFields());
    }

    exprValuePatterns = new TinyMap<ItemFieldExpr, Pattern>();
    exprTokens = new TinyMap<ItemFieldExpr, List<Token>>();
    // Commons with no clauses gives true, no commons with one clause gives true, and commons plus
    // one clause gives false.
    singleDnfClause =  (exprNormalForm.commons != null && exprNormalForm.dnfClauses.size() == 0) ||
                       (exprNormalForm.commons == null && exprNormalForm.dnfClauses.size() == 1);
  }

  public boolean extractRegexFieldsContent(LogMessage message, Map<String, MessageField> fields) throws TimeoutException {
    // With a single conjunction, only regex-related expressions are checked here and the others
    // come back IGNORED.
    return extractRegexFieldsContent(message, fields, singleDnfClause);
  }

  public boolean extractRegexFieldsContent(LogMessage message, Map<String, MessageField> fields, boolean checkRegexFieldsOnly) throws TimeoutException {
    // Without commons the result starts as true, so an empty clause list accepts every message.
    boolean match = exprNormalForm.commons == null;

    if (exprNormalForm.commons != null) {
      // The && short-circuits, so a failed extraction skips the commons check entirely.
      match =   commonsRegexExtractor.extractFieldsContent(message, fields, regexFieldNames) &&
                checkConjunctionClause(message, exprNormalForm.commons, checkRegexFieldsOnly, fields);
    }

    if ( match ) {
      // The same fields map goes to every clause's extractor; the first clause that extracts and
      // passes returns true, and if every clause fails the result is false.
      for (int idx = 0; idx < exprNormalForm.dnfClauses.size(); idx++) {
        if ( dnfRegexExtractors.get(idx).extractFieldsContent(message, fields, regexFieldNames) &&
             checkConjunctionClause(message, exprNormalForm.dnfClauses.get(idx), checkRegexFieldsOnly, fields) ) {
          return true;
        } else {
          match = false;
        }
      }
    }

    return match;
  }

  public boolean checkStaticFieldConstraints(LogMessage message) {
    // An empty map means field content comes only from the message's original text or its own
    // fields; regex fields are then FIELD_NOT_FOUND and fail the clause unless negated.
    Map<String, MessageField> emptyFieldMap = new TinyMap<>();
    boolean match = exprNormalForm.commons == null;
    if (exprNormalForm.commons != null) {
      match = checkConjunctionClause(message, exprNormalForm.commons, false, emptyFieldMap);
    }

    if ( match ) {
      for (DisjunctiveNormalForm.Conjunction conjunction : exprNormalForm.dnfClauses) {
        if ( checkConjunctionClause(message, conjunction, false, emptyFieldMap) ) {
          return true;
        } else {
          match = false;
        }
      }
    }

    return match;
  }

  protected boolean checkConjunctionClause(LogMessage message,
                                           DisjunctiveNormalForm.Conjunction clause,
                                           boolean checkRegexFieldsOnly,
                                           Map<String, MessageField> contentFieldMap) {
    // An empty expression list passes.
    for (DisjunctiveNormalForm.BasicExpr e : clause.exprs) {
      CheckResult cr = checkContent(e, message, contentFieldMap, checkRegexFieldsOnly);
      // Negation is applied after the check, so a negated expression on a missing field turns
      // FIELD_NOT_FOUND into IGNORED and passes.
      if (e.negation) {
        cr = CheckResult.not(cr);
      }
      if ( !(cr == CheckResult.TRUE || cr == CheckResult.IGNORED) ) {
        return false;
      }
    }
    return true;
  }

  protected CheckResult checkContent(DisjunctiveNormalForm.BasicExpr expr,
                                     LogMessage message,
                                     Map<String, MessageField> contentFieldMap,
                                     boolean checkRegexFieldOnly) {
    boolean isRegex = false;
    if (expr.itemExpr != null) {
      // An expression counts as regex-related when it is a negated MATCH or its field is produced
      // by an extractor.
      isRegex = (expr.negation && expr.itemExpr.getOp() == Operations.CompOp.MATCH) || regexFieldNames.contains(expr.itemExpr.getField());
    } else if (expr.function1Expr != null) {
      // functional expr can not be transmuted into regular expression, false is a safe choice to avoid missing data
      isRegex = false;
    }
    if (checkRegexFieldOnly && !isRegex ) {
      return CheckResult.IGNORED;
    }

    return doContentCheck(expr, message, contentFieldMap);
  }

  protected CheckResult doContentCheck(DisjunctiveNormalForm.BasicExpr expr,
                                       LogMessage message,
                                       Map<String, MessageField> contentFieldMap) {

    if (expr.itemExpr != null) {
      ItemFieldExpr itemExpr = expr.itemExpr;

      String fieldName = itemExpr.getField();
      // Timestamp expressions always pass here.
      if ("timestamp".equalsIgnoreCase(fieldName)) {
        return CheckResult.TRUE;
      }

      // Content is looked up first in the extracted map, then the original text for "text", then
      // the message's own fields.
      MessageField field = contentFieldMap.get(fieldName);
      String content = (field == null ? null : field.getContent());
      if (content == null && message != null) {
        if ("text".equalsIgnoreCase(fieldName)) {
          content = message.getOriginalText();
        } else if( message.isSetFields() ) {
          LogField lf = message.getFields(). get(fieldName);
          if ( lf != null ) {
            content = lf.getValue();
          }
        }
      }
      if (content == null) {
        return CheckResult.FIELD_NOT_FOUND;
      }

      switch (itemExpr.getOp()) {
        case HAS: {
          if ( checkStringMatch(itemExpr, (String)itemExpr.getValue().getValue(), content) ) {
            return CheckResult.TRUE;
          }
          break;
        }

        case MATCH: {
          if ( checkRegexMatch(itemExpr, (String)itemExpr.getValue().getValue(), content) ) {
            return CheckResult.TRUE;
          }
          break;
        }

        case IN:
        {
          // A value that is not a Set makes IN fail.
          if ( checkInSetOp(itemExpr.getValue().getValue(), content) ) {
            return CheckResult.TRUE;
          }
          break;
        }

        case NIN:
        {
          // When the value is not a Set, the membership check is false, so NIN returns TRUE.
          if ( ! checkInSetOp(itemExpr.getValue().getValue(), content) ) {
            return CheckResult.TRUE;
          }
          break;
        }

        case EQ:
        case GT:
        case GE:
        case LE:
        case LT:
        case NE:
        {
          // Only LONG and FLOAT values are compared; any other value kind falls through to FALSE.
          // A Long target widens to double for the comparison.
          if ( itemExpr.getValue().getKind() == Value.Kind.LONG) {
            if ( checkNumericOp(itemExpr.getOp(), (Long)itemExpr.getValue().getValue(), content) ) {
              return CheckResult.TRUE;
            }
          } else if ( itemExpr.getValue().getKind() == Value.Kind.FLOAT ) {
            if ( checkNumericOp(itemExpr.getOp(), (Double)itemExpr.getValue().getValue(), content) ) {
              return CheckResult.TRUE;
            }
          }
          break;
        }

        default:
          // Any operator not listed above is rejected with an exception.
          throw new IllegalArgumentException("Unsupported operator: " + itemExpr.getOp());
      }

    } else if( expr.function1Expr != null ) {
      // only FIELD_EXISTS is evaluated, other functions yield FALSE
      Function1Expr f1 = expr.function1Expr;
      switch (f1.function1) {
        case FIELD_EXISTS: {
          // Checks the regex-extracted fields in contentFieldMap and the message's own fields.
          if ( contentFieldMap.containsKey(f1.field) ||
               (message.isSetFields() && message.fields.containsKey(f1.field)) ) {
            return CheckResult.TRUE;
          } else {
            return CheckResult.FALSE;
          }
        }
        default : {
          break;
        }
      }
    }

    return CheckResult.FALSE;
  }

  /**
   * incorporate conjunction clause expression into the disjunction clause
   */
  private void distributeDependancies(DisjunctiveNormalForm.MessageItemExprNormalForm input) {
    // For example, if a clause's extractor yields field f, a commons expression on f is removed
    // from the commons and appended to every clause, so it is checked only after that clause has
    // extracted f. The same expression object is shared by all clauses, and the input is modified
    // in place.
    if (input.commons == null) return;

    Set<String> yields = new TinySet<>();
    for (DisjunctiveNormalForm.Conjunction clause : input.dnfClauses) {
      yields.addAll(new RegexFieldExtractor(clause).getAllRegexFields());
    }
    // Nothing to move when no clause produces regex fields.
    if (yields.isEmpty()) return;

    Iterator<DisjunctiveNormalForm.BasicExpr> it = input.commons.exprs.iterator();
    while (it.hasNext()) {
      DisjunctiveNormalForm.BasicExpr e = it.next();
      String field;
      if (e.function1Expr != null) {
        field = e.function1Expr.field;
      } else {
        // An expression without a function is expected to carry an item expression.
        field = e.itemExpr.getField();
      }
      if (yields.contains(field)) {
        it.remove();
        for(DisjunctiveNormalForm.Conjunction clause : input.dnfClauses) {
          clause.exprs.add(e);
        }
      }
    }
  }

  private boolean checkRegexMatch(ItemFieldExpr expr, String target, String content) {
    // Patterns are cached per expression and compiled case-insensitively; the second lookup inside
    // the lock stops two threads that miss at the same time from both compiling.
    Pattern valuePatt = exprValuePatterns.get(expr);
    if (valuePatt == null) {
      // lazy initialization
      synchronized (exprValuePatterns) {
        valuePatt = exprValuePatterns.get(expr);
        if (valuePatt == null) {
          valuePatt = java.util.regex.Pattern.compile(target, java.util.regex.Pattern.CASE_INSENSITIVE);
          exprValuePatterns.put(expr, valuePatt);
        }
      }
    }

    Matcher matcher = valuePatt.matcher(content);
    // Every match is tried in turn, so a first match rejected by validateMatchSubstring does not
    // end the search.
    while(matcher.find()) {
      if (RegexFieldExtractor.validateMatchSubstring(content, matcher.start(), matcher.end())) {
        return true;
      }
    }

    return  false;
  }

  /**
   * A term, plus a compiled glob pattern when the term contains a wildcard.
   */
  private static class Token {
      final String term;
      final Pattern pattern;
      Token(String term) {
          this.term = term;
          if (RegexUtils.hasWildcard(term)) {
              pattern = Pattern.compile(RegexUtils.globToRegex(term));
          } else {
              pattern = null;
          }
      }
      @Override
      public boolean equals(Object other) {
          if (!(other instanceof Token)) return false;

          Token that = (Token)other;
          // Two wildcard tokens never compare equal; two plain tokens compare by exact text; a
          // plain token against a wildcard one is tested with the glob pattern via find.
          if (this.pattern != null && that.pattern != null) {
              return false;
          } else if ( this.pattern == null && that.pattern == null ) {
              return this.term.equals(that.term);
          } else if ( this.pattern == null ) {
              return that.pattern.matcher(this.term).find();
          } else {
              return this.pattern.matcher(that.term).find();
          }
      }
  }
  private final static Analyzer QUERY_ANALYZER = new QueryTextAnalyzer();
  private final static Analyzer MESSATE_TEXT_ANALYZER = new LogMessageAnalyzer();

  private boolean checkStringMatch(ItemFieldExpr expr, String target, String content) {
    // For a non-tokenized field, the whole target and the whole content are compared as one token
    // each, so a wildcard target can match the entire value.
    boolean tokenizedField = Fields.isTokenized(Fields.fieldNameFromMessageField(expr.getField()));
    if (!tokenizedField) {
      return (new Token(target)).equals(new Token(content));
    } else {
      // Query tokens are cached per expression, while content is tokenized on every call.
      List<Token> valueTokens = exprTokens.get(expr);
      if (valueTokens == null) {
        // lazy initialization
        synchronized (exprTokens) {
          valueTokens = exprTokens.get(expr);
          if (valueTokens == null) {
            valueTokens = tokenize(QUERY_ANALYZER, target );
            exprTokens.put(expr, valueTokens);
          }
        }
      }

      List<Token> actualTokens = tokenize(MESSATE_TEXT_ANALYZER, content);
      // Passes when the query tokens appear as a contiguous run, for example [disk, full] found at
      // index 1 of [error, disk, full]; an empty query token list matches at index 0.
      return Collections.indexOfSubList(actualTokens, valueTokens) >= 0;
    }
  }

  private boolean checkNumericOp(Operations.CompOp op, double target, String content) {
    double fieldValue = StringUtils.parseDouble(content);
    // A NaN from parsing or from the target makes every operator, NE included, return false.
    if ( Double.isNaN(fieldValue) || Double.isNaN(target) ) { return  false; }

    switch (op) {
      case EQ:
        return fieldValue == target;
      case GT:
        return fieldValue > target;
      case GE:
        return fieldValue >= target;
      case LE:
        return fieldValue <= target;
      case LT:
        return fieldValue < target;
      case NE:
        return fieldValue != target;
    }

    return false;
  }

  private boolean checkInSetOp(Object obj, String content) {
    if ( !Set.class.isAssignableFrom(obj.getClass()) ) {
      return false;
    }
    @SuppressWarnings("unchecked")
    Set<Object> set = (Set<Object>) obj;

    Double doubleContent = null;
    Long longContent = null;
    boolean parsedLong = false;
    for (Object v : set) {
      // Strings compare case-insensitively against the raw content.
      if ( v instanceof String) {
        if ( content.equalsIgnoreCase((String)v) ) {
          return true;
        }
      } else if ( v instanceof Long || v instanceof Integer) {
        // The content is parsed as a long once per call; the flag stops a null parse result from
        // being retried.
        if (!parsedLong) {
          longContent = StringUtils.parseLong(content);
          parsedLong = true;
        }
        if ( longContent != null && longContent.equals(((Number)v).longValue()) ) {
          return  true;
        }
      } else if ( v instanceof Double || v instanceof Float) {
        // The content is parsed as a double once per call. For example, with the set {"OK", 200L}
        // and content "200", the string comparison fails and the long comparison succeeds.
        if (doubleContent == null) {
          doubleContent = StringUtils.parseDouble(content);
        }
        if ( !doubleContent.isNaN() && doubleContent.equals(((Number)v).doubleValue()) )
          return  true;
      }
    }
    return  false;
  }

  private static List<Token> tokenize(Analyzer analyzer, String text) {
    List<Token> terms = new ArrayList<>();
    TokenStream ts = null;
    try {
      ts = analyzer.tokenStream(null, new StringReader(text));
      // Lucene requires reset before the first incrementToken.
      ts.reset();
      CharTermAttribute termAtt = ts.addAttribute(CharTermAttribute.class);
      while (ts.incrementToken()) {
        // A new String is built from the term buffer because the attribute is reused for each
        // token.
        terms.add(new Token(new String(termAtt.buffer(), 0, termAtt.length())));
      }
    } catch (IOException e) {
      // An IOException is rethrown unchecked, while errors from end or close are swallowed so they
      // cannot replace the result.
      throw new RuntimeException(e);
    } finally {
      try {
        if (ts != null) {
          ts.end();
          ts.close();
        }
      } catch (IOException e) {
        // ignored
      }
    }

    return terms;
  }

  /**
   * The normal form is modified in place by distributeDependancies during construction.
   */
  private final DisjunctiveNormalForm.MessageItemExprNormalForm exprNormalForm;
  /**
   * Lazily filled caches keyed by expression, written only inside a lock on the map itself.
   */
  private final Map<ItemFieldExpr, Pattern> exprValuePatterns;
  private final Map<ItemFieldExpr, List<Token>> exprTokens;
}
