/*
 * Converts a QueryConstraint tree into a Lucene query string. A constraint with a non-empty
 * constraints list is treated as a group: each child is converted recursively, and the non-null
 * results are joined with the group's operator name inside "( " and " )". Any other constraint is
 * a leaf. Its operator picks a field:value form, where negations get a leading "-" and comparisons
 * become Lucene range syntax.
 */
package com.vmware.ingestion.utils;

import com.vmware.ingestion.matcher.QueryConstraint;

public class QueryConstraintUtils {

    /**
     * Besides opening every group, this marker is compared against the string being built, to tell
     * whether any child has been appended yet.
     */
    private static final String NESTED_LUCENE_QUERY_START = "( ";
    private static final String NESTED_LUCENE_QUERY_END = " )";

    public static String generateLuceneQueryFromQueryConstraint(QueryConstraint qc) {

        String overallOperator = qc.operator.name();

        if (qc.constraints != null && !qc.constraints.isEmpty()) {
            String finalLuceneQuery = NESTED_LUCENE_QUERY_START;
            // Join the nested constraints with the overall operator
            for (QueryConstraint queryConstraint : qc.constraints) {
                String luceneQuery = generateLuceneQueryFromQueryConstraint(queryConstraint);
                if (luceneQuery != null) {
                    // The operator goes only between children. Children a:1 and b:2 under AND
                    // build "(  a:1", then "(  a:1 AND b:2", and finally "(  a:1 AND b:2 )". If
                    // every child yields null, the result is "(  )".
                    if (finalLuceneQuery.equals(NESTED_LUCENE_QUERY_START)) {
                        finalLuceneQuery = finalLuceneQuery + " " + luceneQuery;
                    } else {
                        finalLuceneQuery = finalLuceneQuery + " " + overallOperator + " " + luceneQuery;
                    }
                }
            }
            finalLuceneQuery = finalLuceneQuery + NESTED_LUCENE_QUERY_END;
            return finalLuceneQuery;
        } else {
            String fieldName = qc.fieldName;
            String value = qc.value;
            String operator = qc.operator.name();

            String luceneQuery = null;

            // The leaf's own operator is turned into its name and back, so the switch sees the
            // same enum constant.
            switch (QueryConstraint.Operator.valueOf(operator)) {
            case CONTAINS:
                luceneQuery = fieldName + ":" + "\"" + value + "\"";
                break;
            case DOES_NOT_CONTAIN:
                luceneQuery = "-" + fieldName + ":" + "\"" + value + "\"";
                break;
            case STARTS_WITH:
                luceneQuery = fieldName + ":" + value + "*";
                break;
            case NOT_STARTS_WITH:
                luceneQuery = "-" + fieldName + ":" + value + "*";
                break;
            case EQUAL:
                luceneQuery = fieldName + ":" + value;
                break;
            case NOT_EQUAL:
                luceneQuery = "-" + fieldName + ":" + value;
                break;
            case GREATER_THAN:
                // Curly braces make the bounds exclusive and "*" leaves a side open. GREATER_THAN
                // on size with value 10 gives size:{ 10 TO * }.
                luceneQuery = fieldName + ":{ " + value + " TO * }";
                break;
            case LESS_THAN:
                luceneQuery = fieldName + ":{ * TO " + value + " }";
                break;
            case GREATER_OR_EQUAL:
                // Square brackets include the bound. GREATER_OR_EQUAL on size with 10 gives size:[
                // 10 TO * ].
                luceneQuery = fieldName + ":[ " + value + " TO * ]";
                break;
            case LESS_OR_EQUAL:
                luceneQuery = fieldName + ":[ * TO " + value + " ]";
                break;
            case IS:
                luceneQuery = fieldName + ":" + value;
                break;
            case IS_NOT:
                luceneQuery = "-" + fieldName + ":" + value;
                break;
            // EXISTS and NOT_EXISTS use the constraint's value directly, in the same form as EQUAL
            // and NOT_EQUAL.
            case EXISTS:
                luceneQuery = fieldName + ":" + value;
                break;
            case NOT_EXISTS:
                luceneQuery = "-" + fieldName + ":" + value;
                break;
            }
            // An operator with no case above leaves null here, and a parent group's loop skips
            // such results.
            return luceneQuery;
        }
    }
}
