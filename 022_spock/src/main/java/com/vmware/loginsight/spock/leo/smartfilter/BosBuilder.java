package com.vmware.loginsight.spock.leo.smartfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Compute the feature representation of a word -- Bag Of Seqlets
 */
public class BosBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int ngram;
    private SupportedSymbols symbols;

    public BosBuilder(int ngram, SupportedSymbols symbols) {
        this.ngram = ngram;
        this.symbols = symbols;
    }

    /**
     * The default BOS feature builder uses:
     *     2-gram
     *     [a-z] symbols
     */
    public BosBuilder() {
        this.ngram = 2;
        this.symbols = new SupportedSymbols();
    }

    /**
     * Generate features for a word.
     * Each n-gram seqlet is converted into one integer.
     * 
     * For convenience, we use leading ASCII '\0' and trailing '\0' to indicate begin or end of the word.
     * For n-gram, we will introduce (n-1) leading '\0' and (n-1) trailing '\0'.
     * 
     * @throws EncodingException 
     */
    public BosFeatures generateFeatures(String word) throws EncodingException {
        List<Integer> features = new ArrayList<>();
        // Characters outside the symbol ranges are dropped before padding, so a word with no
        // supported characters yields no features at all.
        CharSequence paddedWord = padding(symbols.filter(word), ngram);
        // A padded length L gives L - ngram + 1 seqlets. For example, "ab" with ngram 2 pads to
        // "\0ab\0" and yields "\0a", "ab" and "b\0".
        for (int i = 0; i <= paddedWord.length() - ngram; i++) {
            CharSequence seqlet = paddedWord.subSequence(i, i + ngram);
            features.add(FeatureEncoder.encode(seqlet.toString(), symbols));
        }
        return new BosFeatures(word, ngram, features, symbols);
    }

    private CharSequence padding(String word, int ngram) {
        // An empty string gets no padding; the loop in generateFeatures then runs zero times.
        if (word.length() == 0) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < ngram - 1; i++) {
            buffer.append(SupportedSymbols.EMPTY_CHAR);
        }

        for (char c : word.toCharArray()) {
            buffer.append(c);
        }

        for (int i = 0; i < ngram - 1; i++) {
            buffer.append(SupportedSymbols.EMPTY_CHAR);
        }
        return buffer;
    }
}
