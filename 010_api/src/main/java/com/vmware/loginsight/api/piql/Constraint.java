/*
 * Base class for one PIQL constraint on a field, optionally negated with a leading '!'.
 * getConstraint reads the tokenizer and picks the functional, timestamp or valued subclass, in
 * that order. After FieldHelper has resolved the field to an extracted field, constructPiql
 * renders the subclass text and ANDs in the field's definition, keywords and filters inside
 * parentheses.
 */
package com.vmware.loginsight.api.piql;

import com.vmware.loginsight.commons.StringUtils;

public abstract class Constraint extends PiqlConstructBase {
    private boolean          negated         = false;
    private String           field           = null;
    /**
     * This holds the parsed definition of the extracted field, shared with FieldHelper's cache. It
     * stays null when the field is not an extracted field.
     */
    private ParsedExtractedField extractedFieldCache = null;
    /**
     * FieldHelper.processFieldExtraction sets this on at most one constraint per extracted field.
     * Only that constraint appends the field's full definition.
     */
    private boolean          definitionOwner = false;

    Constraint(String field, boolean isNegated) {
        super();
        this.field = field;
        this.negated = isNegated;
    }

    Constraint(PiqlTokenizer tokenizer, boolean negated) {
        super(tokenizer);
        this.negated = negated;
    }


    static Constraint getConstraint(PiqlTokenizer tokenizer) throws PiqlException {
        boolean isNegated = false;
        // The '!' token is consumed here, so the following nextToken lands on the constraint
        // itself.
        if (tokenizer.getLookAheadSymbol() == '!') {
            isNegated = true;
            tokenizer.nextToken(PiqlException.ErrorCode.MISSING_CONSTRAINT);
        }

        tokenizer.nextToken(PiqlException.ErrorCode.MISSING_CONSTRAINT);

        // Order matters: the functional and timestamp checks inspect the current token, and
        // anything else falls back to a valued constraint.
        if (FunctionalConstraint.isFunctionalConstraint(tokenizer)) {
            return new FunctionalConstraint(tokenizer, isNegated);
        }
        if (TimestampConstraint.isTimeConstraint(tokenizer)) {
            return new TimestampConstraint(tokenizer, isNegated);
        }
        return new ValuedConstraint(tokenizer, isNegated);
    }

    public boolean isNegated() {
        return negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public void extractFields(final FieldHelper fieldHelper) throws PiqlException {
        fieldHelper.extractField(this);
    }

    protected String constructPiql() {
        StringBuilder sb = new StringBuilder(toPiqlString());
        boolean shouldUseParenthesis = false;
        // Without a cache the output is just the subclass text, with '!' in front when negated.
        if (extractedFieldCache != null) {
            // For an owner whose field has keywords, the result takes the form (text & definition
            // & keywords). A non-owner adds only the keywords and filters.
            if (isDefinitionOwner()) {
                shouldUseParenthesis = true;
                sb.append(" & ").append(extractedFieldCache.getFullString());
            }
            if (StringUtils.notEmpty(extractedFieldCache.getKeywordsString())) {
                shouldUseParenthesis = true;
                sb.append(" & ").append(extractedFieldCache.getKeywordsString());
            }
            if (StringUtils.notEmpty(extractedFieldCache.getFiltersString())) {
                shouldUseParenthesis = true;
                sb.append(" & ").append(extractedFieldCache.getFiltersString());
            }
        }
        // The negation sits outside the parentheses, so it applies to the whole conjunction.
        return (isNegated() ? "!" : "") + (shouldUseParenthesis ? "(" : "")
                + sb.toString() + (shouldUseParenthesis ? ")" : "");
    }

    public void setDefinitionOwner(boolean definitionOwner) {
        this.definitionOwner = definitionOwner;
    }

    public boolean isDefinitionOwner() {
        return definitionOwner;
    }

    public void setExtractedFieldCache(ParsedExtractedField extractedFieldCache) {
        this.extractedFieldCache = extractedFieldCache;
    }

    public abstract void addJson(JsonHelper jsonHelper) throws PiqlException;

    /**
     * Appends this instance to nestedConstraint
     *
     * @param nestedConstraint        nested constraint
     * @throws PiqlException thrown in case of non matching nested constraint
     * @return same nested constraint
     */
    public abstract JsonHelper.Constraint appendTo(JsonHelper.Constraint nestedConstraint) throws PiqlException;

}
