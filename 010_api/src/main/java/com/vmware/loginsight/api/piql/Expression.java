/*
 * Parses a chain of Terms separated by '|' and then renders them, resolves their fields, or
 * converts them to JSON. getNestedConstraints folds the terms into one nested constraint, passing
 * each term the result so far. addJson switches the helper to TOP_ANY when there are several
 * terms, unless supplemental constraints are already in use, and then lets each term add itself.
 */
package com.vmware.loginsight.api.piql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Expression extends PiqlConstructBase {

    private List<Term> terms = new LinkedList<>();

    Expression(PiqlTokenizer tokenizer) throws PiqlException {
        super(tokenizer);

        // At least one term is always parsed, so the first next() in toPiqlString cannot fail.
        terms.add(new Term(getTokenizer()));

        while (moreToCome()) {
            terms.add(new Term(getTokenizer()));
        }
    }


    private boolean moreToCome() throws PiqlException {
        // The '|' is consumed only when present, which leaves the tokenizer at the start of the
        // next term.
        boolean result = getTokenizer().getLookAheadSymbol() == '|';

        if (result) {
            getTokenizer().nextToken();
        }

        return result;
    }


    @Override
    String toPiqlString() {
        Iterator<Term> iterator = terms.iterator();
        StringBuilder termsString = new StringBuilder().append(iterator.next().toPiqlString());

        while (iterator.hasNext()) {
            termsString
                    .append(" | ")
                    .append(iterator.next().toPiqlString());
        }

        return termsString.toString();
    }

    @Override
    public void extractFields(FieldHelper fieldHelper) throws PiqlException {
        for (Term term : terms) {
            term.extractFields(fieldHelper);
        }
    }

    public JsonHelper.Constraint getNestedConstraints() throws PiqlException {
        // The fold starts from null. The first term creates the nested constraint and later terms
        // append to it or throw.
        JsonHelper.Constraint nestedConstraint = null;
        for (Term t: terms) {
            nestedConstraint = t.getNestedConstraints(nestedConstraint);
        }
        return nestedConstraint;
    }

    public void addJson(JsonHelper jsonHelper) throws PiqlException {
        if (terms.size() > 1) {
            if (jsonHelper.nestingType != JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS) {
                jsonHelper.nestingType = JsonHelper.NestingType.TOP_ANY;
            }
            for (Term t: terms) {
                t.addJson(jsonHelper);
            }
        } else {
            terms.get(0).addJson(jsonHelper);
        }
    }
}
