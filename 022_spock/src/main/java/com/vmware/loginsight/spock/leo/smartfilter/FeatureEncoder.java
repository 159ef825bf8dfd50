package com.vmware.loginsight.spock.leo.smartfilter;

public class FeatureEncoder {

    /**
     * Decompose the feature into symbol indices by repeatedly subtracting the largest multiple
     * of each positional weight, i.e. the inverse process of encoding
     */
    public static String decode(int feature, int ngram, SupportedSymbols symbols) throws EncodingException {
        int[] indices = new int[ngram];
        int acc = feature;
        int n = 0;
        // Digits not reached stay 0, the EMPTY_CHAR index. Example with cardinality 63 and ngram
        // 2: 65 = 1*63 + 2, which gives [1, 2].
        while (acc >= symbols.size()) {
            int multiple = (int) Math.pow(symbols.size(), ngram - n - 1);
            int k = 1;
            while (acc >= k * multiple) {
                k++;
            }
            acc -= (k - 1) * multiple;
            indices[n] = k - 1;
            n++;
        }
        // The remainder below cardinality is the last digit.
        indices[ngram - 1] = acc;

        StringBuilder sb = new StringBuilder();
        for (int id : indices) {
            sb.append(symbols.indexToChar(id));
        }

        return sb.toString();
    }

    /**
     * Map a seqlet to a single integer in [0, cardinality ^ n), reading it as a base-cardinality number
     */
    public static int encode(String seqlet, SupportedSymbols symbols) {
        int sum = 0;
        int ngram = seqlet.length();
        for (int i = 0; i < ngram; i++) {
            // The double product is narrowed back to int by the compound assignment. Unsupported
            // chars count as 0.
            sum += symbols.charToIndex(seqlet.charAt(i)) * Math.pow(symbols.size(), ngram - i - 1);
        }
        return sum;
    }
}
