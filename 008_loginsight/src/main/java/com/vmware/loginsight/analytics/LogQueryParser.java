/*
 * Turns query expressions and free-text or regex search values into Lucene queries that run
 * against one index. parseUsingDNF converts an expression to disjunctive normal form and records
 * the regex fields it names in regexFields. It then builds the common conjunction and each DNF
 * clause from basic expressions; each one becomes a BooleanClause, or null when no index
 * constraint can be derived. Text values go through parseStringField, which tokenizes with the
 * analyzer and picks a term, phrase or multi-phrase query, expanding wildcard tokens against the
 * reader's terms up to a limit. regexFields is per-instance state that each parseUsingDNF call
 * replaces. A command-line main feeds input lines through the parser and prints the resulting
 * queries.
 */
package com.vmware.loginsight.analytics;

import static com.vmware.loginsight.indexing.Fields.existsFieldNameFromMessageField;
import static com.vmware.loginsight.indexing.Fields.fieldNameFromMessageField;
import static com.vmware.loginsight.indexing.Fields.numericFieldNameFromMessageField;
import static com.vmware.loginsight.indexing.Fields.sourcePathFieldName;
import static com.vmware.loginsight.indexing.Fields.timestampNumberFieldName;

import com.vmware.loginsight.analytics.regex.RegexKeywordExtractor;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.indexing.IndexDirectory;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.RAMIndexDirectory;
import com.vmware.loginsight.indexing.analysis.AnalyzerConfig;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.DisjunctiveNormalForm.BasicExpr;
import com.vmware.loginsight.piql.DisjunctiveNormalForm.Conjunction;
import com.vmware.loginsight.piql.DisjunctiveNormalForm.MessageItemExprNormalForm;
import com.vmware.loginsight.piql.ItemExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.Operations.CompOp;
import com.vmware.loginsight.piql.Value;
import com.vmware.loginsight.piql.Value.Kind;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.CompiledAutomaton;

public class LogQueryParser {
    private static final Logger logger = CustomLogger.getLogger(LogQueryParser.class);

    /**
     * A lone analyzed token equal to this becomes a MatchAllDocsQuery in parseStringField; as the
     * middle of exactly three tokens it triggers the special case in parseMultiPhrase.
     */
    protected static final String MATCH_ALL_TERM = "*";

    /**
     * Taken from AnalyzerConfig, so the wrapped classic parser is built with the same Lucene
     * version the analyzer configuration names.
     */
    public static final Version LUCENE_QUERY_PARSER_VERSION = AnalyzerConfig.LUCENE_VERSION;

    static {
        // Apply an unlimited boolean query max clause count.
        BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
    }

    /**
     * Raised in place of whatever ParseException the classic parser throws for a wildcard term, so
     * callers always see the same encoded i18n message key for such failures.
     */
    public static class WildcardParseException extends ParseException {
        private static final long serialVersionUID = 1L;

        public static final String DEFAULT_MESSAGE = I18nUtil.encodeKey("com.vmware.loginsight.analytics.LogQueryParser.charactersNotAllowed");

        public WildcardParseException() {
            super(DEFAULT_MESSAGE);
        }
    }

    /**
     * Classic parser with an empty default field. parseStringField hands it text already prefixed
     * with the field name, and its multi-term rewrite method is reused for the numeric range
     * queries.
     */
    private final QueryParser wrappedParser;

    protected final Analyzer analyzer;
    protected final IndexReader indexReader;
    /**
     * Minimum length of a HAS value on a regex field before a text constraint is added. For
     * example, with threshold 3, the value ab (length 2) yields no clause while abc adds a MUST on
     * the text field; 0 or less disables this completely.
     */
    private long optimizationRegexFieldValueLengthThreshold = 1;

    // Regex fields referenced by the parsed expression; collected again on each parse.
    private Set<String> regexFields;

    /**
     * Construct this object with the given index.
     * @param indexReader {@link IndexReader} of the given index.
     * @param analyzer {@link Analyzer} to be used for parsing query string.
     * @param optimizationRegexFieldValueLengthThreshold the min length of the value of a 'HAS' expression on a regex
     *        field to apply optimizations; a value of 0 or less disables them
     */
    public LogQueryParser(IndexReader indexReader, Analyzer analyzer, long optimizationRegexFieldValueLengthThreshold) {
        this.indexReader = indexReader;
        this.analyzer = analyzer;
        this.optimizationRegexFieldValueLengthThreshold = optimizationRegexFieldValueLengthThreshold;
        // Anonymous subclass that only changes error reporting: a failing wildcard query becomes a
        // WildcardParseException, and everything else behaves as the stock parser.
        this.wrappedParser = new QueryParser(LUCENE_QUERY_PARSER_VERSION, "", analyzer) {
            @Override
            protected Query getWildcardQuery(String field, String termStr) throws WildcardParseException {
                try {
                    return super.getWildcardQuery(field, termStr);
                } catch (ParseException e) {
                    throw new WildcardParseException();
                }
            }
        };
    }

    /**
     * Threshold 1 means any HAS value of length one or more on a regex field adds a text
     * constraint; only a zero-length value is skipped.
     */
    public LogQueryParser(IndexReader indexReader, Analyzer analyzer) {
        this(indexReader, analyzer, 1);
    }


    /**
     * Builds a new parser over the same reader and analyzer references with the same threshold;
     * regexFields stays unset until that copy runs parseUsingDNF itself.
     */
    @Override
    public LogQueryParser clone() {
        return new LogQueryParser(indexReader, analyzer, optimizationRegexFieldValueLengthThreshold);
    }

    /**
     * Returns {@link #analyzer} to tokenise any text used in the query, i.e, {@link #parseStringField(String, String)}.
     */
    public Analyzer getAnalyzer() {
        return analyzer;
    }

    private void collectRegexFields(MessageItemExprNormalForm normalForm) {
        // The fields are collected again for every expression, replacing those of any earlier
        // expression. clone() starts with none.
        // parseItemExpr needs this set, so parseDNFItemExpr may only be reached through
        // parseUsingDNF.
        regexFields = new TinySet<>();
        regexFields.addAll(new RegexFieldExtractor(normalForm).getAllRegexFields());
    }

    /**
     * Only MessageItemExpr input is accepted. The pair also carries the normal form because
     * clauses that turn into null (regex-field MATCH, IN or other ops, negated regex HAS,
     * non-numeric comparisons) leave constraints the query does not enforce.
     */
    public Pair<Query, MessageItemExprNormalForm> parseUsingDNF(ItemExpr expr, TimeRange bucketTimeRange) throws ParseException {
        if (!(expr instanceof MessageItemExpr)) {
            throw new IllegalArgumentException("Unexpected ItemExpr type: " + expr.getClass());
        }

        Query query;
        MessageItemExprNormalForm normalForm;
        try {
            normalForm = DisjunctiveNormalForm.convertToNormalForm((MessageItemExpr) expr);
            collectRegexFields(normalForm);
            query = parseDNFItemExpr(normalForm, bucketTimeRange);
            // The analyzer can record a scanner error while tokenizing values during the build; it
            // is checked only after the whole query exists and is reported as a ParseException.
            if (analyzer instanceof QueryTextAnalyzer) {
                String e = ((QueryTextAnalyzer)analyzer).getScannerError();
                if (StringUtils.notEmpty(e)) {
                    throw new ParseException(e);
                }
            }
        } catch (StackOverflowError e) {
            // Deeply nested expressions can overflow the stack during conversion or recursion;
            // that is reported as an ordinary parse failure naming the expression.
            throw new ParseException("Stack overflow while parsing expression: " + expr);
        }

        return new Pair<>(query, normalForm);
    }

    public Pair<Query, MessageItemExprNormalForm> parseUsingDNF(ItemExpr expr) throws ParseException {
        // With the all-time range no timestamp comparison can be dropped as redundant, unless its
        // value lies outside that range.
        return parseUsingDNF(expr, MultiLogSearcher.ALL_TIME);
    }

    /**
     * Builds commons AND (clause1 OR clause2 ...). For example, commons {a} with clauses {b} and
     * {c} gives +a +(b c). With no clauses the commons query is returned alone, which is null when
     * there are no commons either.
     */
    Query parseDNFItemExpr(MessageItemExprNormalForm normalForm, TimeRange bucketTimeRange) throws ParseException {
        Query commons = null;
        if (normalForm.commons != null) {
            commons = parseConjunctiveClause(normalForm.commons, bucketTimeRange);
        }

        if (normalForm.dnfClauses.isEmpty()) {
            return commons;
        }

        BooleanQuery dnf = new BooleanQuery();
        for (Conjunction clause: normalForm.dnfClauses) {
            dnf.add(parseConjunctiveClause(clause, bucketTimeRange), Occur.SHOULD);
        }
        if (commons == null) {
            return dnf;
        }

        BooleanQuery r = new BooleanQuery();
        r.add(commons, Occur.MUST);
        r.add(dnf, Occur.MUST);
        return r;
    }

    /**
     * Basic expressions that yield null are dropped. When none remain, an UncertainConstraintQuery
     * marks that this conjunction sets no index-level limit.
     */
    Query parseConjunctiveClause(Conjunction expr, TimeRange bucketTimeRange) throws ParseException {
        List<BooleanClause> clauses = new ArrayList<>();
        for (BasicExpr e : expr.exprs) {
            BooleanClause clause = parseBasicExpr(e, bucketTimeRange);
            if (clause != null) {
                clauses.add(clause);
            }
        }

        if (clauses.isEmpty()) {
            return new UncertainConstraintQuery();
        }

        BooleanQuery query = new BooleanQuery();
        // Counts clauses that are not MUST_NOT. For NOT a AND NOT b the count stays 0, which
        // triggers the match-all clause below.
        int positiveClauses = 0;
        for (BooleanClause c: clauses) {
            query.add(c);
            if (!c.isProhibited()) {
                positiveClauses++;
            }
        }

        if (positiveClauses == 0) {
            // A query made only of prohibited clauses needs a positive clause to match anything.
            query.add(new MatchAllDocsQuery(), Occur.MUST);
        }
        return query;
    }

    private BooleanClause parseBasicExpr(BasicExpr expr, TimeRange bucketTimeRange) throws ParseException {
        if (expr.itemExpr == null && expr.function1Expr == null) {
            // NOP
            return null;
        }

        // An item expression wins when both parts are set; a function expression is used only when
        // the item is absent.
        return expr.itemExpr != null ? parseItemExpr(expr, bucketTimeRange) : parseFunction1Expr(expr);
    }

    /**
     * Regex fields are only narrowed for HAS. MATCH, IN/NIN and comparison ops on a regex field
     * return null, so they add no index constraint. The runtime check repeats the assert because
     * assertions may be disabled.
     */
    private BooleanClause parseItemExpr(BasicExpr expr, TimeRange bucketTimeRange) throws ParseException {
        assert expr.itemExpr != null : "A valid item expression is expected.";
        if (expr.itemExpr == null) {
            throw new RuntimeException("A valid item expression is expected.");
        }

        // Relies on regexFields having been filled by collectRegexFields for the current
        // expression.
        boolean isRegexField = regexFields.contains(expr.itemExpr.getField());

        switch (expr.itemExpr.getOp()) {
        case HAS:
            return !isRegexField ? parseItemHASOpNonRegex(expr) : parseItemHASOpRegex(expr);
        case MATCH:
            return !isRegexField ? parseItemMATCHOp(expr) : null;
        case IN:
        case NIN:
            return !isRegexField ? parseItemINOp(expr) : null;
        default:
            return !isRegexField ? parseItemDefaultOp(expr, bucketTimeRange) : null;
        }
    }

    /**
     * The message field name is mapped to its index field, and the value is analyzed like free
     * text; negation turns the clause into MUST_NOT.
     */
    private BooleanClause parseItemHASOpNonRegex(BasicExpr expr) throws ParseException {
        ItemFieldExpr item = expr.itemExpr;
        assert item != null && item.getOp() == CompOp.HAS : "A valid 'HAS' item expression is expected.";

        if (item != null && item.getOp() == CompOp.HAS) {
            Query query = parseStringField(fieldNameFromMessageField(item.getField()), item.getValue().toString());
            return new BooleanClause(query, expr.negation ? Occur.MUST_NOT : Occur.MUST);
        }

        throw new RuntimeException("A valid 'HAS' item expression is expected.");

    }


    /**
     * A regex field has no index field of its own, so a HAS on it can at most require its value as
     * text in the message. A null result adds no constraint.
     */
    private BooleanClause parseItemHASOpRegex(BasicExpr expr) throws ParseException {
        if (optimizationRegexFieldValueLengthThreshold <= 0) {
            return null;
        }

        ItemFieldExpr item = expr.itemExpr;
        assert item != null && item.getOp() == CompOp.HAS : "A valid 'HAS' item expression is expected.";

        if (item != null && item.getOp() == CompOp.HAS) {

            // A negated HAS yields no clause, so nothing is excluded for it at the index level.
            if (expr.negation) {
                return null;
            }

            String strItemValue = item.getValue().toString();

            // Values shorter than the threshold are skipped, e.g. a one-character value with
            // threshold 2 adds no clause.
            if (strItemValue.length() < optimizationRegexFieldValueLengthThreshold) {
                return null;
            }

            // Narrow the search by requiring the value in the message text.
            final Query query = parseStringField(fieldNameFromMessageField("text"), strItemValue);
            return new BooleanClause(query, Occur.MUST);

        }

        throw new RuntimeException("A valid 'HAS' item expression is expected.");

    }

    /**
     * The regex is reduced to keyword queries on the mapped field. A negated MATCH, or a regex
     * with no usable keywords (UncertainConstraintQuery), yields null, so the conjunction ignores
     * it.
     */
    private BooleanClause parseItemMATCHOp(BasicExpr expr) throws ParseException {
        ItemFieldExpr item = expr.itemExpr;
        assert item != null && item.getOp() == CompOp.MATCH : "A valid 'MATCH' item expression is expected.";

        if (item != null && item.getOp() == CompOp.MATCH) {

            if (expr.negation) {
                return null;
            }

            Query query = parseRegexStringField(fieldNameFromMessageField(item.getField()), item.getValue().toString());

            if (query instanceof UncertainConstraintQuery) {
                return null;
            }

            return new BooleanClause(query, Occur.MUST);
        }

        throw new RuntimeException("A valid 'MATCH' item expression is expected.");
    }

    private BooleanClause parseItemINOp(BasicExpr expr) {
        ItemFieldExpr item = expr.itemExpr;
        assert item != null &&
                (item.getOp() == CompOp.IN || item.getOp() == CompOp.NIN) : "A valid 'IN'/'NIN' item expression is expected.";
        if (item != null && (item.getOp() == CompOp.IN || item.getOp() == CompOp.NIN)) {
            // Cases: IN gives MUST, negated IN gives MUST_NOT, NIN gives MUST_NOT, and negated NIN
            // gives MUST.
            boolean neg = (item.getOp() == CompOp.IN) ? expr.negation : !expr.negation;
            return new BooleanClause(createFieldInSetQuery(fieldNameFromMessageField(item.getField()), item.getValue()),
                    neg ? Occur.MUST_NOT : Occur.MUST);
        }

        throw new RuntimeException("A valid 'IN'/'NIN' item expression is expected.");

    }

    /**
     * Handles comparison ops through numeric range clauses. A non-numeric value yields null.
     * Negation flips the occur, e.g. NE (MUST_NOT) becomes MUST and GT becomes MUST_NOT.
     */
    private BooleanClause parseItemDefaultOp(BasicExpr expr, TimeRange bucketTimeRange) throws ParseException {
        ItemFieldExpr item = expr.itemExpr;
        assert item != null && (item.getOp() != CompOp.HAS && item.getOp() != CompOp.MATCH
                && item.getOp() != CompOp.IN && item.getOp() != CompOp.NIN) : "A valid default item expression is expected.";
        if (item != null && (item.getOp() != CompOp.HAS && item.getOp() != CompOp.MATCH
                && item.getOp() != CompOp.IN && item.getOp() != CompOp.NIN)) {

            BooleanClause bc = getNumericFieldOpClause(item);
            if (bc == null) {
                return null;
            }

            if(expr.negation) {
                bc.setOccur(bc.isProhibited() ? Occur.MUST : Occur.MUST_NOT);
            } else if("timestamp".equalsIgnoreCase(item.getField())){
                // A timestamp condition that holds for the whole bucket time range needs no query.
                long value;
                try {
                    value = extractNumericFieldValue(item);
                } catch (IllegalArgumentException e) {
                    return null;
                }

                // For bucket from 1000 to 2000: GE 1000 and GT 999 hold for every timestamp in the
                // bucket and are dropped. GT 1000 is kept, since a timestamp of exactly 1000 fails
                // it. LE 2000 and LT 2001 are dropped on the upper side. Negated timestamp
                // conditions never take this path.
                if ((item.getOp() == CompOp.GE && value <= bucketTimeRange.from) || (item.getOp() == CompOp.GT && value < bucketTimeRange.from)) {
                    return null;
                }
                if ((item.getOp() == CompOp.LE && value >= bucketTimeRange.to) || (item.getOp() == CompOp.LT && value > bucketTimeRange.to)) {
                    return null;
                }
            }
            return bc;
        }

        throw new RuntimeException("A valid default item expression is expected.");
    }


    /**
     * Only FIELD_EXISTS maps to a query, a term lookup on the field's exists field. Any other
     * function gives null and adds no constraint.
     */
    private BooleanClause parseFunction1Expr(BasicExpr expr) throws ParseException {
        assert expr.function1Expr != null : "A valid function expression is expected.";
        if (expr.function1Expr == null) {
            throw new RuntimeException("A valid function expression is expected.");
        }

        switch (expr.function1Expr.function1) {
        case FIELD_EXISTS:
            Query query = parseFunction1Field(existsFieldNameFromMessageField(expr.function1Expr.field));
            return new BooleanClause(query, expr.negation ? Occur.MUST_NOT: Occur.MUST);
        default:
            return null;
        }
    }



    /**
     * Returns a {@code BooleanClause} corresponding to the {@code expr}. If the value of {@code expr} isn't numeric,
     * this method might return {@code null}.
     */
    BooleanClause getNumericFieldOpClause(ItemFieldExpr expr) throws ParseException {
        String fieldName = expr.getField();
        if (fieldName.equals("timestamp")) {
            return getIntNumericFieldOpClause(expr, timestampNumberFieldName());
        }

        return getFloatNumericFieldOpClause(expr);
    }

    /**
     * A FLOAT value is narrowed by Java's cast, which truncates toward zero: 12.9 gives 12 and
     * -1.5 gives -1. Any other kind throws, and callers turn that into a null clause.
     */
    private long extractNumericFieldValue(ItemFieldExpr item) throws IllegalArgumentException {
        long value = 0l;
        if (item.getValue().getKind().equals(Kind.LONG)) {
            value = (Long)item.getValue().getValue();
        } else if (item.getValue().getKind().equals(Kind.FLOAT)) {
            value = (long)(double)(Double)item.getValue().getValue();
        } else {
            throw new IllegalArgumentException("No numeric field value found");
        }
        return value;
    }

    /**
     * Maps the op to a long range; a null bound leaves that side open. GT 5 gives (5, open), LE 5
     * gives (open, 5]. EQ and NE both use [v, v], and NE is made MUST_NOT. Precision step 8 is
     * passed to NumericRangeQuery.newLongRange.
     */
    private BooleanClause getIntNumericFieldOpClause(ItemFieldExpr expr, String fieldableName) throws ParseException {

        long value;
        try {
            value = extractNumericFieldValue(expr);
        } catch (IllegalArgumentException e) {
            return null;
        }

        Long min = null;
        Long max = null;
        boolean minInclusive = false;
        boolean maxInclusive = false;
        boolean negative = false;
        switch (expr.getOp()) {
        case GT: min = value; break;
        case GE: min = value; minInclusive = true; break;
        case LT: max = value; break;
        case LE: max = value; maxInclusive = true; break;
        case EQ: min = max = value; maxInclusive = true; minInclusive = true; break;
        case NE: min = max = value; maxInclusive = true; minInclusive = true; negative = true; break;
        // HAS, MATCH, IN and NIN are routed elsewhere before this point, so an op landing here
        // fails with IllegalArgumentException rather than ParseException.
        default: throw new IllegalArgumentException("Operator " + expr.getOp() + " is not valid for numeric fields");
        }

        final NumericRangeQuery<Long> query = NumericRangeQuery.newLongRange(fieldableName, 8, min, max, minInclusive, maxInclusive);
        query.setRewriteMethod(wrappedParser.getMultiTermRewriteMethod());
        return new BooleanClause(query, negative ? Occur.MUST_NOT : Occur.MUST);
    }


    /**
     * Same op table as the long version, over doubles. A LONG value is widened, and a non-numeric
     * value gives null instead of throwing.
     */
    private BooleanClause getFloatNumericFieldOpClause(ItemFieldExpr expr) throws ParseException {

        double value;
        if (expr.getValue().getKind().equals(Kind.LONG)) {
            value = (Long)expr.getValue().getValue();
        } else if (expr.getValue().getKind().equals(Kind.FLOAT)) {
            value = (Double)expr.getValue().getValue();
        } else {
            return null;
        }

        Double min = null;
        Double max = null;
        boolean minInclusive = false;
        boolean maxInclusive = false;
        boolean negative = false;
        switch (expr.getOp()) {
        case GT: min = value; break;
        case GE: min = value; minInclusive = true; break;
        case LT: max = value; break;
        case LE: max = value; maxInclusive = true; break;
        case EQ: min = max = value; maxInclusive = true; minInclusive = true; break;
        case NE: min = max = value; maxInclusive = true; minInclusive = true; negative = true; break;
        default: throw new IllegalArgumentException("Operator " + expr.getOp() + " is not valid for numeric fields");
        }

        final NumericRangeQuery<Double> query = NumericRangeQuery.newDoubleRange(numericFieldNameFromMessageField(expr.getField()),
                8, min, max, minInclusive, maxInclusive);
        query.setRewriteMethod(wrappedParser.getMultiTermRewriteMethod());
        return new BooleanClause(query, negative ? Occur.MUST_NOT : Occur.MUST);
    }

    public Query parseStringField(String field, String text) throws ParseException {
        // These two fields are matched on the raw text without analysis: any wildcard in it gives
        // a WildcardQuery, otherwise an exact TermQuery.
        if (field.equals(sourcePathFieldName()) || field.equals(fieldNameFromMessageField("_index"))) {
            // There is no analysis on the source path field and index field.
            // Handle wildcards query, if any.
            if (RegexUtils.hasWildcard(text)) {
                return new WildcardQuery(new Term(field, text));
            }
            return new TermQuery(new Term(field, text));
        }

        List<String> terms = new ArrayList<>();
        boolean hasWildcard = false;

        TokenStream ts = null;
        try {
            // Each token is copied out of the term attribute, whose buffer is reused on every
            // incrementToken call.
            ts = analyzer.tokenStream(field, new StringReader(text));

            CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                final String term = new String(termAtt.buffer(), 0, termAtt.length());
                terms.add(new String(term));
                if (!hasWildcard && RegexUtils.hasWildcard(term)) {
                    hasWildcard = true;
                }
            }
            ts.end();

        } catch (IOException ex) {
        } finally {
            // The stream is closed in every case, so the analyzer can hand out a new stream on the
            // next call.
            if (ts != null) {
                try {
                    ts.end();
                    ts.close();
                } catch (IOException ex) {
                }
            }
        }

        // Text from which the analyzer yields no tokens matches every document.
        if (terms.isEmpty()) {
            // Just an empty query...
            return new MatchAllDocsQuery();
        } else if (terms.size() == 1) {
            if (MATCH_ALL_TERM.equals(terms.get(0))) {
                return new MatchAllDocsQuery();
            }

            // A single token goes through the classic parser as field:escaped-token, so a wildcard
            // error from it surfaces as WildcardParseException.
            return wrappedParser.parse(escapeQueryString(field, terms.get(0)));
        } else {
            // Several plain tokens form an exact phrase in token order, e.g. tokens disk and full
            // give the phrase "disk full" on the field.
            if (!hasWildcard) {
                PhraseQuery query = new PhraseQuery();
                for (String term : terms) {
                    query.add(new Term(field, term));
                }
                return query;
            } else {
                return parseMultiPhrase(field, terms);
            }
        }
    }

    /**
     * The value must hold a Set. Each element's toString is used as an exact, unanalyzed term, and
     * a document matches if it has any of them.
     */
    private Query createFieldInSetQuery(String field, Value value) {
        DisjunctionMaxQuery query = new DisjunctionMaxQuery(0.0f);
        Set<?> values = (Set<?>)value.getValue();
        for (Object o: values) {
            query.add(new TermQuery(new Term(field, o.toString())));
        }
        return query;
    }

    /**
     * Parses a multi-word query, e.g., "multiple words", "foo * bar"
     */
    Query parseMultiPhrase(String field, List<String> terms) throws ParseException {
        List<Query> phrases = new ArrayList<>();
        MultiPhraseQuery mpq = null;
        boolean specialCase = false;
        // For three tokens like foo * bar the middle wildcard is never expanded. It splits the
        // phrase, so foo and bar are both required but not tied by position.
        if (terms.size() == 3 && !RegexUtils.hasWildcard(terms.get(0)) && terms.get(1).equals(MATCH_ALL_TERM) && !RegexUtils.hasWildcard(terms.get(2))) {
            specialCase = true;
        }
        for (String term: terms) {
            if (!RegexUtils.hasWildcard(term)) {
                if (mpq == null) {
                    mpq = new MultiPhraseQuery();
                }
                mpq.add(new Term(field, term));
            } else if (!validWildcardTerm(term)) {
                // Rejected prefix wildcards fail the whole query rather than being dropped.
                throw new ParseException("Prefix wildcard not supported");
            } else {
                List<Term> expanded = new ArrayList<>();
                boolean breakHere;
                try {
                    breakHere = specialCase || expandWildcardTerm(new Term(field, term), expanded);
                } catch (IOException e) {
                    throw new ParseException("Failed to expand wildcard term '" + term + ":" + e);
                }
                // A wildcard that matches no indexed term makes the phrase impossible, so the
                // whole result is a query that matches no documents.
                if (!specialCase && expanded.isEmpty()) {
                    // We didn't find any term matching with the original query, the result set must be empty.
                    return new MatchNoneDocsQuery();
                }

                if (breakHere) {
                    if (mpq != null) {
                        phrases.add(mpq);
                        mpq = null;
                    }
                    // The closed phrase becomes an independent MUST part. An unbounded wildcard
                    // adds no part of its own, since it would not restrict matches.
                    if (!RegexUtils.isUnboundedWildcard(term)) {
                        phrases.add(new WildcardQuery(new Term(field, term)));
                    }
                } else {
                    if (mpq == null) {
                        mpq = new MultiPhraseQuery();
                    }
                    mpq.add(expanded.toArray(new Term[0]));
                }
            }
        }

        if (mpq != null) {
            phrases.add(mpq);
        }

        // Happens when the only parts were breaking wildcards that added no query.
        if (phrases.size() == 0) {
            // No valid terms in the phrase, add a "*" query...
            return new MatchAllDocsQuery();
        } else if (phrases.size() == 1) {
            return phrases.get(0);
        } else {
            BooleanQuery r = new BooleanQuery();
            for (Query q : phrases) {
                r.add(new BooleanClause(q, Occur.MUST));
            }
            return r;
        }
    }
    
    /**
     * parseMultiPhrase throws a ParseException for any wildcard token this rejects.
     */
    public static boolean validWildcardTerm(String term) {
    	// A prefix wildcard is only accepted as a bare unbounded wildcard.
		return RegexUtils.isUnboundedWildcard(term) || !RegexUtils.isPrefixWildcard(term);
	}

	/**
	 * Each keyword phrase becomes an AND of its pieces, each analyzed as text, and several phrases
	 * are ORed: phrases [a, b] and [c] give (+a +b) (+c). A phrase with no pieces is an
	 * alternative with no required keyword, so the whole result becomes an
	 * UncertainConstraintQuery.
	 */
	Query parseRegexStringField(String field, String regex) throws ParseException {
		RegexKeywordExtractor.KeywordSegments segments = RegexKeywordExtractor.extractKeywordSegments(regex);

		if (segments.phrases.size() == 0) {
			return new UncertainConstraintQuery();
		}

		Query finalResult = null;
		// With one phrase, the phrase query itself is the result, so no wrapping OR is made.
		BooleanQuery result = segments.phrases.size() == 1 ? null : new BooleanQuery();
		for (RegexKeywordExtractor.KeywordSegments.Phrase phrase : segments.phrases) {
			BooleanQuery pq = new BooleanQuery();

			if (phrase.pieces.isEmpty()) {
				finalResult = new UncertainConstraintQuery();
				break;
			}

			for (String s : phrase.pieces) {
				Query q = parseStringField(field, s);
				pq.add(new BooleanClause(q, Occur.MUST));
			}
			if (segments.phrases.size() == 1) {
				result = pq;
			} else {
				result.add(new BooleanClause(pq, Occur.SHOULD));
			}
		}

		if (finalResult == null) {
			finalResult = result;
		}

		logger.debug("Regex field query (field=" + field + ", regex=" + regex + ") translated to " + result);
		return finalResult;
	}

    /**
     * The field name passed here is already the exists field, mapped by parseFunction1Expr.
     */
    Query parseFunction1Field(String field) throws ParseException {
        // An existing field is indexed as the term "1" in its exists field.
        return new TermQuery(new Term(field, "1"));
    }

    /**
     * Retrieve the number of terms a wildcard term may be expanded to. Once more terms have been expanded,
     * {@link #expandWildcardTerm(Term, List)} stops and the term is handled as a wildcard query instead.
     */
    protected int getWildcardExpansionLimit() {
    	// The size check runs before each term is read, so up to 1001 terms can be collected
    	// before expandWildcardTerm gives up. Subclasses may override this.
    	return 1000;
    }

    /**
     * Compiles the wildcard to an automaton and walks matching terms in every segment,
     * deep-copying each because the enum reuses its BytesRef. A term found in several segments is
     * added once per segment. It returns true when the limit is exceeded, and false after a full
     * walk; false with an empty list means nothing matched.
     */
    protected boolean expandWildcardTerm(Term term, List<Term> expanded) throws IOException {
        Automaton automaton = WildcardQuery.toAutomaton(term);
        CompiledAutomaton compiled = new CompiledAutomaton(automaton);
        for (AtomicReaderContext c : indexReader.leaves()) {
            AtomicReader r = c.reader();
            Terms terms = r.fields().terms(term.field());
            if (terms == null) {
                continue;
            }

            TermsEnum te = compiled.getTermsEnum(terms);
            BytesRef bytes;
            do {
                if (expanded.size() > getWildcardExpansionLimit()) {
                    // Too many terms expanded; let the caller fall back to a wildcard query.
                    return true;
                }
                if ((bytes = te.next()) != null) {
                    expanded.add(new Term(term.field(), BytesRef.deepCopyOf(bytes)));
                }
            } while (bytes != null);
        }
        return false;
    }

    /**
     * Produces the field:text form the wrapped parser expects, with the text passed through
     * QueryEscaper.
     */
    private static String escapeQueryString(String field, String text) {
        return field + ":" + QueryEscaper.escapeText(text);
    }

    /**
     * Command-line options for main; input names a file, or '-' for standard input.
     */
    public static class ParseStringOptions {
        @CliArgument(name="input",
                description="File name to read input; use '-' to read from stdin.")
        public String input;

        @CliOption(shortOption = "r", longOption = "regex",
        description = "Parse the input as regular expression strings",
        isRequired = false)
        public boolean regex;

        @CliOption(shortOption = "p", longOption = "piql",
        description = "Parse the input as a PIQL query",
        isRequired = false)
        public boolean piql;

        /**
         * Returned by the stubbed expansion in main, so -E makes every wildcard act as if it had
         * too many expansions.
         */
        @CliOption(shortOption = "E", longOption = "no-expand",
        description = "Simulate wildcard would be expanded to too many terms; default:false",
        isRequired = false)
        public boolean noExpand = false;

    }

    /**
     * Parses each input line as plain text, a regex or a query expression and prints the resulting
     * query. It runs against an empty in-memory index, with wildcard expansion replaced by a stub.
     */
    public static void main(String[] args) throws Exception {
        final CommandLineAction<ParseStringOptions> cli = new CommandLineAction<>(ParseStringOptions.class,
                "query-parser", "Utility that try parse a string as a query");
        cli.handle(args);

        // Regex and PIQL modes cannot both apply to a line, so this combination exits with status
        // 1.
        if (cli.configuration().piql && cli.configuration().regex) {
            System.err.println("Conflicting options: --piql and --regex");
            System.exit(1);
        }

        LoggingConfig.configForConsoleLogging(Level.INFO);
        // An in-memory bucket with an all-zero UUID holds the index. It stays empty, so only the
        // overridden expansion below supplies terms.
        IndexDirectory indexDir = new RAMIndexDirectory(null,
                new BucketId().setUuid(new UUID(0, 0).toString()));
        Indexer.newIndexWriter(indexDir.getMainIndexDirectory());

        try (QueryTextAnalyzer queryTextAnalyzer = new QueryTextAnalyzer()) {
            LogQueryParser parser = new LogQueryParser(DirectoryReader.open(indexDir.getMainIndexDirectory()),
                    queryTextAnalyzer) {
                @Override
                protected boolean expandWildcardTerm(Term term, List<Term> expanded) throws IOException {
                    // Each * in the wildcard is replaced by ANY0, ANY1 and ANY2, so ful* expands
                    // to fulANY0, fulANY1 and fulANY2.
                    String t = term.text();
                    for (int i = 0; i < 3; i++) {
                        expanded.add(new Term(term.field(), t.replace("*", "ANY" + i)));
                    }
                    return cli.configuration().noExpand;
                }
            };
            final InputStream in;
            // The input name '-' selects standard input; anything else is opened as a file.
            if (cli.configuration().input.equals("-")) {
                in = System.in;
            } else {
                in = new FileInputStream(new File(cli.configuration().input));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (true) {
                String input = reader.readLine();
                if (input == null) break;
                Query q;
                if (cli.configuration().piql) {
                    // Only the first defined item of the parsed input is turned into a query, and
                    // only the query half of the pair is printed.
                    q = parser.parseUsingDNF(PIQLParser.mustParse(input).definedItems.get(0)).getFirst();
                } else if (cli.configuration().regex) {
                    // Regex and plain-text modes both use the field name f.
                    q = parser.parseRegexStringField("f", input);
                } else {
                    q = parser.parseStringField("f", input);
                }

                System.out.println(q);
            }
        }
    }
}
