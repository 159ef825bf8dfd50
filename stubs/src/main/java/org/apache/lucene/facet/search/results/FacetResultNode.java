/*
 * SHADOWS the stock org.apache.lucene.facet.search.results.FacetResultNode of lucene-facet 4.1.0:
 * the same interface plus getFieldSet(), which the patched lucene-facet the searcher was built on
 * has. getFieldSet() defaults to null, so the stock node classes in the jar keep working.
 */
package org.apache.lucene.facet.search.results;

import java.io.IOException;

import org.apache.lucene.facet.search.params.IFieldSet;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;

public interface FacetResultNode {

  String toString(String prefix);

  int getOrdinal();

  CategoryPath getLabel();

  CategoryPath getLabel(TaxonomyReader taxonomyReader) throws IOException;

  double getValue();

  double getResidue();

  Iterable<? extends FacetResultNode> getSubResults();

  int getNumSubResults();

  void setValue(double value);

  /**
   * The distinct values gathered by a field-set aggregation, or null for other results.
   */
  default IFieldSet getFieldSet() {
    return null;
  }
}
