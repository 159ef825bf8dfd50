/*
 * Walks every document that contains one term across all leaves of an IndexReader. It gives
 * document ids in the reader's global numbering, plus the term's frequency and positions in the
 * current document. Call next() first: it opens each leaf's postings lazily and moves on when a
 * leaf is exhausted or lacks the term, resetting both enums.
 */
package com.vmware.loginsight.indexing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class TermDocPositions {
    private final List<AtomicReader> readers;
    private final List<Integer> docBases;
    private final Term term;

    private int currentReader;

    private DocsEnum docs;

    private DocsAndPositionsEnum positions;

    TermDocPositions(IndexReader ir, Term term) {
        this.term = term;
        readers = new ArrayList<>();
        docBases = new ArrayList<>();

        for (AtomicReaderContext c : ir.leaves()) {
            readers.add(c.reader());
            docBases.add(c.docBase);
        }

        currentReader = 0;
    }

    public int doc() throws IOException {
        if (docs == null)
            docs = readers.get(currentReader).termDocsEnum(term);

        final int base = docBases.get(currentReader);

        // Leaf-local id plus the leaf's docBase; e.g. with leaves of 10 and 5 documents, local doc
        // 2 in the second leaf becomes 12.
        return docs.docID()+base;
    }

    public int freq() throws IOException {
        if (docs == null)
            docs = readers.get(currentReader).termDocsEnum(term);

        return docs.freq();
    }

    public boolean next() throws IOException {
        while (currentReader < readers.size()) {
            if (docs == null)
                docs = readers.get(currentReader).termDocsEnum(term);

            if (docs != null) {
                int n = docs.nextDoc();
                // Integer.MAX_VALUE is the end-of-postings marker.
                if (n != Integer.MAX_VALUE)
                    return true;
            }

            ++currentReader;
            docs = null;
            positions = null;
        }

        return false;
    }

    public int nextPosition() throws IOException {
        if (positions == null)
            positions = readers.get(currentReader).termPositionsEnum(term);

        // A leaf with no positions enum, e.g. one whose positions were not indexed, reads as the
        // end of positions.
        if (positions == null)
            return Integer.MAX_VALUE;

        // The positions enum is opened separately from docs, so it is first moved up to the
        // document that next() reached.
        if (positions.docID() < docs.docID())
            positions.advance(docs.docID());

        return positions.nextPosition();
    }

}
