/*
 * Supplies ExtractedFieldProxy with a callback that turns stored extracted-field definitions into
 * proxy inspectors, and defines the inspector and proxied field type used for them. initialize
 * must be called to install the callback. Each time the proxy invokes it, the field list is
 * loaded, filtered by the proxy's content-pack and user-defined flags, and matched against the
 * inspectors already in use. Each inspector compiles its field's constraints into an extractor and
 * marks the matching spans of a message. shutdown releases the content-pack certifier used by the
 * filter.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.analytics.ExtractorTimeoutInfo;
import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.ContentPackCertifier;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.spock.event_types.FieldProvenance;
import com.vmware.loginsight.spock.tip.ExtractedFieldProxy;
import com.vmware.loginsight.spock.tip.FieldTypeProxyImpl;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class ExtractedFieldProxyInitializer 
{
    public void initialize()
    {
        ExtractedFieldProxy.setInspectorsGetter(new ExtractedFieldProxy.InspectorsGetter()
            {
                public Iterable<FieldTypeProxyImpl.ProxyInspector> get(Iterable<FieldTypeProxyImpl.ProxyInspector> currentInspectors)
                {
                    List<FieldTypeProxyImpl.ProxyInspector> newInspectors = new ArrayList<FieldTypeProxyImpl.ProxyInspector>();
                    for (ExtractedField field : getExtractedFields()) {
                        boolean cp = field.isFromContentPack();
                        // Content-pack fields pass when CONTENT_PACK is on and, if
                        // ONLY_CERTIFIED_CONTENT_PACKS is set, the certifier accepts them. Other
                        // fields pass only when USER_DEFINED is on.
                        boolean want = (ExtractedFieldProxy.CONTENT_PACK && cp && 
                            (!ExtractedFieldProxy.ONLY_CERTIFIED_CONTENT_PACKS || contentPackCertifier.isCertified(field))) ||
                            (ExtractedFieldProxy.USER_DEFINED && !cp);
                        if (!want) continue;
                        // Fields without an internal name get a random 10-character alphanumeric
                        // one, set on the field object itself.
                        if (StringUtils.empty(field.getInternalName())) 
                            field.setInternalName(RandomStringUtils.randomAlphanumeric(10));
                        newInspectors.add(getOrCreateInspector(field, currentInspectors));
                    }
                    return newInspectors;
                }

                // Reuses an existing inspector whose field is equivalent, so inspectors carry over
                // between calls. Only ExtractedFieldInspector instances are compared, and a null
                // current list always yields a new inspector.
                private ExtractedFieldInspector getOrCreateInspector
                (
                    ExtractedField field,
                    Iterable<FieldTypeProxyImpl.ProxyInspector> currentInspectors
                )
                {
                    if (currentInspectors != null) {
                        for (FieldTypeProxyImpl.ProxyInspector inspector : currentInspectors) {
                            if (inspector instanceof ExtractedFieldInspector) {
                                ExtractedFieldInspector extractedFieldInspector = (ExtractedFieldInspector) inspector; 
                                if (field.equivalent(extractedFieldInspector.getField()))
                                    return extractedFieldInspector;
                            }
                        }
                    }
                    return new ExtractedFieldInspector(field);
                }
            }
        );
    }

    /**
     * When CONTENT_PACK is off, this returns an empty list, so the callback produces no inspectors
     * whatever USER_DEFINED says.
     */
    protected Iterable<ExtractedField> getExtractedFields()
    {
        if (ExtractedFieldProxy.CONTENT_PACK) {
            ExtractedFieldDAO fieldDAO = new ExtractedFieldDAO();
            return fieldDAO.getAllContentpackFields();
        } else {
            return new ArrayList<ExtractedField>();
        }
    }

    public void shutdown() {
        contentPackCertifier.shutdown();
    }

    public static class ExtractedFieldInspector
        extends FieldTypeProxyImpl.ProxyInspector
    {
        public ExtractedFieldInspector(ExtractedField field)
        {
            this.field = field;
            // The extractor is built once per inspector, from the field's full string and a PIQL
            // clause made from its keyword terms and filters.
            this.extractor = new ExtractorTimeoutInfo(buildFieldConstraint(field));
        }

        public ExtractedField getField()
        {
            return field;
        }

        @Override
        public FieldTypeProxyImpl.ProxiedFieldType createFieldType()
        {
            return new ProxiedExtractedField(field);
        }

        /**
         * Runs the extractor over the whole message but keeps only spans lying fully inside start
         * to end. With start 10 and end 20, a field at 12 of length 5 (ending at 17) is kept,
         * while one at 18 of length 5 (ending at 23) is skipped. All kept spans go into one
         * Annotation, and nothing is noted if none qualify.
         */
        public void annotate(AnnotatedString astring, int start, int end)
        {
            List<MessageField> extractedFields = new ArrayList<MessageField>();
            List<Integer> starts = new ArrayList<Integer>(4);
            List<Integer> ends = new ArrayList<Integer>(4);
            extractor.extractFieldsWithAdditionalConstraints(astring.getMessage(), extractedFields);
            for (MessageField field : extractedFields) {
                int s = field.getStartPosition();
                int e = field.getStartPosition() + field.getLength();
                if (s < start || e > end) continue;
                starts.add(field.getStartPosition());
                ends.add(field.getStartPosition() + field.getLength());
            }
            if (starts.isEmpty()) return;
            Annotation annotation = new Annotation(getFieldType(), starts, ends);
            astring.note(annotation);
        }

        private FieldConstraint buildFieldConstraint(ExtractedField field)
        {
            String constraintClause = new PiqlQueryBuilder().
                clauseFromConstraintsAndKeywords(field.getKeywordTerms(), field.getFilters());
            return new FieldConstraint(field.getFullString(), constraintClause);
        }

        private final ExtractedField field;
        private final ExtractorTimeoutInfo extractor;
    }

    public static class ProxiedExtractedField
        extends FieldTypeProxyImpl.ProxiedFieldType
    {
        ProxiedExtractedField(ExtractedField field)
        {
            this.field = field;
        }

        @Override
        public String getName()
        {
            // Appends the namespace in parentheses when it is non-empty, e.g. name status and
            // namespace web give "status (web)".
            String name = field.getDisplayName();
            String namespace = field.getDisplayNamespace();
            if (!StringUtils.empty(namespace)) {
                name = name + " (" +  namespace + ")";
            }
            return name;
        }

        public FieldProvenance getProvenance()
        {
            return field.isFromContentPack() ? FieldProvenance.CONTENT_PACK : FieldProvenance.USER_DEFINED;
        }

        private final ExtractedField field;
    }

    /**
     * One certifier per initializer; the installed callback reads it and shutdown releases it.
     */
    private final ContentPackCertifier contentPackCertifier = new ContentPackCertifier();
}
