package com.vmware.loginsight.web.search;

import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.IndexedField;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetIndexedFieldsRequest;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.AliasField;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.commons.web.FacetingFieldSet;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Supplies autocomplete field lists: indexed static fields from the log search master, extracted
 * fields from the database, and alias fields from cached content packs.
 */
public class FieldAutocompleteHelper {

    /**
     * Fallback handed to ThriftUtils.deriveClientTimeoutMillis alongside TIMEOUT_MILLIS; one
     * minute is 60,000 ms, so the int cast cannot overflow.
     */
    private static final int FALLBACK_CLIENT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);

    private static final Logger logger = CustomLogger.getLogger(FieldAutocompleteHelper.class);

    /**
     * The timeout for the indexed fields request.
     */
    private final static long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * This operation composes a full list of faceting field objects from the supplied user information.
     *
     * @param user {@link User}, the user.
     * @return {@link List}&lt;{@link FacetingField}&gt;, the full faceting field list.
     */
    public static List<FacetingField> getAllFields(User user) {
        // Both inputs come back sorted from constructFacetingFieldList, which the collate step
        // relies on; Integer.MAX_VALUE leaves the merged size uncapped.
        return mergeFacetingFieldList(getUserAndSharedFields(user), getStaticFields(null), Integer.MAX_VALUE);
    }

    /**
     * This operation retrieves all static faceting fields, without prefix filter or field limit.
     *
     * @param nullableFieldsToExclude Collection of String, a list of fields to exclude
     * @return {@link List}&lt;{@link FacetingField}&gt;, the static faceting field list.
     */
    public static List<FacetingField> getStaticFields(Collection<String> nullableFieldsToExclude) {
        // An empty prefix with Integer.MAX_VALUE as the limit asks the master for every indexed
        // field.
        return getStaticFields("", Integer.MAX_VALUE, nullableFieldsToExclude);
    }

    /**
     * This operation retrieves the faceting fields based on the supplied prefix and field limit.
     *
     * @param prefix            String, the prefix to use to filter field.
     * @param limit             int, the maximum number of fields.
     * @param nullableStaticFieldsToExclude Collection of String, a list of fields to exclude
     * @return {@link List}&lt;{@link FacetingField}&gt;, the full faceting field list.
     */
    public static List<FacetingField> getStaticFields(String prefix, int limit, Collection<String> nullableStaticFieldsToExclude) {
        prefix = StringUtils.safeString(prefix);
        try {
            // The same 5,000 ms value is the server-side request timeout and the base from which
            // the client stub timeout is derived.
            MasterGetIndexedFieldsRequest request = new MasterGetIndexedFieldsRequest().setLimit(limit).setPrefix(prefix).setTimeoutMillis(TIMEOUT_MILLIS);
            LogSearchMaster.Iface client = ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getIndexedFields", ThriftUtils.deriveClientTimeoutMillis(TIMEOUT_MILLIS, FALLBACK_CLIENT_TIMEOUT_MILLIS));
            GetIndexedFieldsResponse response = client.getIndexedFields(request);
            // Null means nothing is excluded; otherwise the response is trimmed in place before
            // conversion.
            if (nullableStaticFieldsToExclude != null) {
                trimInternalStaticFields(response, nullableStaticFieldsToExclude);
            }
            return constructFacetingFieldList(response);
        } catch (Exception e) {
            logger.error("Error generating field list:", e);
            return new ArrayList<>();
        }
    }

    /**
     * This operation retrieves the user's own extracted fields together with all shared extracted fields.
     *
     * @param user {@link User}, the user.
     * @return {@link List}&lt;{@link FacetingField}&gt;, the user and shared faceting field list.
     */
    public static List<FacetingField> getUserAndSharedFields(User user) {
        try {
            ExtractedFieldDAO dao = new ExtractedFieldDAO();
            // The user's own fields come first, then the shared ones; addAll needs the DAO to
            // return a modifiable list.
            List<ExtractedField> extractedFields = dao.getExtractedFields(user, false);
            extractedFields.addAll(dao.getExtractedFields(null, true));
            return constructFacetingFieldList(extractedFields);
        } catch (Exception e) {
            logger.error("Error generating field list:", e);
            return new ArrayList<>();
        }
    }

    /**
     * This operation iterates over all field names in the supplied response to construct a sorted list of facet objects,
     * including implied field types.
     *
     * @param response {@link GetIndexedFieldsResponse}, the response from the server.
     * @return {@link List}&lt;{@link FacetingField}&gt;, the sorted list.
     */
    protected static List<FacetingField> constructFacetingFieldList(GetIndexedFieldsResponse response) {
        // Field type precedence: event type, then message text, then the numeric flag; everything
        // else is STRING.
        FacetingFieldSet fields = new FacetingFieldSet();
        // A response with a null field list produces an empty result.
        if (response.getFields() != null) {
            for (IndexedField f : response.getFields()) {
                ConstraintFieldType type = ConstraintFieldType.STRING;
                if(LogStructUtility.isEventTypeField(f.getName())) {
                    type = ConstraintFieldType.EVENT_TYPE;
                } else if (LogStructUtility.isMessageTextField(f.getName())) {
                    type = ConstraintFieldType.MESSAGE_TEXT;
                } else if (f.isNumeric()) {
                    type = ConstraintFieldType.NUMBER;
                }
                fields.add(new FacetingField(f.getName(), type));
            }
        }
        List<FacetingField> sortedFields = new ArrayList<>(fields);
        // Sorted by FacetingField's natural order, the same order mergeFacetingFieldList compares
        // with.
        Collections.sort(sortedFields);
        return sortedFields;
    }

    /**
     * This operation converts the supplied extracted fields into a sorted list of facet objects.
     *
     * @param extractedFields {@link List}&lt;{@link ExtractedField}&gt;, the extracted fields.
     * @return {@link List}&lt;{@link FacetingField}&gt;, the sorted list.
     */
    protected static List<FacetingField> constructFacetingFieldList(List<ExtractedField> extractedFields) {
        FacetingFieldSet fields = new FacetingFieldSet();
        for (ExtractedField f : extractedFields) {
            fields.add(FacetingField.fromExtractedField(f));
        }
        List<FacetingField> sortedFields = new ArrayList<>(fields);
        Collections.sort(sortedFields);
        return sortedFields;
    }

    /**
     * This operation collates the two supplied field lists, up to the supplied limit.
     *
     * @param list1 {@link List}&lt;{@link FacetingField}&gt;, the first list.
     * @param list2 {@link List}&lt;{@link FacetingField}&gt;, the second list.
     * @param limit int, the maximum number of items to merge.
     * @return {@link List}&lt;{@link FacetingField}&gt;, the merged list.
     */
    protected static List<FacetingField> mergeFacetingFieldList(List<FacetingField> list1, List<FacetingField> list2, int limit) {
        // Delegating to compareTo keeps the collate order identical to the sort used when the
        // lists were built.
        return CollectionUtils.collate(list1, list2, new Comparator<FacetingField>() {
            @Override
            public int compare(FacetingField o1, FacetingField o2) {
                return o1.compareTo(o2);
            }
        }, limit);
    }

    /**
     * Removes excluded fields from the response itself, matching on exact field name.
     */
    protected static void trimInternalStaticFields(
            GetIndexedFieldsResponse response, Collection<String> staticFieldsToExclude) {
        Iterator<IndexedField> iter = response.getFieldsIterator();
        while (iter.hasNext()) {
            IndexedField field = iter.next();
            if (staticFieldsToExclude.contains(field.getName())) {
                iter.remove();
            }
        }
    }

    /**
     * Alias fields from every cached content pack, in content-pack order, with no sorting.
     */
    public static List<FacetingField> getAllAliasFields() {
        List<FacetingField> fields = new ArrayList<>();
        List<ContentPack> contentPacks = ContentPackCache.getInstance().getContentPacks();
        for (ContentPack contentPack : contentPacks) {
            fields.addAll(getAliasFields(contentPack));
        }
        return fields;
    }

    private static List<FacetingField> getAliasFields(ContentPack contentPack) {
        List<FacetingField> fields = new ArrayList<>();
        List<AliasField> aliasFields = contentPack.getAliasFields();
        for (AliasField aliasField : aliasFields) {
            fields.add(FacetingField.fromAliasField(aliasField));
        }
        return fields;
    }

}
