/*
 * Turns field-comparison and boolean message item expressions into Lucene queries, signalling
 * failure with Lucene's ParseException.
 */
package com.vmware.loginsight.piql0;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public interface ISearchQueryParser {
    Query parse(ItemFieldExpr itemExpr) throws ParseException;
    Query parse(BoolMessageItemExpr itemExpr) throws ParseException;
}
