/*
 * Maps display field names in a parsed PIQL query to extracted-field internal names and gathers
 * the extra query text those fields need. The constructor loads the global extracted fields and,
 * for a non-null user, that user's own, keyed case-insensitively by display name. extractField
 * rewrites constraint fields and groups the constraints by internal name. getFieldInternalName
 * resolves names used outside constraints, such as aggregation fields, and marks them additional.
 * processFieldExtraction must then pick the definition owners before getAdditionalConstraints
 * appends the definitions no constraint owns. Each parsed definition is cached once per internal
 * name and shared with the constraints.
 */
package com.vmware.loginsight.api.piql;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class FieldHelper {

    static final Logger logger = CustomLogger.getLogger(FieldHelper.class);

    //fieldName to extractedField map
    private Map<String, ExtractedField>           extractedFieldMap   = new HashMap<>();
    /**
     * Maps internal name to display name, for resolveInternalName.
     */
    private Map<String, String>                   internalNameCache   = new HashMap<>();
    //fieldInternalName to constraints map
    private Map<String, List<Constraint>>         fieldsToBeExtracted = new HashMap<>();
    //fieldInternalName to cached parsed extracted field
    private Map<String, ParsedExtractedField>         extractedFieldCache = new HashMap<>();

    /**
     * Internal names used outside constraints. Their definitions are appended by
     * getAdditionalConstraints unless processFieldExtraction removes them.
     */
    private Set<String>                           additionalFields    = new HashSet<>();

    /**
     * Every field resolved by getFieldInternalName, in call order; a field resolved twice appears
     * twice.
     */
    private List<ExtractedField>                  jsonFields          = new ArrayList<>();

    private Long timestampBinWidth = null;

    public FieldHelper(User user) throws PiqlException {
        cacheExtractedFields(user);
    }

    private void cacheExtractedFields(User user) throws PiqlException {
        ExtractedFieldDAO extractedFieldDAO = new ExtractedFieldDAO();

        try {
            // Global fields are added first and user fields after them. On an equal lowercase
            // display name the later entry wins, so a user field overrides a global one.
            List<ExtractedField> extractedFields = extractedFieldDAO.getExtractedFields(null, true);
            if (user != null) {
                extractedFields.addAll(extractedFieldDAO.getExtractedFields(user, true));
            }
            extractedFields.forEach(item -> extractedFieldMap.put(item.getDisplayName().toLowerCase(), item));
            extractedFields.forEach(item -> internalNameCache.put(item.getInternalName(), item.getDisplayName()));

        } catch (CassandraException ignore) {
            // A database failure surfaces as FIELD_EXTRACTION_FAIL, and the cause is not kept.
            throw new PiqlException(PiqlException.ErrorCode.FIELD_EXTRACTION_FAIL);
        }
    }

    public void extractField(Constraint constraint) throws PiqlException {
        // Constraints with no field, or with a field that is not extracted, are left untouched and
        // are not grouped.
        if (constraint.getField() == null) {
            return;
        }

        ExtractedField field = extractedFieldMap.get(constraint.getField().toLowerCase());
        if (field == null) {
            return;
        }

        logger.trace("Extracted field for constraint. Display name" + field.getDisplayName() + " internal name " + field.getInternalName());

        //replace field name with internal name
        constraint.setField(field.getInternalName());
        // After this the constraint's field is the internal name, so a second call looks that name
        // up as a display name.
        constraint.setExtractedFieldCache(getCachedExtractedField(field));

        // Grouping by internal name lets processFieldExtraction choose one owner per field.
        fieldsToBeExtracted.computeIfAbsent(field.getInternalName(), k -> new ArrayList<>()).add(constraint);
    }


    public String getFieldInternalName(String fieldName) throws PiqlException {
        // Unknown names come back unchanged; for example event stays event unless an extracted
        // field has that display name.
        ExtractedField field = extractedFieldMap.get(fieldName.toLowerCase());
        if (field == null) {
            return fieldName;
        }

        jsonFields.add(field);

        logger.trace("Extracted additional field. Display name" + field.getDisplayName() + " internal name " + field.getInternalName());

        // The definition is parsed and cached now, so getAdditionalConstraints can find it later.
        getCachedExtractedField(field);
        additionalFields.add(field.getInternalName());
        return field.getInternalName();
    }

    /**
     * Generates part of piql query that is taken from extracted field expression
     *
     * @return piql query part that represents additional constraints that must be appended to original query
     */
    public String getAdditionalConstraints() throws PiqlException {
        StringBuilder sb = new StringBuilder();
        // additionalFields is a HashSet, so the order of the appended parts is not fixed.
        for (String field : additionalFields) {
            ParsedExtractedField cache = extractedFieldCache.get(field);
            if (cache == null) {
                // This is reached only when an internal name in additionalFields has no parsed
                // definition cached.
                throw new PiqlException(PiqlException.ErrorCode.FIELD_EXTRACTION_FAIL);
            }

            // Each part starts with " & ", so the result can go straight after an existing query,
            // as in " & definition & keywords".
            sb.append(" & ").append(cache.getFullString());
            if (StringUtils.notEmpty(cache.getKeywordsString())) {
                sb.append(" & ").append(cache.getKeywordsString());
            }
            if (StringUtils.notEmpty(cache.getFiltersString())) {
                sb.append(" & ").append(cache.getFiltersString());
            }
        }
        return sb.toString();
    }


    public void processFieldExtraction() {
        for (Map.Entry<String, List<Constraint>> entry : fieldsToBeExtracted.entrySet()) {
            List<Constraint> list = entry.getValue();
            boolean usedBesidesConstraints = additionalFields.contains(entry.getKey());
            boolean definitionOwnerFound = false;

            if (list.size() == 1) {
                // A lone constraint owns the definition even when it is negated.
                list.get(0).setDefinitionOwner(true);
                definitionOwnerFound = true;
            } else {
                // With several constraints, the first non-negated one owns the definition.
                Constraint defConstraint = list.stream().filter(c -> !c.isNegated()).findFirst().orElse(null);
                if (defConstraint != null) {
                    defConstraint.setDefinitionOwner(true);
                    definitionOwnerFound = true;
                    /* No need to extract any fields at additional level in this case */
                } else if (!usedBesidesConstraints) {
                    list.get(0).setDefinitionOwner(true);
                    definitionOwnerFound = true;
                }
            }

            if (definitionOwnerFound) {
                // A field with an owner no longer needs a definition at the additional level.
                additionalFields.remove(entry.getKey());
            }
        }
    }

    ParsedExtractedField getCachedExtractedField(ExtractedField field) throws PiqlException {
        // Keyed by internal name, so each definition is parsed at most once per helper.
        ParsedExtractedField cache = extractedFieldCache.get(field.getInternalName());
        if (cache != null) {
            return cache;
        }

        //parse the extracted field and cache it by internal name
        cache = new ParsedExtractedField(field);
        extractedFieldCache.put(field.getInternalName(), cache);

        logger.trace("Parsed and cached additional constraint for field. Display name" + field.getDisplayName()
                + " internal name " + field.getInternalName()
                + " keywords " + cache.getKeywordsString()
                + " filters " + cache.getFiltersString());

        return cache;
    }

    public List<ExtractedField> getJsonFields() {
        return jsonFields;
    }

    public Long getTimestampBinWidth() {
        return timestampBinWidth;
    }

    public void setTimestampBinWidth(Long timestampBinWidth) {
        this.timestampBinWidth = timestampBinWidth;
    }

    public String resolveInternalName(String internalName) {
        String displayName = internalNameCache.get(internalName);
        // Unknown internal names are returned as given.
        return displayName == null ? internalName : displayName;
    }
}
