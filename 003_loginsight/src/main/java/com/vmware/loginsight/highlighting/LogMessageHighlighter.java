package com.vmware.loginsight.highlighting;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.indexing.analysis.LogMessageTokenizer;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.FromExpr;
import com.vmware.loginsight.piql.IPIQLExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Finds where a PIQL query's text terms and queried field values fall in a log message, as
 * character offsets into the message's original text. Text terms are parsed once in the
 * constructor; queried field names are parsed again for every message.
 */
public class LogMessageHighlighter
{
    private final QueryTextAnalyzer analyzer;
    private String piqlQuery;
    /**
     * One entry per distinct text term, each holding that term's analyzed tokens in order;
     * identical terms collapse into one entry.
     */
    Collection<List<QueryToken>> queryTerms;
    
    public LogMessageHighlighter(String piqlQuery) throws Exception {
        analyzer = new QueryTextAnalyzer();
        this.piqlQuery = piqlQuery;
        queryTerms = collectMessageQueryTerms();
    }
    
    public int getNumTerms() {
        return queryTerms.size();
    }

    /**
     * Finds all phrase matches of the query's text terms in the log message, plus the tokens of
     * queried field values, sorted by start offset.
     */
    public Collection<List<MessageToken>> locateMatches(LogMessage logMessage) throws Exception {

        List<MessageToken> msgTokens = getMessageTokens(logMessage);
        // MessageToken equality covers value and offsets, so the same span found by more than one
        // term is kept only once.
        Collection<List<MessageToken>> foundTokens = new HashSet<>();
        for (List<QueryToken> queryTokens : queryTerms) {
            // Each index is the position of the first message token in a run as long as
            // queryTokens.
            List<Integer> indexes = CollectionUtils.allIndexesOfSublist(msgTokens, queryTokens);
            for (int idx : indexes) {
                List<MessageToken> found = new ArrayList<>();
                for (int i = idx; i < idx + queryTokens.size(); i++) {
                    found.add(msgTokens.get(i));
                }
                foundTokens.add(found);
            }
        }

        addFieldValuesToFoundTokens(foundTokens, logMessage);
        List<List<MessageToken>> sorted = new ArrayList<>(foundTokens);
        Collections.sort(sorted, new Comparator<List<MessageToken>>() {
            @Override
            public int compare(List<MessageToken> list1, List<MessageToken> list2) {
                // Offsets are non-negative string positions, so the difference cannot overflow.
                // Lists with equal start offsets keep the order the HashSet produced.
                return list1.get(0).getStartOffset() - list2.get(0).getStartOffset();
            }
        });
        return sorted;
    }

    /**
     * Widens the range [start, end) so that it begins and ends on whole token boundaries.
     * @param msg - log message
     * @param start - start offset of the range
     * @param end - end offset of the range, must be greater than start
     * @return the widened start and end offsets
     * @throws IOException
     */
    public static Pair<Integer, Integer> findTokenBoundaries(LogMessage msg, int start, int end) throws IOException {
        if (start >= end) {
            throw new IllegalArgumentException("start must be less than end");
        }

        // The gap check below needs prevEnd < end. With this starting value it cannot be true on
        // the first token, so the loop never stops before a token has been seen.
        int prevEnd = Integer.MAX_VALUE - 1;
        List<MessageToken> msgTokens = getMessageTokens(msg);
        for (MessageToken msgToken : msgTokens) {
            // end falls in the gap after the previous token, so end is left as it is.
            if (prevEnd < end && end < msgToken.getStartOffset()) {
                break;
            }

            // A start inside a token is moved back to that token's start. This only happens on
            // tokens reached before the one holding end.
            if (msgToken.getStartOffset() <= start && start < msgToken.getEndOffset()) {
                start = msgToken.getStartOffset();
            }
            // Example: with text "foo bar", foo is [0,3) and bar is [4,7). The range [1,5) widens
            // to [0,7).
            if (msgToken.getStartOffset() < end && end <= msgToken.getEndOffset()) {
                end = msgToken.getEndOffset();
                break;
            }
            prevEnd = msgToken.getEndOffset();
        }
        return new Pair(start, end);
    }

    /**
     * Finds the start offset of the last token starting before start and the end offset of the
     * first token ending after end; defaults to the start and end of the message text.
     * @param msg - log message
     * @param start - start offset of the range
     * @param end - end offset of the range
     * @return the surrounding start and end offsets
     * @throws IOException
     */
    public static Pair<Integer, Integer> findSurroundingTokens(LogMessage msg, int start, int end) throws IOException {
        // Tokens are in offset order, so startIdx ends as the last token start before start.
        // endIdx is the first token end past end. Example: with "a bb ccc" and range [2,4), the
        // result is (0,8).
        List<MessageToken> msgTokens = getMessageTokens(msg);
        int startIdx = 0;
        int endIdx = msg.getOriginalText().length();
        for (MessageToken msgToken : msgTokens) {
            if (msgToken.getStartOffset() < start) {
                startIdx = msgToken.getStartOffset();
            }
            if (msgToken.getEndOffset() > end) {
                endIdx = msgToken.getEndOffset();
                break;
            }
        }
        return new Pair(startIdx, endIdx);
    }

    /**
     * Adds the tokens of those message field values whose field names are queried to foundTokens.
     * @param foundTokens - collection the field value tokens are added to
     * @param logMessage - log message
     * @throws Exception
     */
    protected void addFieldValuesToFoundTokens(Collection<List<MessageToken>> foundTokens, LogMessage logMessage) throws Exception {
        Collection<String> queryFields = getMessageQueryFields(logMessage);
        if (logMessage.getFields() != null) {
            for (Map.Entry<String, LogField> entry : logMessage.getFields().entrySet()) {
                LogField field = entry.getValue();
                // Only message field names are lower-cased. Query field names are stored as
                // written, so a match needs the query to spell the name in lower case.
                String fieldNameLower = entry.getKey().toLowerCase();
                addFieldValuesHelper(queryFields, fieldNameLower, field.getValue(), field.getStartPosition(),
                        foundTokens);
            }
        }
    }

    private void addFieldValuesHelper(
            Collection<String> queryFields,
            String fieldName,
            String fieldValue,
            int startPos,
            Collection<List<MessageToken>> foundTokens) throws Exception {
        // A negative start position is skipped because the value's offsets are computed relative
        // to it.
        if (queryFields.contains(fieldName) && startPos >= 0) {
            List<MessageToken> msgTokens = new ArrayList<>();
            LogMessageTokenizer tokenizer = new LogMessageTokenizer(new StringReader(fieldValue));
            while (tokenizer.incrementToken()) {
                String msgTerm = tokenizer.getAttribute(CharTermAttribute.class).toString().toLowerCase();
                OffsetAttribute offsetAtt = tokenizer.getAttribute(OffsetAttribute.class);
                // Shifts offsets from the field value into message-text positions. Example:
                // startPos 10 and a token at [0,3) in the value give [10,13).
                msgTokens.add(new MessageToken(msgTerm, startPos + offsetAtt.startOffset(), startPos + offsetAtt.endOffset()));
            }
            // The whole field value becomes a single match list.
            if (!msgTokens.isEmpty()) {
                foundTokens.add(msgTokens);
            }
            tokenizer.close();
        }
    }
    
    protected static List<MessageToken> getMessageTokens(LogMessage message) throws IOException {
    	String messageText = message.getOriginalText();
        List<MessageToken> msgTokens = new ArrayList<>();
        if (messageText == null) {
            return msgTokens;
        }

        LogMessageTokenizer tokenizer = new LogMessageTokenizer(new StringReader(messageText));
        while (tokenizer.incrementToken()) {
            String msgTerm = tokenizer.getAttribute(CharTermAttribute.class).toString().toLowerCase();
            OffsetAttribute offsetAtt = tokenizer.getAttribute(OffsetAttribute.class);
            msgTokens.add(new MessageToken(msgTerm, offsetAtt.startOffset(), offsetAtt.endOffset()));
        }
        // Splitting is done before returning, so phrase matching and boundary searches both see
        // tokens aligned to field starts.
        msgTokens = splitFieldTokens(message, msgTokens);
        tokenizer.close();
        return msgTokens;
    }

    /**
     * Split tokens with parsed field information from the message. If a token starts where a field starts
     * and is longer than the field value, split it into the field part and the remainder.
     * Because we use string comparing to match query string, a token that runs past a field
     * can prevent it from being matched correctly.
     * @param message - log message
     * @param msgTokens - a list of tokens produced by LogMessageTokenizer
     * @return the tokens with field tokens split
     */
    private static List<MessageToken> splitFieldTokens(
            LogMessage message,
            List<MessageToken> msgTokens) {

        if (message.getFields() == null) {
            return msgTokens;
        }

        // Keyed by start position; if two fields share a start, the later one wins.
        Map<Integer, LogField> fields = new HashMap<>();
        for (LogField f : message.getFields().values()) {
            fields.put(f.getStartPosition(), f);
        }

        List<MessageToken> splitTokens = new ArrayList<>();
        for (MessageToken token : msgTokens) {
            int startOffset = token.getStartOffset();
            LogField field = fields.get(startOffset);
            if (field != null) {
                int fieldLen = field.getValue().length();
                String tokenVal = token.getValue();
                int tokenLen = tokenVal.length();
                // Only a token longer than the field value is split. Example: field "abc" at 5 and
                // token "abcdef" at [5,11) give "abc" [5,8) and "def" [8,11).
                if (fieldLen < tokenLen) {
                    String split1 = tokenVal.substring(0, fieldLen);
                    String split2 = tokenVal.substring(fieldLen, tokenLen);
                    splitTokens.add(new MessageToken(split1, startOffset, startOffset + fieldLen));
                    splitTokens.add(new MessageToken(split2, startOffset + fieldLen, startOffset + tokenLen));
                } else {
                    splitTokens.add(token);
                }
            } else {
                splitTokens.add(token);
            }
        }
        return splitTokens;
    }

    /**
     * Collects one ordered token list for each text term in the query's from clause.
     */
    protected Collection<List<QueryToken>> collectMessageQueryTerms() throws Exception {

        PIQLQuery pq = PIQLParser.parse(piqlQuery);
        Set<List<QueryToken>> terms = new HashSet<>();
        getMessageQueryTermsHelper(pq.fromClause, terms);
        return terms;
    }

    private void getMessageQueryTermsHelper(IPIQLExpr expr, Set<List<QueryToken>> terms) throws Exception {
        if (expr instanceof FromExpr) {
            List<MessageItemExpr> items = ((FromExpr) expr).messages;
            for (MessageItemExpr item : items) {
                getMessageQueryTermsHelper(item, terms);
            }
        }

        if (expr instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr boolExpr = (BoolMessageItemExpr) expr;
            getMessageQueryTermsHelper(boolExpr.left, terms);
            getMessageQueryTermsHelper(boolExpr.right, terms);
        }
        else if (expr instanceof ItemFieldExpr) {
            ItemFieldExpr fieldExpr = (ItemFieldExpr) expr;
            // Only "text" terms are matched as phrases. Terms for other fields are highlighted
            // through the message's field values instead.
            if (fieldExpr.getField().equals("text")) {
                String val = fieldExpr.getValue().getValue().toString();
                TokenStream ts = null;
                try {
                    ts = analyzer.tokenStream("", new StringReader(val));
                    // Lucene requires reset before incrementToken, and end then close when done.
                    // The finally block runs these even if iteration throws.
                    ts.reset();
                    CharTermAttribute termAtt = ts.addAttribute(CharTermAttribute.class);
                    List<QueryToken> tokens = new ArrayList<>();
                    while (ts.incrementToken()) {
                        tokens.add(new QueryToken(termAtt.toString()));
                    }
                    // A term that analyzes to no tokens still adds an empty list.
                    terms.add(tokens);
                } finally {
                    if (ts != null) {
                        ts.end();
                        ts.close();
                    }
                }
            }
        }
    }

    /**
     * Parse PIQL query string for the names of the queried message fields other than text.
     * @return the queried field names
     * @throws Exception
     */
    protected Collection<String> getMessageQueryFields(LogMessage logMessage) throws Exception {
        // The query is parsed again on every call, once per message.
        PIQLQuery pq = PIQLParser.parse(piqlQuery);
        Set<String> queryFields = new HashSet<>();
        getMessageQueryFieldsHelper(pq.fromClause, queryFields, logMessage);
        return queryFields;
    }

    private void getMessageQueryFieldsHelper(IPIQLExpr expr, Set<String> fields, LogMessage logMessage) throws Exception {
        if (expr instanceof FromExpr) {
            List<MessageItemExpr> items = ((FromExpr) expr).messages;
            for (MessageItemExpr item : items) {
                getMessageQueryFieldsHelper(item, fields, logMessage);
            }
        }

        if (expr instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr boolExpr = (BoolMessageItemExpr) expr;
            getMessageQueryFieldsHelper(boolExpr.left, fields, logMessage);
            getMessageQueryFieldsHelper(boolExpr.right, fields, logMessage);
        }
        else if (expr instanceof ItemFieldExpr) {
            ItemFieldExpr fieldExpr = (ItemFieldExpr) expr;
            if (!fieldExpr.getField().equals("text")) {
                fields.add(fieldExpr.getField());
            }
        }
    }
}
