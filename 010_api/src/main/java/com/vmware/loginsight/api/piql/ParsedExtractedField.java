/*
 * Turns a content pack extracted field's stored constraint JSON into PIQL fragments. searchTerms
 * yields the keywords string and the filters array yields the filters string; each is joined with
 * " & ". The ExtractedField constructor also builds a regex match on the field's full string.
 * Empty constraint input leaves the keywords and filters strings empty. A JSON parse failure
 * becomes FIELD_EXTRACTION_FAIL.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Representation of parsed values from a content pack derived field.
 *
 */
public class ParsedExtractedField {
    private String keywordsString = "";
    private String filtersString = "";
    private String fullString = "";

    public ParsedExtractedField(ExtractedField extractedField) throws PiqlException {
        this(extractedField.getConstraints());
        // Set after the delegated parse, so it is filled even when the constraints string is
        // empty.
        this.fullString = "text=~\"" + extractedField.getFullString() + "\"";
    }

    public ParsedExtractedField(String constraintsString) throws PiqlException {

        if (StringUtils.empty(constraintsString)) {
            return;
        }

        try {
            ObjectNode constraintObj = JsonUtils.parseToObjectWithException(constraintsString);
            // This raw text check only pre-filters; the null check below still covers a key that
            // appears only inside some value.
            if (constraintsString.contains("searchTerms")) {
                JsonNode searchTerms = constraintObj.get("searchTerms");
                if (searchTerms != null) {
                    String keywordTerms = searchTerms.textValue();
                    // Worked case: "error disk" becomes text:"error" & text:"disk". The split is
                    // on single spaces, so two adjacent spaces produce an empty term.
                    keywordsString = Arrays.stream(keywordTerms.split(" ")).map(s -> "text:\"" + s + "\"")
                            .collect(Collectors.joining(" & "));
                }
            }

            if (constraintsString.contains("filters")) {
                // A missing array reaches parseFilters as null, which yields an empty string.
                filtersString = parseFilters(JsonUtils.getArray(constraintObj, "filters"));
            }

        } catch (JsonParsingException e) {
            throw new PiqlException(PiqlException.ErrorCode.FIELD_EXTRACTION_FAIL);
        }
    }

    private String parseFilters(ArrayNode json) throws PiqlException {
        List<String> constraints = new ArrayList<>();
        if (json != null) {
            for (JsonNode itemObj : json) {
                String internalName = JsonUtils.getString(itemObj, "internalName");
                ConstraintOperator operator =
                        ConstraintOperator.fromInternalName(JsonUtils.getString(itemObj, "operator"));
                String value = JsonUtils.getString(itemObj, "value");

                Constraint constraint = null;
                // Existence operators become a FunctionalConstraint that is negated unless the
                // operator is EXISTS. Because it is built directly, the name-based flip in the
                // parsing constructor does not apply.
                if (operator.getIsFunctionOperator()) {
                    constraint = new FunctionalConstraint("FIELD_EXISTS", internalName,
                            operator != ConstraintOperator.EXISTS);
                } else {
                    // A comma-separated value expands into a group of one constraint per value,
                    // ORed, or ANDed when negated. That group is already PIQL text, so the loop skips the
                    // single-constraint path below.
                    String[] values = value.split("\\s*,\\s*");
                    if (values.length != 1) {
                        constraints.add(constructValues(internalName, Operator.fromContentPackOperator(operator),
                                values, operator.getIsNegativeOperator()));
                        continue;
                    } else {
                        // A single value keeps the original, untrimmed string.
                        constraint = new ValuedConstraint(internalName, Operator.fromContentPackOperator(operator),
                                value, operator.getIsNegativeOperator());
                    }
                }
                // Both branches above assign the constraint, so it is non-null by this point.
                constraints.add(constraint.constructPiql());
            }
        }
        // With no filters the result is an empty string.
        return String.join(" & ", constraints);
    }

    String constructValues(String name, Operator operator, String[] values, boolean isNegated) {
        List<String> valueConstraints = new ArrayList<>();
        for (String v: values) {
            valueConstraints.add(new ValuedConstraint(name, operator, v, isNegated).constructPiql());
        }

        // Positive values must allow any match, so they are ORed. Negated values must all fail, so
        // they are ANDed. For example, three non-negated values give "(c1 | c2 | c3)".
        return "(" + String.join(isNegated ? " & " : " | ", valueConstraints) + ")";
    }

    public String getKeywordsString() {
        return keywordsString;
    }

    public String getFiltersString() {
        return filtersString;
    }

    public String getFullString() {
        return fullString;
    }
}
