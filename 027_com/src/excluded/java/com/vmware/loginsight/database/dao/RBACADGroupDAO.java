/*
 * Reads and writes directory groups of any DirectoryType in Cassandra. Each group is a row of
 * directory_group keyed by a text id built from type, domain and name. directory_group_index lists
 * every such id, so all groups can be found by reading the index and fetching each row in
 * parallel. Lookups turn rows into RBACADGroupDO objects, and convertGroups creates rows for
 * groups not yet stored. The remaining methods are migrations: copying between the older ad_group
 * table and directory_group, lowercasing AD ids, and copying each directory group's groups set
 * into the group table.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.cql.ResultSets;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RBACADGroupDAO extends RBACDAO
{
    private static final int BUCKET_COUNT = 20;

    public static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);
    public static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataTypes.UUID);
    public static final CassandraDSL.Column TYPE = new CassandraDSL.Column("type", DataTypes.INT);
    public static final CassandraDSL.Column DOMAIN = new CassandraDSL.Column("domain", DataTypes.TEXT);
    public static final CassandraDSL.Column NAME = new CassandraDSL.Column("name", DataTypes.TEXT);
    private static final CassandraDSL.Column GROUPS = new CassandraDSL.Column("groups", DataTypes.setOf(DataTypes.UUID));
    public static final CassandraDSL.Column CAPABILITIES = new CassandraDSL.Column("capabilities", DataTypes.setOf(DataTypes.TEXT));
    public static final CassandraDSL.Column DATA_SETS = new CassandraDSL.Column("data_sets", DataTypes.setOf(DataTypes.UUID));
    private static final CassandraDSL.Column DIRECTORY_GROUPS = new CassandraDSL.Column("directory_groups");
    /**
     * Column order here fixes the row indexes used in migrateADGroups: in AD_ALL domain is 1 and
     * data_sets 5, in DIRECTORY_ALL type is 1, domain 2 and data_sets 6.
     */
    private static final CassandraDSL.Column[] AD_ALL = new CassandraDSL.Column[] { ID, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS };
    private static final CassandraDSL.Column[] DIRECTORY_ALL = new CassandraDSL.Column[] { ID, TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS };

    /**
     * Rows are keyed by a UUID; updateDirectoryGroupsInGroups adds directory group ids to their
     * directory_groups column.
     */
    public static final CassandraDSL.Table GROUP_TABLE = new CassandraDSL.Table("group", ID, DIRECTORY_GROUPS);
    public static final CassandraDSL.Table DIRECTORY_GROUP_TABLE = new CassandraDSL.Table("directory_group", DIRECTORY_ALL);
    private static final CassandraDSL.Table AD_GROUP_TABLE = new CassandraDSL.Table("ad_group", AD_ALL);
    public static final CassandraDSL.Column AD_GROUP_INDEX_ID = new CassandraDSL.Column("ad_group_id",DataTypes.TEXT);
    private static final CassandraDSL.Table AD_GROUP_INDEX_TABLE = new CassandraDSL.Table("ad_group_index", BUCKET, BUCKET_COUNT, AD_GROUP_INDEX_ID);

    public static final CassandraDSL.Column DIRECTORY_GROUP_INDEX_ID = new CassandraDSL.Column("directory_group_id",DataTypes.TEXT);
    /**
     * Every directory_group id must also be written here, or getLocalGroups, migrateADGroups and
     * updateDirectoryGroupsInGroups will not see the group; convertGroups, toLowerGroups and
     * migrateADGroups write both.
     */
    public static final CassandraDSL.Table DIRECTORY_GROUP_INDEX = new CassandraDSL.Table("directory_group_index", BUCKET, BUCKET_COUNT, DIRECTORY_GROUP_INDEX_ID);


    public RBACADGroupDAO()
    {
        super();
    }

    public RBACADGroupDAO(List<DirectoryProvider> directoryProviders)
    {
        super(directoryProviders);
    }

    public RBACADGroupDAO(DirectoryProvider directoryProvider)
    {
        super(directoryProvider);
    }

    public RBACADGroupDAO(RBACDAO rbacDAO)
    {
        super(rbacDAO);
    }


    /**
     * A null type returns groups of every type; otherwise only rows whose stored type equals
     * type.getValue() are kept.
     */
    public List<AuthProviderUserGroup> getLocalGroups(DirectoryType type)
            throws CassandraException
    {
        List<Statement> statements = new LinkedList<>();
        // Reads the full index, then queues one single-row select per id; executeParallelAsync
        // runs them and its result is walked as one row set below.
        for(Row row : select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec() ) {
            statements.add(select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS)
                    .from(DIRECTORY_GROUP_TABLE)
                    .where(ID.eq(row.getString(0)))
                    .bind()
            );
        }
        AsyncResultSet results;
        results = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(statements));

        List<AuthProviderUserGroup> groups = new ArrayList<>();
        // Row indexes follow the select list above: 0 type, 1 domain, 2 name, 3 groups, 4
        // capabilities, 5 data_sets; changing that list means changing every index here.
        for(Row row : ResultSets.newInstance(results)) {
            if(type != null) {
                if (row.getInt(0) == type.getValue()) {
                    groups.add(new RBACADGroupDO(this,
                            row.getInt(0),
                            row.getString(1),
                            row.getString(2),
                            row.getSet(3, UUID.class),
                            row.getSet(4, String.class),
                            row.getSet(5, UUID.class)));
                }
            }
            else {
                groups.add(new RBACADGroupDO(this,
                        row.getInt(0),
                        row.getString(1),
                        row.getString(2),
                        row.getSet(3, UUID.class),
                        row.getSet(4, String.class),
                        row.getSet(5, UUID.class)));
            }
        }
        return groups;

    }

    public AuthProviderUserGroup getGroup(DirectoryType type, String domain, String name)
        throws CassandraException
    {
        // Builds the same id form that convertGroups writes, so a group created there can be found
        // here.
        return getGroup(AuthProviderUserGroup.createId(type, domain, name));
    }

    /**
     * Single-row read by id; returns null when no row exists, otherwise the group from the first
     * row.
     */
    public AuthProviderUserGroup getGroup(String groupId)
        throws CassandraException
    {
        CassandraDSL.Select sel = select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS)
            .from(DIRECTORY_GROUP_TABLE)
            .where(ID.eq(groupId));

        List<AuthProviderUserGroup> groups = new ArrayList<>();
        for (Row row : sel.exec())
        {
            groups.add(new RBACADGroupDO(this,
                    row.getInt(0),
                    row.getString(1),
                    row.getString(2),
                    row.getSet(3, UUID.class),
                    row.getSet(4, String.class),
                    row.getSet(5, UUID.class)));
        }
        if(groups.isEmpty()) {
            return null;
        }
        return groups.get(0);
    }

    public List<AuthProviderUserGroup> getGroups(DirectoryType type, Collection<Pair<String,String>> groupDomainNames)
            throws CassandraException
    {
        List<String> ids = new ArrayList<>(groupDomainNames.size());
        for(Pair<String,String> domainName  : groupDomainNames) {
            // Each pair is read as (domain, name).
            ids.add(AuthProviderUserGroup.createId(type, domainName.getFirst(), domainName.getSecond()));
        }

        return getGroupsById(ids);
    }

    /**
     * Reads every row of directory_group and keeps those whose id matches any requested id
     * ignoring case. Cost grows with table size times the number of ids, and an empty list still
     * scans the table. Results follow table order, not request order, and ids with no row are
     * simply absent.
     */
    public List<AuthProviderUserGroup> getGroupsById(List<String> groupIds)
            throws CassandraException
    {
        CassandraDSL.Select sel = select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS, ID)
                .from(DIRECTORY_GROUP_TABLE);

        List<AuthProviderUserGroup> groups = new ArrayList<>();
        for (Row row : sel.exec()) {
            for (String groupId : groupIds) {
                if (groupId.equalsIgnoreCase(row.getString(6))) {
                    groups.add(new RBACADGroupDO(this,
                            row.getInt(0),
                            row.getString(1),
                            row.getString(2),
                            row.getSet(3, UUID.class),
                            row.getSet(4, String.class),
                            row.getSet(5, UUID.class)));
                    // Stops at the first matching id so a row is added once even when the request
                    // holds the same id twice or in two cases.
                    break;
                }
            }
        }

        return groups;
    }

    public AuthProviderUserGroup convertGroup(Group group)
            throws CassandraException
    {
        // get(0) has an element here because with create set every group not found is added to the
        // result.
        return convertGroups(new TinySet<>(group)).get(0);
    }

    public List<AuthProviderUserGroup> convertGroups(Collection<Group> groups)
            throws CassandraException
    {
        return convertGroups(groups, true);
    }

    /**
     * Example: given groups A (stored) and B (not stored), getGroupsById returns A and A's key is
     * removed from remainingDomainNames. With create true, B is appended as a new RBACADGroupDO
     * and its directory_group and index rows are written in one execute call; with create false
     * only A is returned.
     */
    public List<AuthProviderUserGroup> convertGroups(Collection<Group> groups, boolean create)
            throws CassandraException
    {
        List<String> ids = new ArrayList<>(groups.size());
        // Keys are (type, (domain, name)); the set also collapses duplicate input groups so each
        // missing group is created once.
        Set< Pair<DirectoryType, Pair<String, String>>>  remainingDomainNames = new HashSet<>(groups.size());
        for(Group group : groups) {
            ids.add(AuthProviderUserGroup.createId(group.getDirectoryType(), group.getDomain(), group.getName()));
            remainingDomainNames.add(new Pair(group.getDirectoryType(), new Pair(group.getDomain(), group.getName())));
        }

        List<AuthProviderUserGroup> rbacAdGroups = getGroupsById(ids);
        for(AuthProviderUserGroup adGroup : rbacAdGroups) {
            remainingDomainNames.removeIf(p -> AuthProviderUserGroup.createId(p.getFirst(), p.getSecond().getFirst(), p.getSecond().getSecond()).equalsIgnoreCase(adGroup.getId()));
        }
        if(create) {
            // New groups are appended after the ones already stored, in the set's iteration order.
            List<BoundStatement> createGroupStatements = new ArrayList<>();
            for (Pair<DirectoryType, Pair<String, String>> typeDomainName : remainingDomainNames) {
                DirectoryType type = typeDomainName.getFirst();
                String domain = typeDomainName.getSecond().getFirst();
                String name = typeDomainName.getSecond().getSecond();

                rbacAdGroups.add(new RBACADGroupDO(this, type, domain, name));

                String id = AuthProviderUserGroup.createId(type, domain, name);
                createGroupStatements.add(
                        insert.into(DIRECTORY_GROUP_TABLE, ID, TYPE, DOMAIN, NAME)
                                .values(id, type.getValue(), domain, name)
                                .bind());
                createGroupStatements.add(
                        insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID)
                                .values(id)
                                .bind());
            }
            // Skips the write when every group already exists.
            if(!createGroupStatements.isEmpty()) {
                execute(createGroupStatements);
            }
        }
        return rbacAdGroups;
    }

    /**
     * Walks all AD groups. For each id with uppercase in its domain or name part, it deletes the
     * old group. It then either creates a lowercased copy carrying its capabilities, data sets and
     * groups, or merges those into the group already stored under the lowercased id. New rows are
     * queued and written in one execute at the end.
     */
    public List<AuthProviderUserGroup> toLowerGroups() throws CassandraException, RBACException {
        List<AuthProviderUserGroup> adGroups = getLocalGroups(DirectoryType.AD);
        List<BoundStatement> createGroupStatements = new ArrayList<>();
        Map<String, Set<String>> queuedCaps = new HashMap<>();
        Map<String, Set<UUID>> queuedDataSets = new HashMap<>();
        Map<String, Set<UUID>> queuedGroups = new HashMap<>();

        for(AuthProviderUserGroup adGroup : adGroups) {
            String id = adGroup.getId();
            boolean needsUpdate = false;
            String newId = id;
            if (hasUpperId(id)) {
                needsUpdate = true;
                newId = toLower(id);
            }

            if(needsUpdate) {
                logger.info(String.format("Migrating directory_group id from [ %s ] to [ %s ] with name [ %s ]", id, newId, adGroup.getName()));
                adGroup.delete();

                Set<String> caps = new HashSet<>();
                for(Capability capability : adGroup.getCapabilities()) {
                    caps.add(capability.getId());
                }

                Set<UUID> dataSets = new HashSet<>();
                for(RBACDataSet dataSet : adGroup.getDataSets()) {
                    dataSets.add(dataSet.getId());
                }

                Set<UUID> groups = new HashSet<>();
                for(RBACGroup group : adGroup.getGroups()) {
                    groups.add(group.getId());
                }

                // A group already stored under the lowercased id gets the old group's
                // capabilities, data sets and groups through its add methods instead of a new row.
                AuthProviderUserGroup group = getGroup(newId);
                if(group == null) {
                    if(queuedCaps.containsKey(newId)) {
                        caps.addAll(queuedCaps.get(newId));
                        dataSets.addAll(queuedDataSets.get(newId));
                        groups.addAll(queuedGroups.get(newId));
                    }
                    queuedCaps.put(newId, caps);
                    queuedDataSets.put(newId, dataSets);
                    queuedGroups.put(newId, groups);
                    // The new row stores lowercased domain and name with the collected id sets,
                    // and the index insert after it makes the row visible to getLocalGroups.
                    createGroupStatements.add(
                            insert.into(DIRECTORY_GROUP_TABLE, ID, TYPE, DOMAIN, NAME, CAPABILITIES, DATA_SETS, GROUPS)
                                    .values(newId,
                                            adGroup.getType().getValue(),
                                            adGroup.getDomain().toLowerCase(),
                                            adGroup.getName().toLowerCase(),
                                            caps,
                                            dataSets,
                                            groups
                                            )
                                    .bind());
                    createGroupStatements.add(insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID)
                            .values(newId)
                            .bind());
                } else {
                    group.addCapabilities(adGroup.getCapabilities());
                    group.addDataSets(adGroup.getDataSets());
                    group.addGroups(adGroup.getGroups());
                }
            } else {
                if(!adGroup.getName().equals(adGroup.getName().toLowerCase())) {
                    createGroupStatements.add(
                            update(DIRECTORY_GROUP_TABLE)
                                    .set(NAME.eq(adGroup.getName().toLowerCase()))
                                    .where(ID.eq(id))
                                    .bind()
                            );
                }
                if(!adGroup.getDomain().equals(adGroup.getDomain().toLowerCase())) {
                    createGroupStatements.add(
                            update(DIRECTORY_GROUP_TABLE)
                                    .set(DOMAIN.eq(adGroup.getDomain().toLowerCase()))
                                    .where(ID.eq(id))
                                    .bind()
                            );
                }
            }
        }
        execute(createGroupStatements);
        return null;
    }



    /**
     * Duplicate domains across groups collapse into one entry; a null type covers every directory
     * type.
     */
    public Set<String> getAllLocalDomains(DirectoryType type) throws CassandraException {
        Set<String> domains = new HashSet<>();
        for(AuthProviderUserGroup group : getLocalGroups(type)) {
            domains.add(group.getDomain());
        }
        return domains;
    }
    
    /**
     * Runs two passes in order. First, each AD row of directory_group is written into ad_group
     * under RBACADGroupDO.createOldId(domain, name). Then every ad_group row listed in
     * ad_group_index is written into directory_group under RBACADGroupDO.createId, and its id is
     * added to directory_group_index. A CQL UPDATE creates the row when absent, so both passes act
     * as upserts.
     */
    public void migrateADGroups() throws CassandraException {
        List<Statement> selectStatements = new LinkedList<>();
        for(Row row : select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec() ) {
            selectStatements.add(select(DIRECTORY_ALL)
                    .from(DIRECTORY_GROUP_TABLE)
                    .where(ID.eq(row.getString(0)))
                    .bind()
            );
        }

        List<BoundStatement> updateAD = new ArrayList<>();
        AsyncResultSet resultSet = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(selectStatements));
        for(Row directoryRow : ResultSets.newInstance(resultSet) ) {
            // Index 1 is TYPE in DIRECTORY_ALL; only AD rows are copied to ad_group.
            if(directoryRow.getInt(1) == DirectoryType.AD.getValue()) {
                String domain = directoryRow.getString(2);
                String name = directoryRow.getString(3);
                updateAD.add(update(AD_GROUP_TABLE)
                        .set(DOMAIN.eq(domain))
                        .set(NAME.eq(name))
                        .set(GROUPS.eq(directoryRow.getSet(4, UUID.class)))
                        .set(CAPABILITIES.eq(directoryRow.getSet(5, String.class)))
                        .set(DATA_SETS.eq(directoryRow.getSet(6, UUID.class)))
                        .where(ID.eq(RBACADGroupDO.createOldId(domain,name)))
                        .bind());
            }
        }
        execute(updateAD);

        selectStatements = new LinkedList<>();
        for(Row row : select(AD_GROUP_INDEX_ID).from(AD_GROUP_INDEX_TABLE).exec() ) {
            selectStatements.add(select(AD_ALL)
                    .from(AD_GROUP_TABLE)
                    .where(ID.eq(row.getString(0)))
                    .bind()
            );
        }

        List<BoundStatement> updateDirectory = new ArrayList<>();
        List<BoundStatement> updateDirectoryIndex = new ArrayList<>();
        AsyncResultSet selectResultSet = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(selectStatements));
        for(Row adRow : ResultSets.newInstance(selectResultSet) ) {
            String domain = adRow.getString(1);
            String name = adRow.getString(2);
            // ad_group rows carry no type column, so every copied row is given type AD and an
            // AD-form id.
            String id = RBACADGroupDO.createId(DirectoryType.AD, domain, name);

            updateDirectory.add(update(DIRECTORY_GROUP_TABLE)
                .set(TYPE.eq(DirectoryType.AD.getValue()))
                .set(DOMAIN.eq(domain))
                .set(NAME.eq(name))
                .set(GROUPS.eq(adRow.getSet(3, UUID.class)))
                .set(CAPABILITIES.eq(adRow.getSet(4, String.class)))
                .set(DATA_SETS.eq(adRow.getSet(5, UUID.class)))
                .where(ID.eq(id))
                .bind());

            updateDirectoryIndex.add(insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID)
                    .values(id).bind()
            );

        }
        // The directory rows are written in one call and their index entries in a second.
        execute(updateDirectory);
        execute(updateDirectoryIndex);
    }

    /**
     * For each directory group, adds its id to the directory_groups column of every group listed
     * in its groups set. This lets the group table reach the directory groups that list it. A row
     * with no groups adds nothing, since the driver returns an empty set for a null collection.
     */
    public void updateDirectoryGroupsInGroups() throws CassandraException {
        List<Statement> selectStatements = new LinkedList<>();
        for(Row row : select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec() ) {
            selectStatements.add(select(ID, GROUPS)
                    .from(DIRECTORY_GROUP_TABLE)
                    .where(ID.eq(row.getString(0)))
                    .bind()
            );
        }

        List<BoundStatement> batch = new ArrayList<>();
        AsyncResultSet resultSet = (AsyncResultSet) CompletableFutures.getUninterruptibly(executeParallelAsync(selectStatements));
        for(Row directoryRow : ResultSets.newInstance(resultSet) ) {
            Set<UUID> currentGroups = directoryRow.getSet(1, UUID.class);
            String directoryGroupId = directoryRow.getString(0);
            for(UUID id : currentGroups) {
                batch.add(update(GROUP_TABLE)
                        .set(DIRECTORY_GROUPS.add(directoryGroupId))
                        .where(RBACADGroupDAO.ID.eq(id)).bind());
            }
        }
        this.execute(batch);
    }

    /**
     * Expects an id with at least three '/'-separated parts, such as "ad/Corp/Admins"; fewer parts
     * throw ArrayIndexOutOfBoundsException. That example gives true because "Admins" differs from
     * "admins".
     */
    public static boolean hasUpperId(String id) {
        String[] idArray = id.split("/");
        return hasUpper(idArray[2]) || hasUpper(idArray[1]);
    }

    public static boolean hasUpper(String name) {
        // Case is compared through String.toLowerCase(), which uses the default locale.
        return !name.equals(name.toLowerCase());
    }

    /**
     * Only ids whose first part is exactly "ad" change: "ad/Corp/Admins" becomes "ad/corp/admins".
     * Any other prefix returns the id unchanged, even when hasUpperId is true for it.
     */
    public static String toLower(String id) {
        String[] idArray = id.split("/");
        String newId = id;
        if(idArray[0].equals("ad")) {
            newId = idArray[0] + "/" + idArray[1].toLowerCase() + "/" + idArray[2].toLowerCase();
        }
        return newId;
    }
}
