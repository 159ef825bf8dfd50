/*
 * Parses one AND term of a PIQL constraint: one or more factors joined by '&'. It renders back to
 * PIQL with " & " between factors and passes field extraction on to each factor. It also decides
 * how the AND is laid out in the JSON constraint model, where several factors cannot sit inside an
 * ANY group.
 */
package com.vmware.loginsight.api.piql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Term ::= Factor { "&" Factor }
 *
 */
public class Term extends PiqlConstructBase {

    /**
     * Never empty once the constructor returns, which toPiqlString and the single-factor paths
     * rely on.
     */
    private List<Factor> factors = new LinkedList<>();


    Term( PiqlTokenizer tokenizer ) throws PiqlException {
        super( tokenizer );
        factors.add(new Factor( tokenizer ));
        while( moreToCome() ) {
            factors.add(new Factor( tokenizer ));
        }
    }

    /**
     * Consumes a '&' lookahead so the next Factor starts at its operand; any other lookahead is
     * left for the caller.
     */
    private boolean moreToCome() throws PiqlException {
        boolean result = getTokenizer().getLookAheadSymbol() == '&';
        if ( result ) {
            getTokenizer().nextToken();
        }
        return result;
    }

    @Override
    String toPiqlString() {
        Iterator<Factor> iterator = factors.iterator();
        StringBuilder factorsString = new StringBuilder().append(iterator.next().toPiqlString());
        while (iterator.hasNext()) {
            factorsString.append(" & ").append(iterator.next().toPiqlString());
        }
        return factorsString.toString();
    }

    @Override
    public void extractFields( FieldHelper fieldHelper ) throws PiqlException {
        for ( Factor factor : factors ) {
            factor.extractFields( fieldHelper );
        }
    }

    /**
     * Only a one-factor term can sit inside a nested constraint; a term such as a & b throws here.
     */
    JsonHelper.Constraint getNestedConstraints(JsonHelper.Constraint nestedConstraints) throws PiqlException {
        if ( factors.size() != 1) {
            throw new PiqlException(PiqlException.ErrorCode.TOO_MANY_NESTED_LOGICAL_EXPRESSIONS);
        }
        return factors.get(0).getNestedConstraintForJson( nestedConstraints );
    }

    public void addJson( JsonHelper jsonHelper) throws PiqlException {
        if (factors.size() > 1) {
            // Several AND-ed factors cannot be nested inside an ANY group
            if ( jsonHelper.nestingType == JsonHelper.NestingType.TOP_ANY
                    || jsonHelper.nestingType == JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS) {
                throw new PiqlException(PiqlException.ErrorCode.TOO_MANY_NESTED_LOGICAL_EXPRESSIONS);
            }

            // Any factor holding a nested constraint marks the whole term as
            // TOP_ALL_WITH_NESTED_ANY; otherwise it is a plain TOP_ALL.
            boolean hasNesting = factors.stream().filter(Factor::containsNestedConstraint).findAny().orElse(null) != null;
            jsonHelper.nestingType = hasNesting ? JsonHelper.NestingType.TOP_ALL_WITH_NESTED_ANY : JsonHelper.NestingType.TOP_ALL;
            for (Factor f : factors) {
                f.addJson( jsonHelper );
            }

        } else {
            // A single factor adds itself without changing the nesting type.
            factors.get(0).addJson( jsonHelper);
        }
    }

}
