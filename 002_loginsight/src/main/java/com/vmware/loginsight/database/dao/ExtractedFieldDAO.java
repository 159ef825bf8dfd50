/*
 * Stores user-defined extracted fields in Cassandra across four tables that are kept in step by
 * lists of statements handed to execute together. fields_by_user is queried by owner id and field
 * name, fields_by_id by saved id, fields_by_name holds the set of owner ids using each name, and
 * auto_fields holds smart fields by event type, owner and auto field id. Reads turn rows of the
 * ten ALL columns into ExtractedField objects through instantiateExtractedField. List loads for a
 * null user may append fields taken from the ContentPackCache. Saves, renames and owner changes
 * first pass checkName, which reads the owner sets in fields_by_name to reject clashing names.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Queries are built with the inherited select, insert, update and delete helpers, and owner ids
 * are always resolved through the inherited getOwnerUuid.
 */
public class ExtractedFieldDAO extends UserContentDAO<ExtractedFieldDO> {

    private static final Column OWNER_ID     = new Column("owner_id");
    private static final Column FIELD_ID     = new Column("field_id");
    private static final Column FIELD_NAME   = new Column("field_name");
    private static final Column REGEX        = new Column("regex");
    private static final Column PRE_CONTEXT  = new Column("pre_context");
    private static final Column POST_CONTEXT = new Column("post_context");
    private static final Column INFO         = new Column("info");
    private static final Column CONSTRAINTS  = new Column("constraints");
    private static final Column EVENT_TYPE   = new Column("event_type");
    private static final Column AUTO_ID      = new Column("auto_field_id");
    /**
     * instantiateExtractedField reads rows by position 0 to 9, so this order must match those
     * indices; saveExtractedField also lists its values in this same order.
     */
    private static final Column[] ALL = {
        OWNER_ID, FIELD_ID, FIELD_NAME, REGEX, PRE_CONTEXT, POST_CONTEXT, INFO, CONSTRAINTS, EVENT_TYPE, AUTO_ID
    };
    
    /**
     * Set-valued column of fields_by_name holding the ids of the owners that use a name; writes
     * only ever add or remove a single id, and checkName reads the whole set to detect clashes.
     */
    private static final Column OWNERS = new Column("owners");
    
    private static final Table FIELD_BY_USER_TBL = new Table("fields_by_user", ALL);
    private static final Table FIELD_BY_ID_TBL   = new Table("fields_by_id", ALL);
    /**
     * This is the only table without the full column list: it maps a field name to its owners.
     */
    private static final Table FIELD_BY_NAME_TBL = new Table("fields_by_name", FIELD_NAME, OWNERS);
    private static final Table AUTO_FIELD_TBL    = new Table("auto_fields", ALL);
    
    //
    //  Query a field by fieldId
    public ExtractedField getExtractedField(UUID id) 
            throws CassandraException 
    {
        // When no row matches, instantiateExtractedField turns the null row into a null result.
        Row row = select(ALL).from(FIELD_BY_ID_TBL)
                             .where(FIELD_ID.eq(id))
                             .one();
        return instantiateExtractedField(row);
    }
    
    
    //  Get a field by user. return null if not found
    public ExtractedField getExtractedField(User nullableUser, String fieldName) 
            throws CassandraException 
    {
        List<Pair<String, String>> nameList = new ArrayList<Pair<String, String>>();
        // The pair carries a null namespace, and only loadUserDefinedFields is called, so content
        // pack fields are never returned by this lookup.
        nameList.add(new Pair<String, String>(null, fieldName));
        List<ExtractedField> fieldList = loadUserDefinedFields(nullableUser, nameList);
        // An empty result gives null rather than an exception.
        return (fieldList.isEmpty() ? null : fieldList.get(0));
    }
    
    
    //  Load all fields by user. will load the shared user fields if paramter
    //  nullableUser is null. All fields will be loaded if both nullableUser and
    //  nullableFieldNamePairs are null
    public List<ExtractedField> getExtractedFields(User nullableUser, boolean includeContentPacks) 
            throws CassandraException 
    {
        // Null pairs mean no name filtering: every stored field of the resolved owner is returned,
        // plus every content pack field when the user is null and includeContentPacks is true.
        return getExtractedFields(nullableUser, null, includeContentPacks);
    }


    public List<ExtractedField> getExtractedFieldsWithoutRefresh(User nullableUser, boolean includeContentPacks)
        throws CassandraException
    {
        // Behaves like getExtractedFields, but the content pack cache is reused rather than
        // reloaded unless it reports a modified time of -1.
        return getExtractedFieldsWithoutRefresh(nullableUser, null, includeContentPacks);
    }


    public List<ExtractedField> getExtractedFieldsWithoutRefresh(User nullableUser, List<String> contentPacksToIncludeFields)
        throws CassandraException
    {
        // Content pack fields come only from the named packs here, and only when the user is null
        // and the list is non-empty.
        return getExtractedFieldsWithoutRefresh(nullableUser, null, contentPacksToIncludeFields);
    }
    
    //  Load fields by user. will load the shared user fields if paramter
    //  nullableUser is null. All fields will be loaded if both nullableUser and
    //  nullableFieldNamePairs are null
    public List<ExtractedField> getExtractedFields(User nullableUser,
                                                   Collection<Pair<String, String>> nullableFieldNamePairs, 
                                                   boolean includeContentPacks) 
            throws CassandraException 
    {
        // refreshCache true makes ContentPackManager reload the cache whenever content pack fields
        // are about to be added.
        return loadAllExtractedFields(nullableUser, nullableFieldNamePairs, includeContentPacks, null, true);
    }

    public List<ExtractedField> getExtractedFieldsWithoutRefresh(User nullableUser, Collection<Pair<String, String>> nullableFieldNamePairs,
                                                                 boolean includeContentPacks)
        throws CassandraException
    {
        return loadAllExtractedFields(nullableUser, nullableFieldNamePairs, includeContentPacks, null, false);
    }

    public List<ExtractedField> getExtractedFieldsWithoutRefresh(User nullableUser, Collection<Pair<String, String>> nullableFieldNamePairs,
                                                                 List<String> contentPacksToIncludeFields)
        throws CassandraException
    {
        // includeContentPacks is fixed to false so that the explicit pack list alone decides which
        // pack fields join the result.
        return loadAllExtractedFields(nullableUser, nullableFieldNamePairs, false, contentPacksToIncludeFields, false);
    }
    
    
    // Get smart fields by event type
    public List<ExtractedField> getSmartFields(String eventType) 
            throws CassandraException
    {
        List<ExtractedField> autoFields = new ArrayList<ExtractedField>();
        // Only rows owned by the shared user are read, so smart fields saved under a specific user
        // are not returned.
        ResultSet resultSet = select(ALL)
                .from(AUTO_FIELD_TBL)
                .where(EVENT_TYPE.eq(eventType))
                .and(OWNER_ID.eq(SHARED_USER_UUID))
                .exec();
        for (Row row : resultSet) {
            autoFields.add(instantiateExtractedField(row));
        }
        return autoFields;
    }
    
    
    //  Get a certain smart field by event type and an auto field id
    public ExtractedField getSmartField(String autoField, String eventType) 
            throws CassandraException
    {
        // Returns null when no row matches the event type, the shared owner and the auto field id
        // together.
        Row row = select(ALL).from(AUTO_FIELD_TBL)
                             .where(EVENT_TYPE.eq(eventType))
                             .and(OWNER_ID.eq(SHARED_USER_UUID))
                             .and(AUTO_ID.eq(autoField))
                             .one();
        return instantiateExtractedField(row);
    }

    
    public List<ExtractedField> getAllContentpackFields()
    {
        // Null pairs disable filtering and refresh false reuses the cache, so this returns every
        // field of every pack known to the cache.
        return loadGlobalContentPackFields(null, false);
    }


    //  Delete a certain field
    public void deleteExtractedField(ExtractedField item) 
            throws CassandraException 
    {
        // The item must carry the owner, display name and saved id it was stored with, because
        // each table's row is located by those values; a changed name would leave the old
        // fields_by_user row in place.
        UUID ownerId = getOwnerUuid(item.getOwner());
        List<Statement> batch = new ArrayList<Statement>();
        batch.add(delete.from(FIELD_BY_USER_TBL)
                        .where(OWNER_ID.eq(ownerId))
                        .and(FIELD_NAME.eq(item.getDisplayName()))
                        .bind());
        batch.add(delete.from(FIELD_BY_ID_TBL)
                        .where(FIELD_ID.eq(item.getSavedId()))
                        .bind());
        // Removing only this owner from the name's set leaves other owners of the same name
        // untouched.
        batch.add(update(FIELD_BY_NAME_TBL)
                        .set(OWNERS.remove(ownerId))
                        .where(FIELD_NAME.eq(item.getDisplayName()))
                        .bind());
        // The auto_fields row is deleted only for auto fields, matching the condition under which
        // saveExtractedField writes it.
        if (item.getIsAutoField()) {
            batch.add(delete.from(AUTO_FIELD_TBL)
                            .where(EVENT_TYPE.eq(item.getEventType()))
                            .and(OWNER_ID.eq(ownerId))
                            .and(AUTO_ID.eq(item.getAutoFieldId()))
                            .bind());
        }
        execute(batch);
    }
    
    
    //  Delete all the fields by user
    public void deleteExtractedFields(User user) 
            throws CassandraException 
    {
        // Loads without content packs so that only stored fields are deleted; each field is
        // deleted in its own batch, so if one throws, the earlier ones stay deleted. With a null
        // user this removes the shared user's fields.
        List<ExtractedField> fieldList = getExtractedFields(user, false);
        for (ExtractedField field : fieldList) {
            deleteExtractedField(field);
        }
    }
    
    
    //  Save an arbitrary field to the database under a new id.
    //  If no owner is specified, the field is saved under the shared user.
    public UUID saveExtractedField(ExtractedField item) 
            throws CassandraException 
    {
        // The name check runs before an id is generated or any statement is built, so a clash
        // throws CassandraException and nothing is written.
        checkName(item, null);
        UUID newId = UUID.randomUUID();
        UUID ownerId = getOwnerUuid(item.getOwner());
        // The caller's item is changed to carry the new id, which the inserts below then read back
        // through getSavedId.
        item.setSavedId(newId);
        List<Statement> batch = new ArrayList<Statement>();
        batch.add(insert.into(FIELD_BY_USER_TBL, ALL)
                        .values(ownerId,
                                item.getSavedId(),
                                item.getDisplayName(),
                                item.getRegexValue(),
                                item.getPreContext(),
                                item.getPostContext(),
                                item.getInfo(),
                                item.getConstraints(),
                                item.getEventType(),
                                item.getAutoFieldId())
                        .bind());
        batch.add(insert.into(FIELD_BY_ID_TBL, ALL)
                        .values(ownerId,
                                item.getSavedId(),
                                item.getDisplayName(),
                                item.getRegexValue(),
                                item.getPreContext(),
                                item.getPostContext(),
                                item.getInfo(),
                                item.getConstraints(),
                                item.getEventType(),
                                item.getAutoFieldId())
                        .bind());
        // Adding to the owners set records this owner under the name, which later checkName calls
        // will see.
        batch.add(update(FIELD_BY_NAME_TBL)
                        .set(OWNERS.add(ownerId))
                        .where(FIELD_NAME.eq(item.getDisplayName()))
                        .bind());
        if (item.getIsAutoField()) {
            batch.add(insert.into(AUTO_FIELD_TBL, ALL)
                            .values(ownerId,
                                    item.getSavedId(),
                                    item.getDisplayName(),
                                    item.getRegexValue(),
                                    item.getPreContext(),
                                    item.getPostContext(),
                                    item.getInfo(),
                                    item.getConstraints(),
                                    item.getEventType(),
                                    item.getAutoFieldId())
                            .bind());
        }
        execute(batch);
        return newId;
    }
    
    
    //  Update a field
    public void updateExtractedField(ExtractedField field) 
            throws CassandraException 
    {   
    	// The stored copy supplies every value the caller left null; the overload below merges the
    	// two.
    	ExtractedField oldField = getExtractedField(field.getSavedId());
    	updateExtractedField(field, oldField);
    }

    //  Update a field
    public void updateExtractedField(ExtractedField newField, ExtractedField oldField) 
        throws CassandraException
    {
        // The owner is not merged: the new field's owner goes to getOwnerUuid exactly as given,
        // rather than falling back to the old owner when it is null.
        UUID newOwnerId = getOwnerUuid(newField.getOwner());
        UUID oldOwnerId = getOwnerUuid(oldField.getOwner());
        String oldFieldName = oldField.getDisplayName();
        // Each value takes the new field's entry when it is non-null and the old one otherwise;
        // for example, a newField with only a regex set keeps the old name, id, contexts, info and
        // constraints and changes only the regex.
        String newFieldName = newField.getDisplayName() != null ? newField.getDisplayName() : oldField.getDisplayName();
        UUID fieldId = newField.getSavedId() != null ? newField.getSavedId() : oldField.getSavedId();
        String regex = newField.getRegexValue() != null ? newField.getRegexValue() : oldField.getRegexValue();
        String preContext = newField.getPreContext() != null ? newField.getPreContext() : oldField.getPreContext();
        String postContext = newField.getPostContext() != null ? newField.getPostContext() : oldField.getPostContext();
        String info = newField.getInfo() != null ? newField.getInfo() : oldField.getInfo();
        String constraint = newField.getConstraints() != null ? newField.getConstraints() : oldField.getConstraints();

        // A rename or an owner change moves the field's key in fields_by_user and fields_by_name,
        // so only then is the name checked and are the old entries cleaned up.
        boolean updateName = !newFieldName.equals(oldFieldName);
        boolean updateOwner = !newOwnerId.equals(oldOwnerId);

        if (updateName || updateOwner) {
            // A throwaway field carrying just the target owner and name is checked; passing
            // oldField lets checkName ignore the field's own entry when the name stays the same.
            ExtractedField nameCheckField = new ExtractedField();
            nameCheckField.setOwner(newField.getOwner());
            nameCheckField.setDisplayName(newFieldName);
            checkName(nameCheckField, oldField);
        }

        List<Statement> batch = new ArrayList<Statement>();

        // A CQL update upserts, so this writes the row under the new owner and name even when that
        // key did not exist yet; event type and auto field id are copied from oldField.
        batch.add(update (FIELD_BY_USER_TBL)
                    .set(FIELD_ID.eq(fieldId))
                    .set(REGEX.eq(regex))
                    .set(PRE_CONTEXT.eq(preContext))
                    .set(POST_CONTEXT.eq(postContext))
                    .set(INFO.eq(info))
                    .set(CONSTRAINTS.eq(constraint))
                    .set(EVENT_TYPE.eq(oldField.getEventType()))
                    .set(AUTO_ID.eq(oldField.getAutoFieldId()))
                    .where(OWNER_ID.eq(newOwnerId))
                    .and(FIELD_NAME.eq(newFieldName))
                    .bind());
        // fields_by_id is located by the unchanged id, so its row is rewritten in place, including
        // its owner and name columns.
        batch.add(update(FIELD_BY_ID_TBL)
                    .set(FIELD_NAME.eq(newFieldName))
                    .set(REGEX.eq(regex))
                    .set(PRE_CONTEXT.eq(preContext))
                    .set(POST_CONTEXT.eq(postContext))
                    .set(INFO.eq(info))
                    .set(CONSTRAINTS.eq(constraint))
                    .set(OWNER_ID.eq(newOwnerId))
                    .where(FIELD_ID.eq(fieldId))
                    .bind());
        if (newField.getIsAutoField()) {
            // Only the name column of the auto_fields row is changed.
            batch.add(update(AUTO_FIELD_TBL)
                        .set(FIELD_NAME.eq(newFieldName))
                        .where(EVENT_TYPE.eq(newField.getEventType()))
                        .and(OWNER_ID.eq(SHARED_USER_UUID))
                        .and(AUTO_ID.eq(newField.getAutoFieldId()))
                        .bind());
        }
        if (updateName || updateOwner) {
            // When neither name nor owner changed, the old and new keys are the same, so the guard
            // keeps this from deleting the row just updated. For example, renaming host to
            // hostname for user A writes (A, hostname), deletes (A, host), removes A from host's
            // owners and adds A to hostname's.
            batch.add(delete.from(FIELD_BY_USER_TBL)
                            .where(OWNER_ID.eq(oldOwnerId))
                            .and(FIELD_NAME.eq(oldFieldName))
                            .bind());
            batch.add(update(FIELD_BY_NAME_TBL)
                            .set(OWNERS.remove(oldOwnerId))
                            .where(FIELD_NAME.eq(oldFieldName))
                            .bind());
            batch.add(update(FIELD_BY_NAME_TBL)
                            .set(OWNERS.add(newOwnerId))
                            .where(FIELD_NAME.eq(newFieldName))
                            .bind());
                            
        }

        execute(batch);
    }
    
    
    //  Check if there are any named fields defined under certain event type
    public boolean hasNamedFields(String eventType) 
            throws CassandraException
    {
        // A single row from the shared user's auto fields for the event type is enough, and only
        // the id column is fetched.
        Row row = select(FIELD_ID).from(AUTO_FIELD_TBL)
                                  .where(EVENT_TYPE.eq(eventType))
                                  .and(OWNER_ID.eq(SHARED_USER_UUID))
                                  .one();
        return (row != null);
    }
    
    
    //  This function is used to get the owners of the fields with this name
    public Set<UUID> getOwnersByFieldName(String fieldName) 
            throws CassandraException
    {
        Row row = select(OWNERS).from(FIELD_BY_NAME_TBL)
                 .where(FIELD_NAME.eq(fieldName))
                 .one();
        // An unknown name yields an empty set rather than null, so callers can copy or iterate the
        // result directly.
        return (row == null ? new TinySet() : row.getSet(0, UUID.class));
    }


    // Load both user defined fields and built-in content-pack fields.
    // will load the shared user fields if parameter nullableUser is null.
    // Content pack fields are only added when nullableUser is null, either all of them
    // if includeContentPacks is true, or those of contentPacksToIncludeFields otherwise.
    // All fields will be loaded if both nullableUser and nullableFieldNamePairs are null.
    private List<ExtractedField> loadAllExtractedFields(User nullableUser,
                                                        Collection<Pair<String, String>> nullableFieldNamePairs,
                                                        boolean includeContentPacks,
                                                        List<String> contentPacksToIncludeFields,
                                                        boolean refreshCache)
        throws CassandraException
    {
        List<ExtractedField> fieldList = loadUserDefinedFields(nullableUser, nullableFieldNamePairs);
        if (nullableUser == null) {
            // includeContentPacks takes precedence: the explicit pack list is used only when it is
            // false, and a null or empty list adds no pack fields.
            if (includeContentPacks) {
                fieldList.addAll(loadGlobalContentPackFields(nullableFieldNamePairs, refreshCache));
            } else if (contentPacksToIncludeFields != null && !contentPacksToIncludeFields.isEmpty()) {
                fieldList.addAll(loadGlobalContentPackFields(nullableFieldNamePairs, refreshCache,
                        contentPacksToIncludeFields));
            }
        }
        return fieldList;
    }
    
    
    //  Load all the user defined kind of fields by this user
    private List<ExtractedField> loadUserDefinedFields(User nullableUser, 
                                                       Collection<Pair<String, String>> nullableFieldNamePairs) 
            throws CassandraException
    {
        List<ExtractedField> fieldList = new ArrayList<ExtractedField>();
        Collection<String> nullableFieldNames = getUserDefinedFieldNames(nullableFieldNamePairs);
        // Null names mean load everything for the owner; an empty set means no pair named a
        // user-defined field, so the query is skipped and an empty list returned. Example: pairs
        // ("", host) and (cp, user) give names {host}, which are queried with IN.
        if (nullableFieldNames == null || !nullableFieldNames.isEmpty()) {
            ResultSet resultSet;
            if (nullableFieldNames != null) {
                // Both branches filter on the resolved owner id, so fields of other owners are
                // never returned.
                resultSet = select(ALL).from(FIELD_BY_USER_TBL)
                                .where(OWNER_ID.eq(getOwnerUuid(nullableUser)))
                                .and(FIELD_NAME.in(nullableFieldNames))
                                .exec();
            } else {
                resultSet = select(ALL)
                        .from(FIELD_BY_USER_TBL)
                        .where(OWNER_ID.eq(getOwnerUuid(nullableUser)))
                        .exec();
            }
            for (Row row : resultSet) {
                fieldList.add(instantiateExtractedField(row));
            }
        }
        return fieldList;
    }
    
    public List<ExtractedField> loadGlobalContentPackFields(Collection<Pair<String, String>> nullableFieldNamePairs, boolean refresh) {
        // A null pack list makes the private overload read every pack's fields from the cache.
        return loadGlobalContentPackFields(nullableFieldNamePairs, refresh, null);
    }

    // Load the Content Pack's fields
    private List<ExtractedField> loadGlobalContentPackFields(Collection<Pair<String, String>> nullableFieldNamePairs, boolean refresh, List<String> contentPacksToIncludeFields)
    {
        ContentPackCache cpCache;
        // A forced refresh always reloads; otherwise the singleton is reused and is only reloaded
        // when its getTableModifiedTime reports -1.
        if (refresh) {
            cpCache = ContentPackManager.getAndRefreshCache();
        } else {
            cpCache = ContentPackCache.getInstance();
            if (cpCache.getTableModifiedTime() == -1) {
                cpCache = ContentPackManager.getAndRefreshCache();
            }
        }
        List<ExtractedField> fields = new ArrayList<ExtractedField>();
        List<Pair<String, List<ExtractedField>>> cpFields = null;
        if (contentPacksToIncludeFields == null) {
            cpFields = cpCache.getExtractedFields();
        } else {
            cpFields = cpCache.getExtractedFields(contentPacksToIncludeFields);
        }
        // Only the second element of each pair, the pack's field list, is read here.
        for (Pair<String, List<ExtractedField>> pair : cpFields) {
            for (ExtractedField ef : pair.getSecond()) {
                // If the Collection of name pairs is null, don't do any filtering (comparision)
                // and load all of the fields.
                if (nullableFieldNamePairs == null) {
                    fields.add(ef);
                    continue;
                }
                // Pairs with a null namespace are skipped here. A field is kept when its namespace
                // and display name both match some pair, and the break stops it being added twice
                // when several pairs match. Example: pair (cp1, host) keeps a cp1 field named host
                // but not a cp2 one.
                for (Pair<String, String> namePair : nullableFieldNamePairs) {
                    if (namePair.getFirst() != null) {
                        if (namePair.getFirst().equals(ef.getNamespace()) && namePair.getSecond().equals(ef.getDisplayName()))  {
                            fields.add(ef);
                            break;
                        }
                    }
                }
            }
        }
        return fields;
    }

    
    //  Check if there are field duplications according to the naming rules.
    private void checkName(ExtractedField newField, ExtractedField oldField) 
            throws CassandraException 
    {
        String newName = newField.getDisplayName();
        Set<UUID> owners = new HashSet<UUID>();
        // The owners are copied into a HashSet so the old owner can be removed without changing
        // the set that getOwnersByFieldName returned.
        owners.addAll(getOwnersByFieldName(newName));
        if (oldField != null) {
            String oldName = oldField.getDisplayName();
            UUID oldOwnerId = getOwnerUuid(oldField.getOwner());
            // When the name is unchanged, the old owner's entry is the field itself and must not
            // count as a clash; on an owner change this lets the field keep its name.
            if (oldName.equals(newName)) {
                owners.remove(oldOwnerId);
            }
        }
        User fieldOwner = newField.getOwner();
        // Any shared owner of the name blocks every save, a shared field is also blocked by any
        // user owner, and a user field is blocked only by its own owner, so different users may
        // reuse a name. Example: with host owned by users A and B, saving it for C passes, for A
        // throws fieldExists, and as a shared field throws globalFieldNameUsed.
        if (!owners.isEmpty()) {
            if (fieldOwner == null) {
                if (owners.contains(SHARED_USER_UUID)) {
                    throw new CassandraException(I18nUtil.getMessage(
                                                         "com.vmware.loginsight.database.dao.ExtractedFieldDAO.globalFieldExists",
                                                         new Object[]{newName}));
                } else {
                    throw new CassandraException(I18nUtil.getMessage(
                                                         "com.vmware.loginsight.database.dao.ExtractedFieldDAO.globalFieldNameUsed",
                                                         new Object[]{newName}));
                }
            } else {
                if (owners.contains(SHARED_USER_UUID)) {
                    throw new CassandraException(I18nUtil.getMessage(
                                                         "com.vmware.loginsight.database.dao.ExtractedFieldDAO.globalFieldExists",
                                                         new Object[]{newName}));
                } else if (owners.contains(getOwnerUuid(fieldOwner))) {
                    throw new CassandraException(I18nUtil.getMessage(
                                                         "com.vmware.loginsight.database.dao.ExtractedFieldDAO.fieldExists",
                                                         new Object[]{newName}));
                }
            }
        }
    }
    

    //  Get user defined field objects according to the all other fields read
    //  out from database.
    private ExtractedField instantiateExtractedField(Row row) 
            throws CassandraException 
    {
        if (row != null) {
            // A new RBACUserDAO is created for each row and the owner is looked up by the id in
            // column 0, so loading n fields makes n user lookups.
            RBACUserDAO userDAO = new RBACUserDAO();
            ExtractedField newField = new ExtractedField();
            newField.setOwner(User.fromRBACUser(userDAO.getUser(row.getUUID(0))));
            // The remaining columns are read by position, in ALL order.
            newField.setSavedId(row.getUUID(1));
            newField.setDisplayName(row.getString(2));
            newField.setRegexValue(row.getString(3));
            newField.setPreContext(row.getString(4));
            newField.setPostContext(row.getString(5));
            newField.setInfo(row.getString(6));
            newField.setConstraints(row.getString(7));
            newField.setEventType(row.getString(8));
            newField.setAutoFieldId(row.getString(9));
            return newField;
        } else {
            return null;
        }
    }
    
    
    /**
     * Returns null when no pairs were given, which callers treat as no filter; otherwise returns
     * the distinct names of the pairs whose first element StringUtils.empty reports as empty.
     */
    private Collection<String> getUserDefinedFieldNames(Collection<Pair<String, String>> nullableNamePairs) {
        if (nullableNamePairs == null) {
            return null;
        }
        Collection<String> strings = new HashSet<String>();
        for (Pair<String, String> pair : nullableNamePairs) {
            if (StringUtils.empty(pair.getFirst())) {
                strings.add(pair.getSecond());
            }
        }
        return strings;
    }
}
