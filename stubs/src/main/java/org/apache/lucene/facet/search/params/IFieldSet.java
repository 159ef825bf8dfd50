/*
 * Stand-in for the field-set type of the patched lucene-facet 4.1 the searcher was built on (stock
 * lucene-facet has no such type): the set of distinct values a facet result node carries for a
 * field-set aggregation. The sparse arrays of analytics.facet implement it.
 */
package org.apache.lucene.facet.search.params;

public interface IFieldSet {
}
