/*
 * Splits a sentence into ranges at any of a set of delimiter characters. Each range is handed to a
 * callback, together with a bit set marking annotated character positions to ignore, until the
 * callback returns false. tokenFromIgnoredStringRange turns one range into text with those
 * positions dropped.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

public class LeoTokenizer {
    private static String DEFAULT_DELIMITER = " ";

    private final Set<Character> delimiterSet;
    private final String sentence;
    private final List<Annotation> annotations;
    /**
     * Bit i is set when character i lies inside an annotation range.
     */
    private BitSet ignoreBits;

    public LeoTokenizer(AnnotatedString input) {
        this(input, DEFAULT_DELIMITER);
    }

    public LeoTokenizer(String input) {
        this(new AnnotatedString(input), DEFAULT_DELIMITER);
    }

    public LeoTokenizer(String input, String delimiters) {
        this(new AnnotatedString(input), delimiters);
    }

    public LeoTokenizer(AnnotatedString input, String delimiters) {
        this.delimiterSet = new TinySet<>(delimiters.length());
        for (char c: delimiters.toCharArray()) {
            this.delimiterSet.add(c);
        }
        this.sentence = input.getString();
        this.ignoreBits = new BitSet(this.sentence.length());
        this.annotations = (input.getAnnotations() == null) ? new ArrayList<>() : input.getAnnotations();
        ignoreAnnotations(annotations, ignoreBits);
    }

    /**
     * Each annotation's starts and ends are paired arrays of half-open ranges; BitSet.set throws
     * on a negative index or a start past its end.
     */
    private void ignoreAnnotations(List<Annotation> annotations, BitSet ignoreBits) {
        for (Annotation annotation : this.annotations) {
            for (int i = 0; i < annotation.starts.length; i++) {
                this.ignoreBits.set(annotation.starts[i], annotation.ends[i]);
            }
        }
    }

    /**
     * Each range is half-open, running from start to the next delimiter or to the end of the
     * sentence. Leading or adjacent delimiters yield empty ranges, e.g. "a  b" gives 0-1, 2-2 and
     * 3-4. A trailing delimiter adds no range, and an empty sentence gives no calls.
     */
    public void foreach(LeoTokenizerCallback callback) {
        int currentPtr = 0;
        while (currentPtr < sentence.length()) {
            final int start = currentPtr;
            while (currentPtr < sentence.length() && !delimiterSet.contains(sentence.charAt(currentPtr))) {
                currentPtr++;
            }
            final int end = currentPtr;
            if (!callback.call(sentence, start, end, ignoreBits)) {
                return;
            }

            // Steps past the delimiter that ended the range.
            currentPtr++;
        }
    }

    /**
     * Returns null when start is not below end, an empty builder when every position is ignored,
     * and otherwise the kept characters. For example, "ab-cd" with bit 2 set and range 0 to 5
     * gives "abcd".
     */
    public static StringBuilder tokenFromIgnoredStringRange(String string, int start, int end, BitSet ignoreBits) {
        StringBuilder tokenBuilder = null;
        for (int i = start; i < end; i++) {
            if (tokenBuilder == null) {
                tokenBuilder = new StringBuilder();
            }
            if (ignoreBits.get(i)) {
                continue;
            }
            tokenBuilder.append(string.charAt(i));
        }
        return tokenBuilder;
    }

    public interface LeoTokenizerCallback {
        boolean call(String string, int start, int end, BitSet ignoreBits);
    }
}
