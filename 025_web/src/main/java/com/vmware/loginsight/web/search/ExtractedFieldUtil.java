/*
 * Builds the field-extraction part of searches. It gathers extracted-field definitions from the
 * caller, the user and global storage, and turns auto-detected fields into concrete regex
 * definitions through the daemon's event-type commands. constructSearchRequestWithExtractedFields
 * sends one FieldConstraint per distinct internal name. getRegexFieldConstraintsForQuery resolves
 * the fields a query uses, calling instantiateAutoField, which uses findAutoFieldEventType and
 * findAutoFieldInPattern to split an event type's pattern into pre-context, field regex and
 * post-context. The public static unitTest fields bypass the database in
 * removeSavedExtractedFields and the daemon in findAutoFieldEventType.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.ExtractedFieldPreset;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.spock.event_types.EventTypeSampleRequest;
import com.vmware.loginsight.spock.event_types.EventTypeSampleResponse;
import com.vmware.loginsight.spock.event_types.ExpandPatternRequest;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class ExtractedFieldUtil {
    /**
     * When true, removeSavedExtractedFields skips the database and returns unitTestSavedFields, or
     * its own input list if that is null.
     */
    public static boolean unitTest = false;
    public static List<ExtractedField> unitTestSavedFields = null;
    /**
     * When non-null, findAutoFieldEventType returns this map's entry for the auto-field id without
     * contacting the daemon, and that entry may be null.
     */
    public static Map<String, String> unitTestAutoFieldEventTypes = null; //fieldId -> eventType
    private static final Logger logger = CustomLogger.getLogger(ExtractedFieldUtil.class);
    /**
     * Read once when the class loads and set as the version on every request built here.
     */
    public static final String STRATA_VERSION = Version.getDefaultInstance().version();
    
    /**
     * Includes the fields of every content pack, so no filter list is needed.
     */
    public static MasterSearchRequest constructSearchRequestWithExtractedFields(
            String piqlQuery, int from, int to, User user, List<ExtractedField> nullableAdditionalExtractedFields) throws CassandraException {
        return constructSearchRequestWithExtractedFields(piqlQuery,from,to,user,nullableAdditionalExtractedFields,true,null);
    }
    
    /**
     * Fields are merged first-come by internal name, so a caller-supplied field shadows a user
     * field of the same name, and a user field shadows a global one. When
     * includeAllContentPackFields is false, contentPacksToIncludeFields is iterated and must be
     * non-null; only each filter's namespace is passed to the DAO, for both the user and the
     * global lookup.
     */
    public static MasterSearchRequest constructSearchRequestWithExtractedFields(
            String piqlQuery, int from, int to, User user, List<ExtractedField> nullableAdditionalExtractedFields,boolean includeAllContentPackFields, List<ContentPackFieldFilter> contentPacksToIncludeFields) throws CassandraException {
        
        MasterSearchRequest req = new MasterSearchRequest().setVersion(STRATA_VERSION);
        req.setQuery(piqlQuery);
        req.setResultsFrom(from);
        req.setResultsTo(to);
        
        ExtractedFieldDAO dao = new ExtractedFieldDAO();
        Map<String, ExtractedField> fields = new HashMap<String, ExtractedField>();
        List<FieldConstraint> fieldsToExtract = new ArrayList<FieldConstraint>();
        addToMap(nullableAdditionalExtractedFields, fields);
        List<String> contentPackFieldFilterNamespaces = new ArrayList<String>();
        if(!includeAllContentPackFields){
            for(ContentPackFieldFilter cpFieldFilter :contentPacksToIncludeFields  ){
                contentPackFieldFilterNamespaces.add(cpFieldFilter.getNamespace());
            }
        }
        // Without a user, only the global (null-user) fields are added.
        if(user != null) {
        	if(includeAllContentPackFields) {
        		addToMap(dao.getExtractedFieldsWithoutRefresh(user,true), fields);
        	}
        	else {
        		addToMap(dao.getExtractedFieldsWithoutRefresh(user,contentPackFieldFilterNamespaces),fields);
        	}
        }
        if(includeAllContentPackFields) {  		
        	addToMap(dao.getExtractedFieldsWithoutRefresh((User)null,true), fields);
        }
        else {
        	addToMap(dao.getExtractedFieldsWithoutRefresh((User)null,contentPackFieldFilterNamespaces), fields);
        }
        
        PiqlQueryBuilder piqlQueryBuilder = new PiqlQueryBuilder();
        // Iteration follows HashMap order, so fieldsToExtract is not in insertion order. Each
        // field becomes its full definition string paired with a PIQL clause built from its
        // keyword terms and filters.
        for (ExtractedField field : fields.values()) {
            String constraintClause = piqlQueryBuilder.clauseFromConstraintsAndKeywords(field.getKeywordTerms(), field.getFilters());
            FieldConstraint fieldConstraint = new FieldConstraint(field.getFullString(), constraintClause);
            fieldsToExtract.add(fieldConstraint);
        }
        req.setFieldsToExtract(fieldsToExtract);
        return req;
    }
    
    /**
     * Keeps the first field seen for each internal name and ignores later ones, so the order of
     * calls sets precedence; a null list adds nothing.
     */
    private static void addToMap(List<ExtractedField> list, Map<String, ExtractedField> map) {
        if(list != null) {
            for (ExtractedField ef : list) {
                String key = ef.getInternalName();
                if (!map.containsKey(key)) {
                    map.put(key, ef);
                }
            }
        }
    }
    
    //Find the given extracted fields that are referenced by constraints of the search query
    public static List<ExtractedField> getFieldsUsedInMessageQuery(LogSearchParamsHelper helper, List<ExtractedField> allFields) {
        // Matches by internal name only. Duplicates in allFields are all kept, and a null
        // allFields gives an empty list.
        List<ExtractedField> messageQueryFields = new ArrayList<>();
        Set<FacetingField> constraintFields = helper.collectConstraintFieldsAsFacetingFields();
        Set<String> constraintFieldNames = new HashSet<>();
        for (FacetingField f : constraintFields) {
            constraintFieldNames.add(f.getInternalName());
        }
        if (allFields != null) {
            for (ExtractedField ef : allFields) {
                if (constraintFieldNames.contains(ef.getInternalName())) {
                    messageQueryFields.add(ef);
                }
            }
        }
        return messageQueryFields;
    }
    
    /**
     * Turns each extracted field the query uses into a definition. Auto-fields are built fresh,
     * named fields come from the helper's unsaved list when present, and the rest are fetched from
     * storage in one batch. Fields that are not extracted are skipped.
     */
    public static List<ExtractedField> getRegexFieldConstraintsForQuery(LogSearchParamsHelper helper, 
            User nullableUser) {
        
        List<ExtractedField> regexFieldConstraints = new ArrayList<ExtractedField>();
        Collection<FacetingField> fieldsUsedInQuery = helper.collectAllFieldsAsFacetingFields(false);
        List<ExtractedField> unsavedExtractedFields = helper.getAllUnsavedExtractedFields();
        Set<Pair<String, String>> fieldNamesToLookup = new HashSet<Pair<String, String>>();
        
        for (FacetingField field : fieldsUsedInQuery) {
            String internalName = field.getInternalName();
            // The encoded internal name tells whether the field is extracted and whether it is an
            // auto-field.
            FieldInfo fieldInfo = FieldInfo.fromEncodedName(internalName);
            if (fieldInfo.isExtracted()) {
                if (fieldInfo.isForAutoField()) {
                    //Instantiate the auto-field
                    ExtractedField ef = new ExtractedField();
                    ef.setInternalName(internalName);
                    // If instantiation fails, the field is still added, carrying its internal name
                    // and whatever parts were set before the failure.
                    instantiateAutoFieldIgnoreException(ef);
                    regexFieldConstraints.add(ef);
                } else {
                    //Try to find the field in unsaved extracted fields first
                    ExtractedField ef = findUnsavedExtractedField(unsavedExtractedFields, field);
                    if (ef != null) {
                        regexFieldConstraints.add(ef);
                    } else {
                        //Else, look up the field from the db
                        fieldNamesToLookup.add(LogStructUtility.internalNameToDisplayName(field.getInternalName(), false));
                    }
                }
            }
        }
        
        //Do one search for all user fields
        if (!fieldNamesToLookup.isEmpty()) {
            ExtractedFieldDAO dao = new ExtractedFieldDAO();
            try {
                // Global fields are fetched first and the user's second. Both lists are appended
                // without merging, so a name stored in both places yields two entries. If the user
                // lookup throws, the global results already added are kept.
                regexFieldConstraints.addAll(dao.getExtractedFieldsWithoutRefresh(null, fieldNamesToLookup, true));
                if (nullableUser != null) {
                    regexFieldConstraints.addAll(dao.getExtractedFieldsWithoutRefresh(nullableUser, fieldNamesToLookup, true));
                }
            } catch(Exception e) {
                logger.error("Unable to load extracted fields", e);
                //The error is swallowed; the query goes on without the fields that could not be loaded
            }
        }

        return regexFieldConstraints;
    }
    
    /**
     * A linear scan that returns the first field whose internal name equals the faceting field's,
     * or null if none does.
     */
    private static ExtractedField findUnsavedExtractedField(List<ExtractedField> fields, FacetingField f) {
        for (ExtractedField field : fields) {
            if (field.getInternalName().equals(f.getInternalName())) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Returns false for any exception. True also covers the early return where no event type is
     * found but a custom regex is already present, which leaves the field unchanged.
     */
    public static boolean instantiateAutoFieldIgnoreException(ExtractedField field) {
        try {
            instantiateAutoField(field);
        } catch(Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * Turns an auto-field into a CUSTOM extracted field by fetching its event type's pattern and
     * cutting that pattern around the numbered field. Every failure, including the specific ones
     * thrown inside the try, is logged and rethrown as one generic exception, so callers only ever
     * see "Failed to instantiate smart field".
     */
    public static void instantiateAutoField(ExtractedField autoField) throws Exception {
        String eventType = null;
        try {
            //First, find the event type
            eventType = findAutoFieldEventType(autoField);
            // A field that already has a custom regex is left as it is when no event type is
            // found; only a field with neither is an error.
            if (StringUtils.empty(eventType)) { 
                if(autoField.getCustomRegex() != null) {
                    return;
                }
                logger.error("No usable eventType to instantiate auto-field");
                throw new Exception("Unable to create field (no eventType)");
            }
            
            //Then use it and the autoFieldId to get the field definition
            EventTypeSampleRequest request = new EventTypeSampleRequest();
            // Requests zero samples over the range from the epoch to now; only the response's
            // error and pattern are used.
            request.setSampleSize(0).setEventType(eventType).setEndTimeMillis(System.currentTimeMillis()).setStartTimeMillis(0L);
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "sampleEventType");
            EventTypeSampleResponse res = stub.sampleEventType(request);
            if (res.isSetError()) {
                logger.error("Error getting sample for auto-field eventType "+eventType+" : "+res.getError());
                throw new Exception("Unable to create field ("+res.getError()+")");
            }
            String messageRegEx = res.getPattern();
            if (StringUtils.empty(messageRegEx)) {
                logger.error("No RegExp found for auto-field eventType "+eventType);
                throw new Exception("Unable to create field (no definition found)");
            }

            // For example, the pattern ^\Qid=\E(.*)$ with auto-field id 1 gives (8, 12), so the
            // custom regex becomes (.*), the pre-context ^\Qid=\E and the post-context $.
            Pair<Integer, Integer> fieldLocation = findAutoFieldInPattern(messageRegEx, autoField.getAutoFieldId());
            if (fieldLocation == null) {
                throw new Exception("Field not found in event_type definition");
            }
            
            //Then turn this into a customize extractedField
            autoField.setRegexPreset(ExtractedFieldPreset.CUSTOM);
            autoField.setCustomRegex(messageRegEx.substring(fieldLocation.getFirst(), fieldLocation.getSecond()));
            autoField.setPreContext(messageRegEx.substring(0, fieldLocation.getFirst()));
            autoField.setPostContext(messageRegEx.substring(fieldLocation.getSecond()));

        } catch(Exception e) {
            logger.error("Failed to build auto extracted field definition. EventType="+eventType+" AutoFieldId="+autoField.getAutoFieldId(), e);
            throw new Exception("Failed to instantiate smart field");
        }
    }
    
    /**
     * Counts the literal (.*) groups that have ^ or \E on their left and \Q or $ on their right,
     * and returns the start and end offsets of the fieldId-th one, counting from 1. fieldId must
     * parse as a long, or NumberFormatException is thrown. An id of zero, a negative id or one
     * past the number of groups returns null.
     */
    public static Pair<Integer, Integer> findAutoFieldInPattern(String pattern, String fieldId) {
        Pair<Integer, Integer> fieldLocation = null;
        // Group 2 spans exactly the (.*) text; groups 1 and 3 only anchor it to a quoting boundary
        // or to an end of the pattern.
        String fieldFinder = "(\\^|\\\\E)(\\Q(.*)\\E)(\\\\Q|\\$)";
        Pattern fieldFindPattern = Pattern.compile(fieldFinder);
        Matcher fieldMatcher = fieldFindPattern.matcher(pattern);
        
        long fieldIndex = Long.parseLong(fieldId);
        int i = 1;
        while (fieldMatcher.find()) {
            if (i == fieldIndex) {
                fieldLocation = new Pair<Integer, Integer>(fieldMatcher.start(2), fieldMatcher.end(2));
                break;
            }
            i++;
        }
        return fieldLocation;
    }
    
    /**
     * Resolves in this order: null if there is no auto-field id, then the field's own event type,
     * then the unit-test map, and otherwise the first event type the daemon reports for preContext
     * + customRegex + postContext. A field with an empty definition first copies those three parts
     * from the same-named field of its content pack, found through the namespace encoded in its
     * internal name, so the passed field is modified.
     */
    public static String findAutoFieldEventType(ExtractedField autoField) {
        String eventType = null;

        if (StringUtils.empty(autoField.getAutoFieldId())) {
            return null;
        }
        
        if (StringUtils.notEmpty(autoField.getEventType())) {
            return autoField.getEventType();
        }

        if (unitTestAutoFieldEventTypes != null) {
            return unitTestAutoFieldEventTypes.get(autoField.getAutoFieldId());
        }

        if (autoField.isDefinitionEmpty()) {
            boolean haveContext = false;
            String autoFieldInternalName = autoField.getInternalName();
            FieldInfo fieldInfo = FieldInfo.fromEncodedName(autoFieldInternalName);
            String namespace = fieldInfo.getNamespace();
            
            if (StringUtils.notEmpty(namespace)) {
                ContentPack cp = ContentPackCache.getInstance().getContentPackByNamespace(namespace);
                if (cp != null) {
                    List<ExtractedField> cpFields = cp.getFields();
                    if (cpFields != null) {
                        for (ExtractedField cpField : cpFields) {
                            if (cpField.getInternalName().equals(autoFieldInternalName)) {
                                autoField.setPreContext(cpField.getPreContext());
                                autoField.setPostContext(cpField.getPostContext());
                                autoField.setCustomRegex(cpField.getCustomRegex());
                                haveContext = true;
                                break;
                            }
                        }
                    }
                }
            }
            
            // No namespace, no cached content pack, or no same-named field in it supplied a
            // definition.
            if (!haveContext) {
                logger.error("Auto-extracted field without an eventType or any regExp info: "+autoField.getDisplayName());
                return null;
            }
        }
        
        //If we don't have an eventType for this auto-field,
        //get a pattern for this autoField and find an event type that matches this pattern
        String regExp = autoField.getPreContext() + autoField.getCustomRegex() + autoField.getPostContext();
        // Daemon errors are logged and give null instead of propagating. Which type counts as
        // first depends on the iteration order of the returned set.
        try {
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "expandPattern");
            Set<String> expandedTypes = stub.expandPattern(new ExpandPatternRequest(regExp)).getEventTypes();
            if (!expandedTypes.isEmpty()) {
                eventType = expandedTypes.iterator().next();
            }
        } catch(Exception e) {
            logger.error("Error expanding a pattern: " + regExp, e);
        }
        return eventType;
    }
    
    //Returns the fields that are not already saved in the DB with the same name and definition
    public static List<ExtractedField> removeSavedExtractedFields(User nullableUser, List<ExtractedField> extractedFields) throws CassandraException {
        // Checks each field against global fields and, when a user is given, the user's fields
        // with the same name pair. A field is dropped only if some saved field has both the same
        // internal name and the same full definition string. This costs one or two DAO queries per
        // field.
        if (unitTest) {
            return unitTestSavedFields == null ? extractedFields : unitTestSavedFields;
        }
        List<ExtractedField> fields = new ArrayList<ExtractedField>();
        ExtractedFieldDAO dao = new ExtractedFieldDAO();
        for (ExtractedField ef : extractedFields) {
            List<Pair<String, String>> nameList = new ArrayList<Pair<String, String>>();
            nameList.add(ef.getNamePair());
            List<ExtractedField> savedFields = dao.getExtractedFieldsWithoutRefresh(null, nameList, true);
            if (nullableUser != null) {
                savedFields.addAll(dao.getExtractedFieldsWithoutRefresh(nullableUser, nameList, true));
            }
            if (savedFields.isEmpty()) {
                fields.add(ef);
            } else {
                boolean shouldAdd = true;
                for (ExtractedField savedField : savedFields) {
                    if (savedField.getInternalName().equals(ef.getInternalName())
                            && savedField.getFullString().equals(ef.getFullString())) {
                        shouldAdd = false;
                        break;
                    }
                }
                if (shouldAdd) {
                    fields.add(ef);
                }
            }
        }
        return fields;
    }
    
    /**
     * Turns every non-orphan unsaved field into an orphan with a unique internal name and rewrites
     * the query's references from the old name to the new one. Fields that are already orphans
     * keep their names and reserve them. A null or empty list does nothing.
     */
    public static void makeOrphans(LogSearchParamsHelper params, List<ExtractedField> unsavedFields) {
        if (unsavedFields == null || unsavedFields.isEmpty()) {
            return;
        }
        Collection<String> orphanNames = new HashSet<String>();
        for (ExtractedField field : unsavedFields) {
            if (field.getIsOrphan()) {
                orphanNames.add(field.getInternalName());
            }
        }
        for (ExtractedField field : unsavedFields) {
            if (!field.getIsOrphan()) {
                String oldName = field.getInternalName();
                field.makeOrphan();
                String baseDisplayName = field.getDisplayName();
                //make sure the name is unique, for the sake of querying
                int i = 2;
                while (orphanNames.contains(field.getInternalName())) {
                    field.setDisplayName(baseDisplayName + " (" + i + ")");
                    i++;
                }
                // Reserving the new name makes later fields in this list avoid it too.
                orphanNames.add(field.getInternalName());
                params.replaceFieldName(oldName, field.getInternalName());
            }
        }
    }
}
