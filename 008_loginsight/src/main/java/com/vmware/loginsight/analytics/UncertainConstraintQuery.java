/*
 * Matches every document, with all behaviour inherited unchanged from MatchAllDocsQuery.
 */
package com.vmware.loginsight.analytics;

import org.apache.lucene.search.MatchAllDocsQuery;

public class UncertainConstraintQuery extends MatchAllDocsQuery {

	private static final long serialVersionUID = 1L;

}
