/*
 * A Lucene query whose weight hands out a scorer that is exhausted from the start. docID, nextDoc
 * and advance all return Integer.MAX_VALUE, which is Lucene's NO_MORE_DOCS marker, so no document
 * is ever matched or scored.
 */
package com.vmware.loginsight.analytics;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;

/**
 * A query that matches no document.
 */
public class MatchNoneDocsQuery extends Query {

    private class MatchNoneDocsWeight extends Weight {

        @Override
        public Explanation explain(AtomicReaderContext context, int doc) {
            return new Explanation();
        }

        @Override
        public Query getQuery() {
            return MatchNoneDocsQuery.this;
        }

        @Override
        public float getValueForNormalization() throws IOException {
            // The weight reports zero for normalization, and normalize ignores its input, since no
            // score is ever produced.
            return 0.0f;
        }

        @Override
        public void normalize(float norm, float topLevelBoost) {
        }

        @Override
        public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs)
                throws IOException {
            return new MatchNoneScorer(this);
        }
    }

    private class MatchNoneScorer extends Scorer {

        protected MatchNoneScorer(Weight w) {
            super(w);
        }

        @Override
        public float score() throws IOException {
            return 0.0f;
        }

        @Override
        public int advance(int target) throws IOException {
            // advance ignores the target and reports exhaustion immediately, as nextDoc does
            // below.
            return Integer.MAX_VALUE;
        }

        @Override
        public int docID() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int nextDoc() throws IOException {
            return Integer.MAX_VALUE;
        }

        @Override
        public int freq() {
            return 0;
        }

    }

    @Override
    public Weight createWeight(IndexSearcher searcher) {
        return new MatchNoneDocsWeight();
    }

    /**
     * Adds no terms, because the query depends on none.
     */
    @Override
    public void extractTerms(Set<Term> terms) {
    }

    @Override
    public String toString(String field) {
        // Returns the same text whatever field is passed.
        return "*:none";
    }

}
