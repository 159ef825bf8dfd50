package com.vmware.loginsight.spock.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Converts an annotated string that may contain annotations into a sequence of
 * tokens.
 * <p/>
 * This tokenizer may also replace annotations by either their type name or the
 * original matched string.
 * <p/>
 * The tokenizer converts a string into tokens trying to keep sequences of
 * alphabet characters and sequences of digits together, while retaining
 * delimiters.  It does not do anything clever if there is a mixture of
 * non-alphanumeric chars between tokens. For example, it will convert:
 * <pre>
 *     ==abc==xyz===123===xyz==
 * </pre>
 * into:
 * <pre>
 *     =, =, abc, =, =, xyz, =, =, =, 123, =, =, =, xyz, =, =
 * </pre>
 */
public class Tokenizer
{

    /**
     * Create tokenizer with default settings.
     */
    public Tokenizer()
    {
        this(DEFAULT_SPLITTER);
    }

    /**
     * Create tokenizer with low-level pattern controlling how tokens are
     * split.
     *
     * @param pattern splitter pattern
     */
    public Tokenizer(final String pattern)
    {
        this(Pattern.compile(pattern));
    }

    /**
     * Create tokenized with low-level splitting pattern.
     *
     * @param pattern splitter pattern
     */
    public Tokenizer(final Pattern pattern)
    {
        splitter = pattern;
    }

    /**
     * Split an annotated string into an array of tokens.
     *
     * @param astring AnnotatedString to split
     * @param tag     whether to use annotation tags
     * @return String array. If tag is true, then tokens with replacements
     *         are bracket tag names. If false, they are the original matched
     *         substring respectively.
     */
    public String[] tokenize(final AnnotatedString astring, final boolean tag)
    {
        // The default number of non-annotation tokens per annotation.
        final int defaultTokensPerAnnotation = 4;
        // Estimated size.
        final int initialListSize =
                Math.max(1, astring.getAnnotations().size() * defaultTokensPerAnnotation);

        List<Extraction> extractions = new ArrayList<>(initialListSize);

        // Make flat list of extractions from all annotations and indexes.
        for (Annotation annotation : astring.getAnnotations())
        {
            for (int i = 0; i < annotation.starts.length; i++)
            {
                // Pruned indexes produce no token; their text is split as ordinary gap text.
                if (!annotation.isPruned(i))
                {
                    extractions.add(new Extraction(annotation, i));
                }
            }
        }

        // Sort extractions.
        Extraction[] aextractions = extractions.toArray(extractionsArray);
        // The loop below walks the string left to right from each extraction's end, so it relies
        // on Extraction's natural ordering.
        Arrays.sort(aextractions);

        // Iterate over extractions, converting to tokens.
        extractions = Arrays.asList(aextractions);
        List<String[]> tokensList = new ArrayList<>(100);
        int start = 0;
        int n = 0;
        for (Extraction extraction : extractions)
        {
            int e = extraction.annotation.starts[extraction.index];
            String[] toks = new String[0];
            if (start < e)
            {
                // Splitting on the zero-width pattern keeps every delimiter as its own token, so
                // "ab12=x" gives ab, 12, =, x. The guard above stops an empty gap from adding a
                // single empty token.
                toks = splitter.split(astring.getString().substring(start, e));
            }
            tokensList.add(toks);

            int end = extraction.annotation.ends[extraction.index];

            String[] t = new String[1];
            if (tag)
            {
                t[0] = "%{" + extraction.annotation.type.getName() + "}";
            }
            else
            {
                t[0] = astring.getString().substring(e, end);
            }
            tokensList.add(t);

            // Counts the gap tokens plus the one annotation token, so the result array below is
            // sized exactly.
            n += toks.length + 1;

            // The next gap starts where the furthest annotation so far ends. If the next extraction
            // starts before that, its gap is empty and no text is emitted twice.
            start = Math.max(start, end);
        }
        int end = astring.getString().length();
        // Text after the last annotation. With no annotations this is the whole string, and an
        // empty string yields an empty array.
        if (start < end)
        {
            String s = astring.getString().substring(start, end);
            String[] toks = splitter.split(s);
            tokensList.add(toks);
            n += toks.length;
        }

        // Copy all tokens into one array.
        String[] tokens = new String[n];
        int i = 0;
        for (String[] toks : tokensList)
        {
            System.arraycopy(toks, 0, tokens, i, toks.length);
            i += toks.length;
        }

        return tokens;
    }


    /**
     * This utility method builds a zero-width expression matching the
     * position between a preceding expression (lookbehind) and a following
     * expression (lookahead).
     *
     * @param x a prefix expression
     * @param y a forward expression
     * @return resultant expression
     */
    private static String between(final String x, final String y)
    {
        // Lookbehind needs a bounded length; every operand used here is one character.
        return "(?<=" + x + ")(?=" + y + ")";
    }

    private static final String OR = "|";
    /**
     * Java's \p{Alnum} covers ASCII letters and digits only, so any other letter is treated as a
     * delimiter.
     */
    private static final String NON_ALNUM = "[^\\p{Alnum}]";
    private static final String ALPHA = "\\p{Alpha}";
    private static final String DIGIT = "\\p{Digit}";
    /**
     * The dot does not match line terminators, so a newline followed by a delimiter is not split
     * apart.
     */
    private static final String ANY = ".";

    /**
     * Splitter pattern for splitting tokens. This pattern contains 5 OR'd
     * sub-patterns:
     * <ul>
     * <li>any character followed by a non-alphanumeric delimiter</li>
     * <li>a non-alphanumeric delimiter followed by an alphabet</li>
     * <li>a non-alphanumeric delimiter followed by a digit</li>
     * <li>an alphabet followed by a digit</li>
     * <li>a digit followed by an alphabet</li>
     * </ul>
     */
    private static final String DEFAULT_SPLITTER = // Any char before delimiter.
            between(ANY, NON_ALNUM) + OR +
            // Delimiter before alpha.
            between(NON_ALNUM, ALPHA) + OR +
            // Delimiter before digit.
            between(NON_ALNUM, DIGIT) + OR +
            // Alpha split by number.
            between(ALPHA, DIGIT) + OR +
            // Digits split by alpha.
            between(DIGIT, ALPHA);

    private final Pattern splitter;
    private static final Extraction[] extractionsArray = new Extraction[0];
}
