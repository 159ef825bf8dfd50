/*
 * Stores and migrates directory-backed user groups in Cassandra, where each group row lives in
 * directory_group under a text id built from type, domain and name, and a separate bucketed index
 * table lists those ids. Readers first scan the index for ids, then fetch the matching rows in
 * parallel and wrap each row as an RBACADGroupDO. convertGroups looks up incoming directory groups
 * and inserts table and index rows for those not yet stored. The migration methods copy data
 * between the ad_group and directory_group layouts, fill the reverse links in the group table, and
 * lower-case AD ids, merging groups whose ids then collide.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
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

public class RBACADGroupDAO extends RBACDAO {
    /**
     * Passed to both index table definitions together with the BUCKET column.
     */
    private static final int BUCKET_COUNT = 20;

    public static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());

    public static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    public static final CassandraDSL.Column TYPE = new CassandraDSL.Column("type", DataType.cint());
    public static final CassandraDSL.Column DOMAIN = new CassandraDSL.Column("domain", DataType.text());
    public static final CassandraDSL.Column NAME = new CassandraDSL.Column("name", DataType.text());
    private static final CassandraDSL.Column GROUPS = new CassandraDSL.Column("groups", DataType.set(DataType.uuid()));
    public static final CassandraDSL.Column CAPABILITIES =
        new CassandraDSL.Column("capabilities", DataType.set(DataType.text()));
    public static final CassandraDSL.Column DATA_SETS = new CassandraDSL.Column("data_sets", DataType.set(DataType.uuid()));

    public static final CassandraDSL.Column AD_GROUP_INDEX_ID = new CassandraDSL.Column("ad_group_id", DataType.text());
    /**
     * Declared without a data type; it is only used here as the target of a set add in
     * updateDirectoryGroupsInGroups.
     */
    private static final CassandraDSL.Column DIRECTORY_GROUPS = new CassandraDSL.Column("directory_groups");

    /**
     * Column order matters: migrateADGroups reads ad_group rows by position, so domain is index 1,
     * name 2, groups 3, capabilities 4 and data sets 5.
     */
    private static final CassandraDSL.Column[] AD_ALL = new CassandraDSL.Column[]{
        ID, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS
    };

    /**
     * Same columns as AD_ALL with TYPE inserted at index 1, which shifts domain to 2, name to 3
     * and the three sets to 4 to 6 when migrateADGroups reads these rows by position.
     */
    private static final CassandraDSL.Column[] DIRECTORY_ALL = new CassandraDSL.Column[]{
        ID, TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS
    };

    public static final CassandraDSL.Table GROUP_TABLE = new CassandraDSL.Table("group", ID, DIRECTORY_GROUPS);
    public static final CassandraDSL.Table DIRECTORY_GROUP_TABLE = new CassandraDSL.Table("directory_group", DIRECTORY_ALL);
    private static final CassandraDSL.Table AD_GROUP_TABLE = new CassandraDSL.Table("ad_group", AD_ALL);

    private static final CassandraDSL.Table AD_GROUP_INDEX_TABLE =
        new CassandraDSL.Table("ad_group_index", BUCKET, BUCKET_COUNT, AD_GROUP_INDEX_ID);
    public static final CassandraDSL.Column DIRECTORY_GROUP_INDEX_ID =
        new CassandraDSL.Column("directory_group_id", DataType.text());
    public static final CassandraDSL.Table DIRECTORY_GROUP_INDEX =
        new CassandraDSL.Table("directory_group_index", BUCKET, BUCKET_COUNT, DIRECTORY_GROUP_INDEX_ID);

    public RBACADGroupDAO() {
    }

    public RBACADGroupDAO(List<DirectoryProvider> directoryProviders) {
        super(directoryProviders);
    }

    public RBACADGroupDAO(DirectoryProvider directoryProvider) {
        super(directoryProvider);
    }

    public RBACADGroupDAO(RBACDAO rbacdao) {
        super(rbacdao);
    }

    /**
     * Reads every id from the directory group index, issues one select per id in parallel and
     * wraps each returned row. The selected column order fixes the positions read below: 0 type, 1
     * domain, 2 name, 3 groups, 4 capabilities, 5 data sets. A null type returns groups of every
     * type; otherwise rows whose stored type differs are skipped.
     */
    public List<AuthProviderUserGroup> getLocalGroups(DirectoryType type) throws CassandraException {
        List<Statement> berries = new LinkedList<>();

        for(Row row: select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec()) {
            berries.add(
                select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS)
                    .from(DIRECTORY_GROUP_TABLE)
                    .where(ID.eq(row.getString(0)))
                    .bind()
            );
        }

        // Blocks until every parallel select has completed; the combined result set is then
        // iterated as one stream of rows.
        ResultSet results = executeParallelAsync(berries).getUninterruptibly();
        List<AuthProviderUserGroup> groups = new ArrayList<>();

        for(Row row: results) {
            if(type != null) {
                if (row.getInt(0) == type.getValue()) {
                    groups.add(
                        new RBACADGroupDO(
                            this,
                            row.getInt(0),
                            row.getString(1),
                            row.getString(2),
                            row.getSet(3, UUID.class),
                            row.getSet(4, String.class),
                            row.getSet(5, UUID.class)
                    ));
                }
            } else {
                groups.add(
                    new RBACADGroupDO(
                        this,
                        row.getInt(0),
                        row.getString(1),
                        row.getString(2),
                        row.getSet(3, UUID.class),
                        row.getSet(4, String.class),
                        row.getSet(5, UUID.class)
                    ));
            }
        }

        return groups;
    }

    /**
     * The id is built by AuthProviderUserGroup.createId, so callers must pass the same type,
     * domain and name spelling used when the group was stored.
     */
    public AuthProviderUserGroup getGroup(DirectoryType type, String domain, String name) throws CassandraException {
        return getGroup(AuthProviderUserGroup.createId(type, domain, name));
    }

    /**
     * Returns null when no row has this exact id. Otherwise it returns the first row; ID is the
     * key in the where clause, so at most one is expected.
     */
    public AuthProviderUserGroup getGroup(String groupId) throws CassandraException {
        CassandraDSL.Select sel = select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS)
            .from(DIRECTORY_GROUP_TABLE)
            .where(ID.eq(groupId));

        List<AuthProviderUserGroup> groups = new ArrayList<>();

        for(Row row: sel.exec()) {
            groups.add(
                new RBACADGroupDO(
                    this,
                    row.getInt(0),
                    row.getString(1),
                    row.getString(2),
                    row.getSet(3, UUID.class),
                    row.getSet(4, String.class),
                    row.getSet(5, UUID.class)
                )
            );
        }

        if(groups.isEmpty()) {
            return null;
        } else {
            return groups.get(0);
        }
    }

    /**
     * Converts each (domain, name) pair into an id for the given type and resolves them all
     * through getGroupsById.
     */
    public List<AuthProviderUserGroup> getGroups(DirectoryType type, Collection<Pair<String, String>> groupDomainNames) throws CassandraException {
        List<String> ids = new ArrayList<>(groupDomainNames.size());
        for(Pair<String, String> domainName: groupDomainNames) {
            ids.add(AuthProviderUserGroup.createId(type, domainName.getFirst(), domainName.getSecond()));
        }
        return getGroupsById(ids);
    }

    /**
     * Selects every row of the directory group table and keeps those whose id equals one of
     * groupIds, ignoring case. For example, a stored id "ad/corp/admins" matches a requested
     * "AD/Corp/Admins". The result follows table scan order, not the order of groupIds; ids with
     * no row are simply missing.
     */
    public List<AuthProviderUserGroup> getGroupsById(List<String> groupIds) throws CassandraException {
        CassandraDSL.Select sel = select(TYPE, DOMAIN, NAME, GROUPS, CAPABILITIES, DATA_SETS, ID).from(DIRECTORY_GROUP_TABLE);

        List<AuthProviderUserGroup> groups = new ArrayList<>();

        for(Row row: sel.exec()) {
            for(String groupId: groupIds) {
                if (groupId.equalsIgnoreCase(row.getString(6))) {
                    groups.add(
                        new RBACADGroupDO(
                            this,
                            row.getInt(0),
                            row.getString(1),
                            row.getString(2),
                            row.getSet(3, UUID.class),
                            row.getSet(4, String.class),
                            row.getSet(5, UUID.class)
                        )
                    );
                    // Stops after the first match, so a row is added once even if groupIds
                    // contains it twice.
                    break;
                }
            }
        }

        return groups;
    }

    /**
     * Wraps the single group in a one-element set and uses the creating path, so the returned
     * group either already existed or was just inserted.
     */
    public AuthProviderUserGroup convertGroup(Group group) throws CassandraException {
        return convertGroups(new TinySet<>(group)).get(0);
    }

    public List<AuthProviderUserGroup> convertGroups(Collection<Group> groups) throws CassandraException {
        return convertGroups(groups, true);
    }

    /**
     * Looks up all groups by id, then removes each found group from the pending set, again
     * comparing ids without case. When create is true, every group still pending gets a new
     * in-memory object plus an insert into the table and the index. Existing groups come first in
     * the returned list, followed by the created ones; duplicate input groups collapse in the
     * HashSet and are created once.
     */
    public List<AuthProviderUserGroup> convertGroups(Collection<Group> groups, boolean create) throws CassandraException {
        List<String> ids = new ArrayList<>(groups.size());
        Set<Pair<DirectoryType, Pair<String, String>>> remainingDomainNames = new HashSet<>(groups.size());

        for(Group group: groups) {
            ids.add(AuthProviderUserGroup.createId(group.getDirectoryType(), group.getDomain(), group.getName()));
            remainingDomainNames.add(new Pair<>(group.getDirectoryType(), new Pair<>(group.getDomain(), group.getName())));
        }

        List<AuthProviderUserGroup> rbacAdGroups = getGroupsById(ids);

        for(AuthProviderUserGroup adGroup: rbacAdGroups) {
            // removeIf drops every pending entry whose rebuilt id matches, so several input
            // spellings of one stored group are all treated as found.
            remainingDomainNames.removeIf(p -> AuthProviderUserGroup.createId(p.getFirst(), p.getSecond().getFirst(), p.getSecond().getSecond()).equalsIgnoreCase(adGroup.getId()));
        }

        if(create) {
            List<Statement> createGroupStatements = new ArrayList<>();

            for (Pair<DirectoryType, Pair<String, String>> typeDomainName : remainingDomainNames) {
                DirectoryType type = typeDomainName.getFirst();
                String domain = typeDomainName.getSecond().getFirst();
                String name = typeDomainName.getSecond().getSecond();

                rbacAdGroups.add(new RBACADGroupDO(this, type, domain, name));

                String id = AuthProviderUserGroup.createId(type, domain, name);

                // Only id, type, domain and name are written; the capability, data set and group
                // sets stay unset on a new row.
                createGroupStatements.add(insert.into(DIRECTORY_GROUP_TABLE, ID, TYPE, DOMAIN, NAME).values(id, type.getValue(), domain, name).bind());
                // The index row is required because getLocalGroups and the migration methods find
                // groups only through ids listed in the index.
                createGroupStatements.add(insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID).values(id).bind());
            }

            // Skips the database call when every requested group already existed or create
            // produced nothing.
            if (!createGroupStatements.isEmpty()) {
                execute(createGroupStatements);
            }
        }

        return rbacAdGroups;
    }

    /**
     * Collects the distinct domains of the locally stored groups of the given type; a null type
     * covers all types.
     */
    public Set<String> getAllLocalDomains(DirectoryType type) throws CassandraException {
        Set<String> domains = new HashSet<>();

        for(AuthProviderUserGroup group: getLocalGroups(type)) {
            domains.add(group.getDomain());
        }

        return domains;
    }

    /**
     * Runs two copies in sequence. First, every AD-typed directory group is written into ad_group
     * under the key from createOldId. Then every group listed in the ad_group index is written
     * into directory_group under the new-style id and registered in the directory index. The first
     * batch executes before ad_group is read, so the second pass sees any rows it just wrote.
     */
    public void migrateADGroups() throws CassandraException {
        List<Statement> selectAdGroupStatements = new LinkedList<>();

        for(Row row: select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec()) {
            selectAdGroupStatements.add(select(DIRECTORY_ALL).from(DIRECTORY_GROUP_TABLE).where(ID.eq(row.getString(0))).bind());
        }

        ArrayList<Statement> updateAD = new ArrayList<>();

        for(Row directoryRow: executeParallelAsync(selectAdGroupStatements).getUninterruptibly()){
            int type = directoryRow.getInt(1);

            // Rows of other directory types have no counterpart in the ad_group layout and are
            // skipped.
            if(type == DirectoryType.AD.getValue()) {

                String domain = directoryRow.getString(2);
                String name = directoryRow.getString(3);

                // Cassandra updates create the row if it is missing, so this acts as an upsert
                // keyed on the old id.
                updateAD.add(
                        update(AD_GROUP_TABLE)
                                .set(DOMAIN.eq(domain))
                                .set(NAME.eq(name))
                                .set(GROUPS.eq(directoryRow.getSet(4, UUID.class)))
                                .set(CAPABILITIES.eq(directoryRow.getSet(5, String.class)))
                                .set(DATA_SETS.eq(directoryRow.getSet(6, UUID.class)))
                                .where(ID.eq(RBACADGroupDO.createOldId(domain, name)))
                                .bind()
                );
            }
        }

        execute(updateAD);

        selectAdGroupStatements = new LinkedList<>();

        for(Row row: select(AD_GROUP_INDEX_ID).from(AD_GROUP_INDEX_TABLE).exec()) {
            selectAdGroupStatements.add(select(AD_ALL).from(AD_GROUP_TABLE).where(ID.eq(row.getString(0))).bind());
        }

        ArrayList<Statement> updateDirectory = new ArrayList<>();
        ArrayList<Statement> updateDirectoryIndex = new ArrayList<>();

        for(Row adRow: executeParallelAsync(selectAdGroupStatements).getUninterruptibly()){

            String domain = adRow.getString(1);
            String name = adRow.getString(2);

            String id = RBACADGroupDO.createId(DirectoryType.AD, domain, name);

            updateDirectory.add(
                    update(DIRECTORY_GROUP_TABLE)
                            .set(TYPE.eq(DirectoryType.AD.getValue()))
                            .set(DOMAIN.eq(domain))
                            .set(NAME.eq(name))
                            .set(GROUPS.eq(adRow.getSet(3, UUID.class)))
                            .set(CAPABILITIES.eq(adRow.getSet(4, String.class)))
                            .set(DATA_SETS.eq(adRow.getSet(5, UUID.class)))
                            .where(ID.eq(id))
                            .bind()
            );

            // Without this index entry the migrated row would be invisible to getLocalGroups.
            updateDirectoryIndex.add(insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID).values(id).bind());
        }

        // The row updates run before the index inserts.
        execute(updateDirectory);
        execute(updateDirectoryIndex);
    }

    /**
     * For each indexed directory group, adds its id to the directory_groups set of every group
     * whose UUID appears in its groups set. Set-add updates merge, so running this again does not
     * create duplicates.
     */
    public void updateDirectoryGroupsInGroups() throws CassandraException {

        List<Statement> selectGroupStatements = new LinkedList<>();

        for(Row row: select(DIRECTORY_GROUP_INDEX_ID).from(DIRECTORY_GROUP_INDEX).exec()) {
            selectGroupStatements.add(select(ID, GROUPS).from(DIRECTORY_GROUP_TABLE).where(ID.eq(row.getString(0))).bind());
        }

        List<Statement> batch = new ArrayList<>();

        for(Row directoryRow: executeParallelAsync(selectGroupStatements).getUninterruptibly()){
            Set<UUID> currentGroups = directoryRow.getSet(1, UUID.class);
            String directoryGroupId = directoryRow.getString(0);

            // A directory group with an empty groups set adds no statements.
            for(UUID id: currentGroups) {
                batch.add(
                    update(GROUP_TABLE)
                        .set(DIRECTORY_GROUPS.add(directoryGroupId))
                        .where(ID.eq(id))
                        .bind()
                );
            }
        }

        execute(batch);
    }

    /**
     * Splits the id on "/" and checks the second and third parts; the id must have at least three
     * parts or indexing fails. For example "ad/Corp/admins" returns true because "Corp" differs
     * from its lower-case form.
     */
    public static boolean hasUpperId(String id) {
        String[] idArray = id.split("/");

        return hasUpper(idArray[2]) || hasUpper(idArray[1]);
    }

    /**
     * True when lower-casing (default locale) changes the string, meaning at least one character
     * has a lower-case mapping.
     */
    public static boolean hasUpper(String name) {
        return !name.equals(name.toLowerCase());
    }

    // Lower-cases the domain and name parts of an AD group id; other ids are returned unchanged.
    public static String toLower(String id) {
        // For example "ad/Corp/Admins" becomes "ad/corp/admins". Any parts after the third are
        // dropped when the id is rebuilt.
        String[] idArray = id.split("/");
        String newId = id;
        if(idArray[0].equals("ad")) {
            newId = idArray[0] + "/" + idArray[1].toLowerCase() + "/" + idArray[2].toLowerCase();
        }
        return newId;
    }

    /**
     * Normalizes every AD group. Groups with upper case in their id are deleted and re-created or
     * merged under the lower-cased id. Groups whose id is already lower case only get their name
     * and domain columns lower-cased. All inserts and column updates run in one execute call at
     * the end.
     */
    public List<AuthProviderUserGroup> toLowerGroups() throws CassandraException, RBACException {
        List<AuthProviderUserGroup> adGroups = getLocalGroups(DirectoryType.AD);
        List<Statement> createGroupStatements = new ArrayList<>();
        Map<String, Set<String>> queuedCaps = new HashMap<>();
        Map<String, Set<UUID>> queuedDataSets = new HashMap<>();
        Map<String, Set<UUID>> queuedGroups = new HashMap<>();

        for (AuthProviderUserGroup adGroup : adGroups) {
            String id = adGroup.getId();
            boolean needsUpdate = false;
            String newId = id;

            if(hasUpperId(id)) {
                needsUpdate = true;
                newId = toLower(id);
            }

            if(needsUpdate) {
                logger.info(String.format("Migrating directory_group id from [ %s ] to [ %s ] with name [ %s ]", id, newId, adGroup.getName()));

                // The capability, data set and group values are read from this in-memory object
                // after the delete call, so they must still be available from it.
                adGroup.delete();

                Set<String> caps = new HashSet<>();
                for(Capability capability: adGroup.getCapabilities()) {
                    caps.add(capability.getId());
                }

                Set<UUID> dataSets = new HashSet<>();
                for(RBACDataSet dataSet: adGroup.getDataSets()) {
                    dataSets.add(dataSet.getId());
                }

                Set<UUID> groups = new HashSet<>();
                for(RBACGroup group: adGroup.getGroups()) {
                    groups.add(group.getId());
                }

                // Checks whether a row with the lower-case id already exists in the database; rows
                // queued earlier in this loop are not written yet and so are not found here.
                AuthProviderUserGroup group = getGroup(newId);

                if(group == null) {
                    // Handles two ids that lower-case to the same value, such as "ad/Corp/X" and
                    // "ad/CORP/x". The second one merges the first one's queued sets into its own,
                    // so the later insert for that id carries the union of both.
                    if(queuedCaps.containsKey(newId)) {
                        caps.addAll(queuedCaps.get(newId));
                        dataSets.addAll(queuedDataSets.get(newId));
                        groups.addAll(queuedGroups.get(newId));
                    }
                    queuedCaps.put(newId, caps);
                    queuedDataSets.put(newId, dataSets);
                    queuedGroups.put(newId, groups);
                    // Inserts a full row, including the merged sets, with domain and name also
                    // lower-cased to match the new id.
                    createGroupStatements.add(insert.into(DIRECTORY_GROUP_TABLE, ID, TYPE, DOMAIN, NAME, CAPABILITIES, DATA_SETS, GROUPS).values(newId, adGroup.getType().getValue(), adGroup.getDomain().toLowerCase(), adGroup.getName().toLowerCase(), caps, dataSets, groups).bind());
                    createGroupStatements.add(insert.into(DIRECTORY_GROUP_INDEX, DIRECTORY_GROUP_INDEX_ID).values(newId).bind());
                } else {
                    // The target group already exists, so the old group's permissions and
                    // memberships are added to it through the group object instead of by an
                    // insert.
                    group.addCapabilities(adGroup.getCapabilities());
                    group.addDataSets(adGroup.getDataSets());
                    group.addGroups(adGroup.getGroups());
                }
            } else {
                // The id needs no change here, but the stored display columns can still hold upper
                // case; each one that does gets its own update.
                if(!adGroup.getName().equals(adGroup.getName().toLowerCase())) {
                    createGroupStatements.add(update(DIRECTORY_GROUP_TABLE).set(NAME.eq(adGroup.getName().toLowerCase())).where(ID.eq(id)).bind());
                }

                if(!adGroup.getDomain().equals(adGroup.getDomain().toLowerCase())) {
                    createGroupStatements.add(update(DIRECTORY_GROUP_TABLE).set(DOMAIN.eq(adGroup.getDomain().toLowerCase())).where(ID.eq(id)).bind());
                }
            }
        }

        execute(createGroupStatements);

        return null;
    }
}
