/*
 * Converts message-item expressions into Lucene queries, with one overload for each supported
 * expression type.
 */
package com.vmware.loginsight.piql;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public interface ISearchQueryParser {
    Query parse(ItemFieldExpr expr) throws ParseException;
    Query parse(BoolMessageItemExpr expr) throws ParseException;
}
