/*
 * Shared base for the PIQL clause types. It joins a list of clauses into one stanza and translates
 * API field names into PIQL field names.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class BaseClauseDef {
    protected abstract Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL();

    /**
     * Clauses are joined with ", ", so two clauses give "a, b". Their content-pack fields are
     * collected in order, duplicates included. An empty stanza returns null as its text, not "".
     */
    protected static Pair<String, List<ContentPackFieldProvider.ContentPackField>> toPIQLStanza(Iterable<? extends BaseClauseDef> stanza) {
        List<ContentPackFieldProvider.ContentPackField> cpFields = new ArrayList<>();
        String piql = null;

        for (BaseClauseDef clause : stanza) {
            Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> pair = clause.toPIQL();

            if (piql == null) {
                piql = "";
            } else {
                piql += ", ";
            }

            piql += pair.getFirst();

            if (pair.getSecond().isPresent()) {
                cpFields.add(pair.getSecond().get());
            }
        }

        return new Pair<>(piql, cpFields);
    }

    /**
     * A content-pack field resolves through FieldCache to its extracted internal name, and the
     * field is returned so the caller can add its condition. An unknown one throws unknown_field.
     * An alias maps through FIELD_ALIASES_REVERSE, and any other name passes through unchanged.
     */
    protected static Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQLField(String field) {
        if (FieldUtils.isContentPackField(field)) {
            ContentPackFieldProvider.ContentPackField cpfield = FieldCache.getInstance().getContentPackField(field);

            if (cpfield == null) {
                throw new IllegalArgumentException("unknown_field: " + field);
            }

            return new Pair<>(cpfield.getExtractedField().getInternalName(), Optional.of(cpfield));
        } else if (APIConstants.FIELD_ALIASES_REVERSE.containsKey(field)) {
            return new Pair<>(APIConstants.FIELD_ALIASES_REVERSE.get(field), Optional.empty());
        }

        return new Pair<>(field, Optional.empty());
    }
}
