/*
 * Holds the bag-of-seqlets features of one word: the encoded seqlet ids from BosBuilder, kept in
 * order with repeats, and one sparse count vector built from them at construction. The vector's
 * length is the symbol cardinality raised to the n-gram size, so every possible seqlet id has a
 * slot. getFeatureVector returns that vector as is or a normalized copy, and toString decodes the
 * ids back to text.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BosFeatures {

    private final String word;
    private final int ngram;

    /** Encoded seqlets, i.e. sparse feature indices */
    private final int[] seqlets;
    private final int length;
    private final SupportedSymbols symbols;

    /**
     * The raw feature vector -- only one is generated for each instance
     */
    private final SimpleVector rawFeatureVector;


    public BosFeatures(String word, int ngram, List<Integer> seqlets, SupportedSymbols symbols) throws EncodingException {
        this.word = word;
        this.ngram = ngram;
        this.seqlets = new int[seqlets.size()];
        for (int i = 0; i < seqlets.size(); i++) {
            this.seqlets[i] = seqlets.get(i);
        }
        // For SUPPORTED_SYMBOLS, with 63 symbols and 2-grams, this is 63^2 = 3969, matching the id
        // range [0, 3969) that FeatureEncoder.encode produces.
        this.length = (int) Math.pow(symbols.size(), ngram);
        this.symbols = symbols;
        this.rawFeatureVector = generateFeatureVector(length, this.seqlets);
    }

    public int length() {
        return this.length;
    }

    public int size() { return this.seqlets.length; }

    public SimpleVector getFeatureVector(int norm) {
        return rawFeatureVector.normalize(norm);
    }

    public SimpleVector getFeatureVector() {
        return rawFeatureVector;
    }

    public String getWord() { return word; }

    /**
     * Counts how often each id occurs. With the default 27 symbols, "aaa" pads to "\0aaa\0" and
     * gives ids 1, 28, 28 and 27, so index 28 gets 2.0 and the others get 1.0.
     */
    private SimpleVector generateFeatureVector(int length, int[] seqlets) throws EncodingException {
        Map<Integer, Double> idValueMap = new HashMap<>();
        for (int id : seqlets) {
            idValueMap.put(id, idValueMap.getOrDefault(id, 0.0) + 1);
        }
        int[] indices = new int[idValueMap.size()];
        double[] values = new double[idValueMap.size()];
        int n = 0;
        for (Map.Entry<Integer, Double> pair : idValueMap.entrySet()) {
            indices[n] = pair.getKey();
            values[n] = pair.getValue();
            n++;
        }

        return new SparseVector(length, indices, values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(word).append("->{");
        for (int i = 0; i < seqlets.length; i++) {
            try {
                sb.append(FeatureEncoder.decode(seqlets[i], this.ngram, symbols));
            } catch (EncodingException e) {
                sb.append("OOB");
            }
            if (i != seqlets.length - 1) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
