package com.vmware.loginsight.web.contentpack;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardWidget;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.FieldTableColumn;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.BookmarkedQueryDAO;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.web.search.ExtractedFieldUtil;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.QueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class ContentPackFieldsHelper {

    private static final Logger logger = CustomLogger.getLogger(ContentPackFieldsHelper.class);
    /**
     * These DAOs are shared across all calls; they are used only when content is written back.
     */
    private static final BookmarkedQueryDAO queryDataDao = new BookmarkedQueryDAO();
    private static final AlertDAO alertDataDao = new AlertDAO();
    private static final DashboardGroupDAO dashboardDataDao = new DashboardGroupDAO();

    /**
     * Find any current local content or user content that depends on any fields that will be updated after a content
     * pack upgrade. A list of all depended on fields must be given because a single local content can be dependent on
     * multiple fields of a content pack that are being upgraded. User content from any user will have its dependencies
     * found.
     *
     * @param nullableUser
     *            currently logged in user
     * @param curr
     *            content pack being upgraded
     * @param upgrade
     *            new version of the content pack being upgraded
     * @return list of dependent content
     * @throws Exception
     */
    public static ContentPackFieldDependencies findDependentContentForUpgrade(User nullableUser, ContentPack curr,
            ContentPack upgrade) throws Exception {
        // Get all the fields that will be updated
        List<Pair<ExtractedField, ExtractedField>> pairs = findUpdatedFields(curr.getFields(), upgrade.getFields());
        // The current versions are searched, because existing content still refers to the fields
        // as they are defined now. Fields removed by the upgrade are included as well, through
        // their orphan pairs.
        List<ExtractedField> fields = new ArrayList<ExtractedField>();
        for (Pair<ExtractedField, ExtractedField> pair : pairs) {
            fields.add(pair.getFirst());
        }

        // Find the content (from user content pack and all users' content packs) that depend on any fields being
        // upgraded
        ContentPackFieldDependencies dependencies = findDependencies(nullableUser, fields, true);

        return dependencies;
    }

    /**
     * Find any current local content or user content that depends on any of the given fields. A list of all depended on
     * fields must be given because a single local content can be dependent on multiple fields.
     *
     * @return list of dependent content
     * @throws Exception
     */
    public static ContentPackFieldDependencies findDependentContent(User nullableUser, List<ExtractedField> fields)
            throws Exception {
        // Always searches with shared set, so every user's content is checked.
        return findDependencies(nullableUser, fields, true);
    }

    /**
     * Find any user content that explicitly depends on a single given field. Constraints do not count as dependencies.
     *
     * @return list of dependent content
     * @throws Exception
     */
    public static ContentPackFieldDependencies findDependentContentForUser(User nullableUser, ExtractedField field,
            boolean shared) throws Exception {
        // Wraps the single field in a list so the shared search can be reused.
        return findDependencies(nullableUser, CollectionUtils.list(new ExtractedField[]{field}), shared);
    }

    /**
     * Find all of the dependent fields used in a standalone query
     *
     * @param fields
     *            a list of all of the custom fields
     * @param query
     *            the query to find the fields in
     * @return list of dependent fields
     */
    public static List<ExtractedField> findDependentFieldsFromQuery(List<ExtractedField> fields,
                                                                    BookmarkedQuery query) {
        List<ExtractedField> usedFields = new ArrayList<ExtractedField>();
        LogSearchParamsBuilder builder = new LogSearchParamsBuilder();
        // Empty chart or message queries are skipped. The result keeps only fields from the given
        // list that are equivalent to ones found in the query.
        if (StringUtils.notEmpty(query.getChartQuery())) {
            ExtractedField.mergeFields(usedFields, builder.getExtractedFieldsFromQuery(query.getChartQuery()), null);
        }
        if (StringUtils.notEmpty(query.getMessageQuery())) {
            ExtractedField.mergeFields(usedFields, builder.getExtractedFieldsFromQuery(query.getMessageQuery()), null);
        }

        return findCommonFields(fields, usedFields);
    }

    /**
     * Find all of the dependent fields used in an alert
     *
     * @param fields
     *            a list of all of the custom fields
     * @param alert
     *            the alert to find the fields in
     * @return list of dependent fields
     */
    public static List<ExtractedField> findDependentFieldsFromAlert(List<ExtractedField> fields, Alert alert) {
        List<ExtractedField> usedFields = new ArrayList<ExtractedField>();
        LogSearchParamsBuilder builder = new LogSearchParamsBuilder();
        if (StringUtils.notEmpty(alert.getChartQuery())) {
            ExtractedField.mergeFields(usedFields, builder.getExtractedFieldsFromQuery(alert.getChartQuery()), null);
        }
        if (StringUtils.notEmpty(alert.getMessageQuery())) {
            ExtractedField.mergeFields(usedFields, builder.getExtractedFieldsFromQuery(alert.getMessageQuery()), null);
        }

        return findCommonFields(fields, usedFields);
    }

    /**
     * Find all of the dependent fields used in a dashboard
     *
     * @param fields
     *            a list of all of the custom fields
     * @param dashboard
     *            the dashboard to find the fields in
     * @return list of dependent fields
     */
    public static List<ExtractedField> findDependentFieldsFromDashboard(List<ExtractedField> fields,
            Dashboard dashboard) {
        // The LinkedHashSet keeps first-seen order and drops duplicates that come from several
        // widgets or constraints.
        Set<ExtractedField> usedFields = new LinkedHashSet<ExtractedField>();
        LogSearchParamsBuilder builder = new LogSearchParamsBuilder();
        for (List<DashboardWidget> row : dashboard.getRows()) {
            for (DashboardWidget widget : row) {
                for (String piql : widget.getAllQueries()) {
                    ExtractedField.mergeFields(usedFields, builder.getExtractedFieldsFromQuery(piql), null);
                }
                List<FieldTableColumn> cols = widget.getNullableFieldTableColumnList();
                if (cols != null) {
                    for (FieldTableColumn col : cols) {
                        // Column and constraint matches use internal names and add the caller's
                        // own instances. The final findCommonFields still filters everything by
                        // equivalent.
                        for (ExtractedField f : fields) {
                            if (f.getInternalName().equals(col.getInternalName())) {
                                usedFields.add(f);
                            }
                        }
                    }
                }
            }
        }
        for (Constraint c : dashboard.getConstraints()) {
            for (ExtractedField f : fields) {
                if (c.getInternalName().equals(f.getInternalName())) {
                    usedFields.add(f);
                }
            }
        }

        return findCommonFields(fields, new ArrayList<ExtractedField>(usedFields));
    }

    /**
     * Update the field everywhere that it appears: content packs, user content packs, widgets, constraints, etc.
     *
     * @param curr
     * @param update
     * @throws Exception
     */
    public static void updateField(User nullableUser, ExtractedField curr, ExtractedField update) throws Exception {
        Pair<ExtractedField, ExtractedField> pair = new Pair<ExtractedField, ExtractedField>(curr, update);
        ContentPackFieldsHelper.updateFieldsForUser(nullableUser, new ArrayList<Pair<ExtractedField, ExtractedField>>(
                Arrays.asList(pair)));
    }

    /**
     * Update all of the fields that have changed in a newer version of a content pack.
     *
     * @param curr
     * @param updated
     * @throws Exception
     */
    public static void updateFieldsFromContentPack(ContentPack curr, ContentPack updated) throws Exception {
        List<Pair<ExtractedField, ExtractedField>> pairs = findUpdatedFields(curr.getFields(), updated.getFields());

        // A null user makes the update reach every user's pack.
        ContentPackFieldsHelper.updateFieldsForUser(null, pairs);
    }

    /**
     * Update the field and its dependencies everywhere to be an orphan field.
     *
     * @param deletedField
     * @throws Exception
     */
    public static void orphanField(User nullableUser, ExtractedField deletedField) throws Exception {
        // The copy keeps the deleted field itself unchanged, so it can still serve as the pair's
        // old field for matching.
        ExtractedField orphan = new ExtractedField(deletedField);
        orphan.makeOrphan();
        Pair<ExtractedField, ExtractedField> pair = new Pair<ExtractedField, ExtractedField>(deletedField, orphan);
        ContentPackFieldsHelper.updateFieldsForUser(nullableUser, new ArrayList<Pair<ExtractedField, ExtractedField>>(
                Arrays.asList(pair)));
    }

    /**
     * Make all fields in the content pack orphan fields
     *
     * @param pack
     * @throws Exception
     */
    public static void orphanFieldsFromContentPack(ContentPack pack) throws Exception {
        List<Pair<ExtractedField, ExtractedField>> pairs = new ArrayList<>();
        for (ExtractedField field : pack.getFields()) {
            ExtractedField orphan = new ExtractedField(field);
            orphan.makeOrphan();
            pairs.add(new Pair<>(field, orphan));
        }

        // A null user makes the update reach every user's pack.
        ContentPackFieldsHelper.updateFieldsForUser(null, pairs);
    }

    /**
     * Add all fields found in content in the content pack if they are not already defined. Any fields that cannot be
     * added because the definitions conflict with other existing fields cause the internal name to be updated in any
     * content that is dependent on them.
     *
     * @param pack
     * @throws Exception
     */
    public static void addFieldsFromContent(ContentPack pack) throws Exception {
        List<ExtractedField> fieldsToAdd = new ArrayList<>();
        for (BookmarkedQuery query : pack.getQueries()) {
            ExtractedField.mergeFields(fieldsToAdd, getFieldsInQuery(query.getChartQuery()), null);
            ExtractedField.mergeFields(fieldsToAdd, getFieldsInQuery(query.getMessageQuery()), null);
        }

        for (Alert alert : pack.getAlerts()) {
            ExtractedField.mergeFields(fieldsToAdd, getFieldsInQuery(alert.getChartQuery()), null);
            ExtractedField.mergeFields(fieldsToAdd, getFieldsInQuery(alert.getMessageQuery()), null);
        }

        for (Dashboard dashboard : pack.getDashboardGroup().getDashboards()) {
            for (List<DashboardWidget> row : dashboard.getRows()) {
                for (DashboardWidget widget : row) {
                    for (String queryStr : widget.getAllQueries()) {
                        ExtractedField.mergeFields(fieldsToAdd, getFieldsInQuery(queryStr), null);
                    }
                }
            }
        }

        // Fields whose definitions conflict with existing ones come back as rename pairs. Content
        // in the pack is then rewritten in memory to use the new names.
        List<Pair<ExtractedField, ExtractedField>> pairs = pack.addFields(fieldsToAdd);

        updateFieldsInContentPack(pack, pairs, false);

        // This runs after the fields are added, so constraints on newly added fields count as
        // defined.
        for (Dashboard dashboard : pack.getDashboardGroup().getDashboards()) {
            removeUndefinedConstraints(dashboard, pack.getFields());
        }
    }

    /**
     * Merge all fields defined in new content into the current user content. Any fields that conflict are renamed and
     * any content in the new content that uses those fields is updated to reflect this. Also instantiates all auto
     * fields that refer to real fields.
     *
     * @param cp
     * @param user
     * @throws Exception
     */
    public static void prepareContentPackForImport(ContentPack cp, User user) throws Exception {
        ContentPack userCP = UserContentBuilder.getUserContentPack(user);

        List<ExtractedField> newFields = new ArrayList<ExtractedField>();
        // The returned pairs map each incoming field to the definition it ends up with after
        // merging with the user's fields.
        List<Pair<ExtractedField, ExtractedField>> pairs = ExtractedField.mergeFields(userCP.getFields(),
                cp.getFields(), true);

        // Update any auto fields now that we find real instances of them
        instantiateAutoFieldsFromContentPack(pairs);

        updateFieldsInContentPack(cp, pairs, false);

        for (Pair<ExtractedField, ExtractedField> pair : pairs) {
            newFields.add(pair.getSecond());
        }

        // The pack's field list is replaced by the merged definitions, in pair order.
        cp.setFields(newFields);
    }

    /**
     * After a content pack is loaded we need to instantiate any auto fields for actual queries.
     *
     * @param pairs
     */
    protected static void instantiateAutoFieldsFromContentPack(List<Pair<ExtractedField, ExtractedField>> pairs) {
        for (Pair<ExtractedField, ExtractedField> pair: pairs) {
            ExtractedField field = pair.getSecond();
            // Only auto fields that have no event type are touched. The fields are the pairs'
            // second elements, changed in place.
            if (field.getIsAutoField() && StringUtils.empty(field.getEventType())) {
                String eventType = ExtractedFieldUtil.findAutoFieldEventType(field);

                if (eventType != null) {
                    field.setEventType(eventType);
                } else {
                    // Turn this into a static user field then
                    field.setAutoFieldId(null);
                }
            }
        }
    }

    private static List<User> getAllUsers() throws CassandraException {
        return User.fromRBACUsers(new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders())
                .getAllUsers());
    }

    /**
     * Update the given fields everywhere that they appear (this does not include content packs): user content packs,
     * widgets, constraints, etc.
     *
     * @param pairs
     * @throws Exception
     */
    private static void updateFieldsForUser(User nullableUser, List<Pair<ExtractedField, ExtractedField>> pairs)
            throws Exception {
        // Update the current user's content
        ContentPack pack = UserContentBuilder.getUserContentPack(nullableUser);
        ContentPackFieldsHelper.updateFieldsInContentPack(pack, pairs, true);

        // When nullableUser is null, every user's pack is updated in addition to the pack loaded
        // above. Otherwise only that user's pack and the shared pack are updated.
        if (nullableUser == null) {
            // Update every user's content
            List<User> users = getAllUsers();

            for (User user : users) {
                pack = UserContentBuilder.getUserContentPack(user);

                ContentPackFieldsHelper.updateFieldsInContentPack(pack, pairs, true);
            }
        } else {
            // Always update the shared content pack that is available to all users
            pack = UserContentBuilder.getSharedUserContentPack();
            ContentPackFieldsHelper.updateFieldsInContentPack(pack, pairs, true);
        }
    }

    /**
     * Update the fields in the given content pack without writing to the database. Errors are logged.
     *
     * @param pack
     * @param pairs
     */
    public static void updateFieldsInContentPack(ContentPack pack, List<Pair<ExtractedField, ExtractedField>> pairs) {
        // Any exception is logged and dropped, so the pack may be left partly updated.
        try {
            updateFieldsInContentPack(pack, pairs, false);
        } catch (Exception e) {
            logger.error("Unexpected exception updating content pack fields", e);
        }
    }

    /**
     * Rewrites, in place, every query, alert, constraint and widget in the pack that uses a pair's
     * first field, so that it uses the second field. With writeToDB false, only the in-memory
     * objects change.
     */
    private static void updateFieldsInContentPack(ContentPack pack, List<Pair<ExtractedField, ExtractedField>> pairs,
            boolean writeToDB) throws Exception {
        List<ExtractedField> currFields = new ArrayList<ExtractedField>();
        for (Pair<ExtractedField, ExtractedField> pair : pairs) {
            currFields.add(pair.getFirst());
        }

        for (BookmarkedQuery query : pack.getQueries()) {
            // Queries that use none of the old fields are left as they are and are not written
            // back.
            if (ContentPackFieldsHelper.checkQueryForFields(query, currFields)) {
                query.setChartQuery(replaceFieldsInQuery(query.getChartQuery(), pairs));
                query.setMessageQuery(replaceFieldsInQuery(query.getMessageQuery(), pairs));

                if (writeToDB) {
                    queryDataDao.updateBookmarkedQuery(query);
                }
            }
        }

        for (Alert alert : pack.getAlerts()) {
            if (ContentPackFieldsHelper.checkAlertForFields(alert, currFields)) {
                // The copy is taken before any change, so the replacement reads the old queries
                // and updateAlert receives both the new and the prior version.
                Alert oldAlert = new Alert(alert);
                alert.setChartQuery(replaceFieldsInQuery(oldAlert.getChartQuery(), pairs));
                alert.setMessageQuery(replaceFieldsInQuery(oldAlert.getMessageQuery(), pairs));
                if (writeToDB) {
                    alertDataDao.updateAlert(alert, oldAlert);
                }
            }
        }

        boolean dashboardUpdate = false;
        // A pack may have no dashboard group; then only its queries and alerts are updated.
        if (pack.getDashboardGroup() != null) {
            for (Dashboard dashboard : pack.getDashboardGroup().getDashboards()) {
                // Constraints are checked separately from widgets, because a dashboard can
                // reference a field through a constraint alone.
                if (checkConstraintsForFields(dashboard.getConstraints(), currFields)) {
                    dashboardUpdate = true;

                    replaceFieldsInConstraints(dashboard.getConstraints(), pairs);
                }

                if (ContentPackFieldsHelper.checkDashboardForFields(dashboard, currFields)) {
                    dashboardUpdate = true;

                    for (List<DashboardWidget> row : dashboard.getRows()) {
                        for (DashboardWidget widget : row) {
                            // Query-list widgets only have their inner queries rewritten. Field
                            // table columns are updated only for widgets that are not query lists
                            // and are of type FIELD_TABLE.
                            if (widget.isQueryList()) {
                                for (BookmarkedQuery query : widget.getNullableQueryList()) {
                                    query.setChartQuery(replaceFieldsInQuery(query.getChartQuery(), pairs));
                                    query.setMessageQuery(replaceFieldsInQuery(query.getMessageQuery(), pairs));
                                }
                            } else {
                                widget.setNullableChartQuery(replaceFieldsInQuery(widget.getNullableChartQuery(), pairs));
                                widget.setNullableMessageQuery(replaceFieldsInQuery(widget.getNullableMessageQuery(),
                                        pairs));
                                if (widget.getWidgetType() == DashboardWidget.WidgetType.FIELD_TABLE) {
                                    updateFieldTable(widget, pairs);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The dashboard group is written once, after every dashboard has been processed, and only
        // if at least one constraint or widget changed.
        if (dashboardUpdate && writeToDB) {
            dashboardDataDao.updateDashboardGroup(pack.getDashboardGroup());
        }
    }

    private static ContentPackFieldDependencies findDependencies(User nullableUser, List<ExtractedField> fields,
            boolean shared) throws Exception {
        ContentPackFieldDependencies dependencies = new ContentPackFieldDependencies();

        ContentPack userContent = UserContentBuilder.getUserContentPack(shared ? null : nullableUser);
        findDependenciesInContentPack(dependencies, fields, userContent, true);

        // With shared set, the search covers every user even when a user is given. Content is
        // collected only for the user that equals nullableUser. When nullableUser is null, equals
        // never matches, so every user's hits count only as dependencies for other users.
        if (nullableUser == null || shared) {
            // Get all users and all of their content packs and make sure none of them depend on the given fields
            List<User> users = getAllUsers();

            for (User user : users) {
                ContentPack pack = UserContentBuilder.getUserContentPack(user);
                findDependenciesInContentPack(dependencies, fields, pack, user.equals(nullableUser));
                // Only the flag matters for other users, so one hit is enough to stop when no
                // user's own content is being collected.
                if (dependencies.getHasDependenciesForOtherUsers() && nullableUser == null) {
                    // We already know there are dependencies for other users, we don't need to keep searching
                    break;
                }
            }
        } else {
            // Always make sure content from the shared content pack is returned
            ContentPack pack = UserContentBuilder.getSharedUserContentPack();
            findDependenciesInContentPack(dependencies, fields, pack, true);
        }

        return dependencies;
    }

    /**
     * With includeContent true, matching queries, alerts and dashboards are added to dependencies.
     * With it false, only the other-users flag is set.
     */
    private static void findDependenciesInContentPack(ContentPackFieldDependencies dependencies,
            List<ExtractedField> fields, ContentPack pack, boolean includeContent) {
        for (BookmarkedQuery query : pack.getQueries()) {
            if (ContentPackFieldsHelper.checkQueryForFields(query, fields)) {
                if (includeContent) {
                    dependencies.setHasDependencies(true);
                    dependencies.getQueries().add(query);
                } else {
                    dependencies.setHasDependenciesForOtherUsers(true);
                    // The first hit for another user ends the scan of this pack, because no
                    // content is collected for them.
                    return;
                }
            }
        }

        for (Alert alert : pack.getAlerts()) {
            if (ContentPackFieldsHelper.checkAlertForFields(alert, fields)) {
                if (includeContent) {
                    dependencies.setHasDependencies(true);
                    dependencies.getAlerts().add(alert);
                } else {
                    dependencies.setHasDependenciesForOtherUsers(true);
                    return;
                }
            }
        }

        if (pack.getDashboardGroup() == null) {
            return;
        }

        for (Dashboard dashboard : pack.getDashboardGroup().getDashboards()) {
            if (ContentPackFieldsHelper.checkDashboardForFields(dashboard, fields)) {
                if (includeContent) {
                    dependencies.setHasDependencies(true);
                    dependencies.getDashboards().add(dashboard);
                } else {
                    dependencies.setHasDependenciesForOtherUsers(true);
                    return;
                }
            }
        }
    }

    /**
     * Check if a bookmarked query uses any of the given fields
     */
    private static boolean checkQueryForFields(BookmarkedQuery query, List<ExtractedField> fields) {
        return checkQueryForFields(query.getChartQuery(), fields) || checkQueryForFields(query.getMessageQuery(), fields);
    }

    /**
     * Check if an alert uses any of the given fields
     */
    private static boolean checkAlertForFields(Alert alert, List<ExtractedField> fields) {
        return checkQueryForFields(alert.getChartQuery(), fields) || checkQueryForFields(alert.getMessageQuery(), fields);
    }

    /**
     * Is any of the given fields used in constraints
     *
     */
    private static boolean checkConstraintsForFields(List<Constraint> constraints, List<ExtractedField> fields) {
        for (Constraint constraint : constraints) {
            for (ExtractedField field : fields) {
                if (field.getInternalName().equals(constraint.getInternalName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the dashboard uses any of the given fields
     */
    private static boolean checkDashboardForFields(Dashboard dashboard, List<ExtractedField> fields) {
        for (List<DashboardWidget> row : dashboard.getRows()) {
            for (DashboardWidget widget : row) {
                if (checkWidgetForFields(widget, fields)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Is any of the given fields used in this widget
     */
    private static boolean checkWidgetForFields(DashboardWidget widget, List<ExtractedField> fields) {
        for (String piql : widget.getAllQueries()) {
            if (ContentPackFieldsHelper.checkQueryForFields(piql, fields)) {
                return true;
            }
        }

        List<FieldTableColumn> cols = widget.getNullableFieldTableColumnList();
        if (cols != null) {
            for (FieldTableColumn col : cols) {
                for (ExtractedField field : fields) {
                    if (field.getInternalName().equals(col.getInternalName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Does the query string use any of the given fields?
     */
    private static boolean checkQueryForFields(String query, List<ExtractedField> fields) {
        // An empty query uses no fields. Matching uses equivalent, not internal name alone.
        if (StringUtils.empty(query)) {
            return false;
        }

        List<ExtractedField> queryExtractedFields = new LogSearchParamsBuilder().getExtractedFieldsFromQuery(query);
        for (ExtractedField field : fields) {
            for (ExtractedField f : queryExtractedFields) {
                if (field.equivalent(f)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Find common fields between two different lists
     */
    private static List<ExtractedField> findCommonFields(List<ExtractedField> first, List<ExtractedField> second) {
        // The result holds instances from first, in its order, each at most once, even when
        // several entries in second match it.
        Set<ExtractedField> common = new LinkedHashSet<ExtractedField>();

        for (ExtractedField f1 : first) {
            for (ExtractedField f2 : second) {
                if (f1.equivalent(f2)) {
                    common.add(f1);
                }
            }
        }

        return new ArrayList<ExtractedField>(common);
    }

    /**
     * Find all fields used in the query string
     */
    private static List<ExtractedField> getFieldsInQuery(String queryString) {
        List<ExtractedField> fields = new ArrayList<ExtractedField>();

        // The returned list is always a new mutable list, which is empty for an empty or null
        // query.
        if (StringUtils.empty(queryString)) {
            return fields;
        }

        List<ExtractedField> piqlExtractedFields = new LogSearchParamsBuilder().getExtractedFieldsFromQuery(queryString);
        for (ExtractedField field : piqlExtractedFields) {
            fields.add(field);
        }

        return fields;
    }

    private static void replaceFieldsInConstraints(List<Constraint> constraints,
            List<Pair<ExtractedField, ExtractedField>> pairs) {
        // Orphaned constraints are collected and removed after the loop, so the list is not
        // changed while it is being iterated.
        List<Constraint> remove = new ArrayList<Constraint>();
        for (Constraint constraint : constraints) {
            for (Pair<ExtractedField, ExtractedField> pair : pairs) {
                if ((pair.getFirst()).getInternalName().equals(constraint.getInternalName())) {
                    if ((pair.getSecond()).getIsOrphan()) {
                        remove.add(constraint);
                    } else {
                        // The rename takes effect at once, so later pairs in the inner loop
                        // compare against the new name.
                        constraint.setInternalName((pair.getSecond()).getInternalName());
                    }
                }
            }
        }

        for (Constraint constraint : remove) {
            constraints.remove(constraint);
        }
    }

    protected static String replaceFieldsInQuery(String query, List<Pair<ExtractedField, ExtractedField>> pairs)
            throws Exception {
        if (QueryUtil.queryIsJson(query)) {
            return replaceFieldsInJsonQuery(query, pairs);
        } else {
            return replaceFieldsInPiqlQuery(query, pairs);
        }
    }

    private static String replaceFieldsInJsonQuery(String jsonQuery, List<Pair<ExtractedField, ExtractedField>> pairs)
            throws Exception {
        LogSearchParamsHelper helper = LogSearchParamsHelper.fromPersistentQueryJsonStringIgnoringOrphanedFields(jsonQuery);
        List<ExtractedField> queryFields = new LogSearchParamsBuilder().getExtractedFieldsFromQuery(jsonQuery);
        Collection<String> namesToCheck = new HashSet<>();
        for (ExtractedField ef : queryFields) {
            namesToCheck.add(ef.getInternalName());
        }

        for (Pair<ExtractedField, ExtractedField> pair : pairs) {
            for (ExtractedField queryField : queryFields) {
                ExtractedField oldField = pair.getFirst();
                if (queryField.equivalent(oldField)) {
                    ExtractedField newField = pair.getSecond();
                    
                    if (newField.getIsOrphan()) {
                        // orphan fields may have conflicts, so check the name
                        String baseDisplayName = newField.getDisplayName();
                        int i = 2;
                        // This loop ends only if setting the display name changes what
                        // getInternalName returns, since the condition reads the internal name and
                        // the body only sets the display name. With a base name of "Status", the
                        // tries go "Status (2)", "Status (3)" and so on until no field in this
                        // query uses the name.
                        while (namesToCheck.contains(newField.getInternalName())) {
                            // keep adding a number to the name until we get a unique name
                            newField.setDisplayName(baseDisplayName + " (" + i + ")");
                            i++;
                        }
                    }
                    // The chosen name is recorded so that a later pair whose new field would
                    // collide with it in the same query also gets numbered.
                    namesToCheck.add(newField.getInternalName());
                    queryField.updateNameAndDefinition(newField);
                    helper.replaceFieldName(oldField.getInternalName(), newField.getInternalName());
                    // Each pair updates only the first query field equivalent to its old field,
                    // and then moves on to the next pair.
                    break;
                }
            }
        }
        // Serializes with the query fields that were just changed in place, so the stored
        // definitions match the replaced names.
        return helper.toPersistentQueryJsonString(queryFields);
    }

    private static String replaceFieldsInPiqlQuery(String piql, List<Pair<ExtractedField, ExtractedField>> pairs)
            throws Exception {
        // An empty or null PIQL query comes back as an empty string, never as null.
        if (StringUtils.empty(piql)) {
            return "";
        }

        LogSearchParamsBuilder builder = new LogSearchParamsBuilder();
        LogSearchParamsHelper helper = builder.constructFromQueryIgnoringOrphanedFields(piql);
        // PIQL is first turned into the persistent JSON form so that both paths share one
        // replacement routine. The result is therefore always JSON, even when the input was PIQL.
        String jsonQuery = helper.toPersistentQueryJsonString(builder.getExtractedFieldsFromQuery(piql));
        return replaceFieldsInJsonQuery(jsonQuery, pairs);
    }

    /**
     * Helper method used only for PIQL strings.
     *
     * @param piql
     * @param oldName
     * @param newName
     * @return
     */
    protected static String fieldNameStringReplace(String piql, String oldName, String newName) {
        // Look for field names in the PIQL query and replace the name in there. When looking for the old field name make
        // sure an alpha-numeric character doesn't precede or follow it or else a replacement should not be made.
        String fieldRegex = "(^|[^0-9a-zA-Z])(" + oldName + ")([^0-9a-zA-Z]|$)";
        Pattern pattern = Pattern.compile(fieldRegex);
        Matcher matcher = pattern.matcher(piql);
        // appendReplacement and appendTail take a StringBuffer here.
        StringBuffer s = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(s, matcher.group(1) + newName + matcher.group(3));
        }
        matcher.appendTail(s);
        return s.toString();
    }

    /**
     * Constraints that reference fields that don't exist need to be removed
     */
    private static void removeUndefinedConstraints(Dashboard dashboard, List<ExtractedField> fields) {
        Iterator<Constraint> iter = dashboard.getConstraints().iterator();
        
        while (iter.hasNext()) {
            Constraint constraint = iter.next();
            
            // Only extracted-field constraints are checked; all other constraints are kept.
            if (!constraint.isExtracted()) {
                continue;
            }
            
            boolean found = false;
            for (ExtractedField field : fields) {
                if (field.getInternalName().equals(constraint.getInternalName())) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // constraint list.
                iter.remove();
            }
        }
    }

    /**
     * If any of the given fields contain quotes make sure they are escaped.
     *
     * @param field
     * @return the modified field
     */
    protected static ExtractedField copyAndEscapeQuotesInField(ExtractedField field) {
        // The copy leaves the given field unchanged. Each quote gains a backslash, so a"b becomes
        // a\"b. Both contexts must be non-null.
        ExtractedField f = new ExtractedField(field);

        f.setPreContext(field.getPreContext().replace("\"", "\\\""));
        f.setPostContext(field.getPostContext().replace("\"", "\\\""));

        return f;
    }

    /**
     * Finds the list of fields that are different between two versions of a content pack (or standalone set of fields)
     * and returns them in a list.
     *
     * @param curr
     * @param updated
     * @return
     */
    protected static List<Pair<ExtractedField, ExtractedField>> findUpdatedFields(List<ExtractedField> curr,
            List<ExtractedField> updated) {
        List<Pair<ExtractedField, ExtractedField>> fields = new ArrayList<Pair<ExtractedField, ExtractedField>>();

        // Fields are matched by internal name. A pair is produced only when the definitions are
        // not equivalent. Fields that exist only in updated produce no pair.
        for (ExtractedField currField : curr) {
            boolean matched = false;
            for (ExtractedField updatedField : updated) {
                if (currField.getInternalName().equals(updatedField.getInternalName())) {
                    matched = true;
                    if (!currField.equivalent(updatedField)) {
                        fields.add(new Pair<ExtractedField, ExtractedField>(currField, updatedField));
                    }
                }
            }

            // No longer exists in the new field list, turn this into an orphan
            if (!matched) {
                ExtractedField orphan = new ExtractedField(currField);
                orphan.makeOrphan();
                fields.add(new Pair<ExtractedField, ExtractedField>(currField, orphan));
            }
        }

        return fields;
    }

    protected static void updateFieldTable(DashboardWidget widget, List<Pair<ExtractedField, ExtractedField>> pairs) {
        List<FieldTableColumn> cols = widget.getNullableFieldTableColumnList();
        if (cols != null) {
            for (Pair<ExtractedField, ExtractedField> pair: pairs) {
                Iterator<FieldTableColumn> iter = cols.iterator();
                while (iter.hasNext()) {
                    FieldTableColumn col = iter.next();
                    // Pairs are applied one after another, so a column renamed by one pair can be
                    // renamed again by a later pair whose old name equals the new one.
                    if (col.getInternalName().equals(pair.getFirst().getInternalName())) {
                        // We are about to replace a field, if we had a real field before and this replaces is an orphan
                        // field, we want to remove this column
                        if (!pair.getFirst().getIsOrphan() && pair.getSecond().getIsOrphan()) {
                            iter.remove();
                        } else {
                            col.setInternalName((pair.getSecond()).getInternalName());
                        }
                    }
                }
            }
        }
    }
}
