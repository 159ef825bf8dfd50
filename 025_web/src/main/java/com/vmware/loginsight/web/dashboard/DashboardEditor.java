/*
 * Static helpers that edit the dashboard groups read and written through DashboardGroupDAO; a null
 * user selects the group that names report as "Shared/". Most public methods load the group, pass
 * it to a protected method of the same purpose that changes it in memory, and then save the whole
 * group with updateDashboardGroup; if the in-memory step throws, nothing is saved. A dashboard
 * holds rows of widgets, and resetGridWidths re-applies the width rule after each layout change.
 * New widget, dashboard, list item and constraint ids are the largest existing id plus one.
 * Renaming and deleting a dashboard put the scheduled-report changes and the group update into one
 * statement list, which is executed as a batch.
 */
package com.vmware.loginsight.web.dashboard;

import com.datastax.driver.core.Statement;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.DashboardGroupSection;
import com.vmware.loginsight.commons.contentpack.DashboardWidget;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.Logger;

public class DashboardEditor {

    /**
     * Row limit, checked only by rearrangeWidget before it inserts into the target row;
     * insertWidget never builds a row of more than two widgets.
     */
    private static final int MAX_WIDGETS_PER_ROW = 6;

    private static Logger logger = CustomLogger.getLogger(DashboardEditor.class);

    /**
     * Shared instance used by the methods that write; some read-only methods create their own
     * DashboardGroupDAO instead.
     */
    private static final DashboardGroupDAO DAO = new DashboardGroupDAO();

    private static final ScheduledReportDAO scheduledReportDAO = new ScheduledReportDAO();

    /**
     * Returns labelled content packs: "user" only when a user is given and includeUser is set,
     * "shared" when includeShared is set, and an empty list when neither applies.
     */
    public static List<Pair<String, ContentPack>> getUserDashboardContent(User user
            , boolean includeUser
            , boolean includeShared) throws Exception {

        List<Pair<String, ContentPack>> all = new ArrayList<>();

        if (user != null && includeUser) {
            all.add(new Pair<>("user", UserContentBuilder.getUserDashboards(user)));
        }

        if (includeShared) {
            all.add(new Pair<>("shared", UserContentBuilder.getSharedDashboards()));
        }

        return all;
    }

    /**
     * The width is left unset, so insertWidget places the chart as a half-width widget.
     */
    public static DashboardWidget addNewChartToCustomDashboard(User user, int dashboardId, String name, String query)
            throws Exception {

        DashboardWidget widget = new DashboardWidget();
        widget.setWidgetType(DashboardWidget.WidgetType.CHART);
        widget.setName(name);
        widget.setNullableChartQuery(query);
        return addWidgetToCustomDashboard(user, dashboardId, widget);
    }

    public static DashboardWidget addWidgetToCustomDashboard(User user, int dashboardId, String widgetJson)
            throws Exception {

        return addWidgetToCustomDashboard(user, dashboardId, DashboardWidget.fromJsonString(widgetJson));
    }

    /**
     * The group is saved only if insertWidget returns normally; an exception leaves the stored
     * group unchanged.
     */
    public static DashboardWidget addWidgetToCustomDashboard(User user, int dashboardId, DashboardWidget widget)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);
        DashboardWidget newWidget = insertWidget(group, dashboardId, widget);
        DAO.updateDashboardGroup(group);
        return newWidget;
    }

    /**
     * Every JSON string is parsed before the group is loaded, so one malformed widget fails the
     * whole call before any lookup or write.
     */
    public static List<DashboardWidget> addMultipleWidgetsJsonToCustomDashboard(
            User user
            , int dashboardId
            , List<String> widgetsJson) throws Exception {

        List<DashboardWidget> widgets = new ArrayList<>();
        for (String json : widgetsJson) {
            widgets.add(DashboardWidget.fromJsonString(json));
        }
        return addMultipleWidgetsToCustomDashboard(user, dashboardId, widgets);
    }

    /**
     * All widgets go into one in-memory group that is saved once. Each insertWidget call sees the
     * widgets placed before it, so the ids keep rising (for example 4, 5, 6). A failure on any
     * widget saves none of them.
     */
    public static List<DashboardWidget> addMultipleWidgetsToCustomDashboard(
            User user
            , int dashboardId
            , List<DashboardWidget> widgets) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);
        List<DashboardWidget> responseWidgets = new ArrayList<>();

        for (DashboardWidget widget : widgets) {

            DashboardWidget newWidget = insertWidget(group, dashboardId, widget);
            responseWidgets.add(newWidget);
        }

        DAO.updateDashboardGroup(group);
        return responseWidgets;
    }

    /**
     * Gives the widget the next free id, forces its width to "1/2" unless it is exactly "1",
     * renumbers its query-list items, and places it. Example: with rows [[A(1/2)],[B(1)]], a new
     * half-width C joins row 0 and gives [[A,C],[B]]; a full-width C would get a new third row.
     * Widths in the joined row are not normalised here.
     */
    protected static DashboardWidget insertWidget(DashboardGroup dashboardGroup, int dashboardId, DashboardWidget widget)
            throws Exception {

        Dashboard dashboard = dashboardGroup.getDashboard(dashboardId);

        // The id is taken before the widget is placed, so the widget is not counted in the
        // maximum.
        widget.setId(getNextWidgetId(dashboard));

        boolean fullWidth = false;

        if (!"1".equals(widget.getWidth())) {
            widget.setWidth("1/2");
        } else {
            fullWidth = true;
        }

        // Any UUIDs the incoming query list already has are replaced with (0,1), (0,2) and so on.
        insertListDataIds(widget);

        boolean needsNewRow = true;
        for (List<DashboardWidget> row : dashboard.getRows()) {
            //A half-width widget joins a row holding a single half-width widget
            if (row.size() == 1 && !fullWidth && "1/2".equals(row.get(0).getWidth())) {
                needsNewRow = false;
                row.add(widget);
                break;
            }
        }

        // Reached for any full-width widget and whenever no row holds a lone half-width widget;
        // the new row goes at the bottom.
        if (needsNewRow) {
            //No row available for widget, create new one
            List<DashboardWidget> newRow = new ArrayList<>();
            newRow.add(widget);
            dashboard.getRows().add(newRow);
        }

        return widget;
    }

    public static void deleteWidgetFromCustomDashboard(User user, int dashboardId, int widgetId) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);

        deleteWidgetJson(group, dashboardId, widgetId);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Removes the first widget with the id, drops its row if the row is now empty, and re-applies
     * widths. An unknown id changes nothing and does not throw. Example: deleting B from [[A,B]]
     * leaves [[A]], and A then becomes "1/2" unless its width was "1".
     */
    protected static void deleteWidgetJson(DashboardGroup group, int dashboardId, int widgetId)
            throws Exception {

        boolean deleted = false;
        Dashboard dashboard = group.getDashboard(dashboardId);

        for (List<DashboardWidget> row : dashboard.getRows()) {

            Iterator<DashboardWidget> iter = row.iterator();
            while (iter.hasNext()) {

                DashboardWidget widget = iter.next();
                if (widgetId == widget.getId()) {

                    iter.remove();
                    deleted = true;
                    break;
                }
            }

            if (deleted) {

                if (row.size() == 0) {

                    // The method returns right after this removal, so the enclosing for-each never
                    // advances over the changed list.
                    dashboard.getRows().remove(row);
                }
                resetGridWidths(dashboard);
                return;
            }
        }
    }

    public static void rearrangeWidgetInCustomDashboard(
            User user
            , int dashboardId
            , int widgetId
            , int newRow
            , int newCol) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);
        rearrangeWidget(group, dashboardId, widgetId, newRow, newCol);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Moves a widget to (newRow, newCol), where newRow is counted in the layout before the move.
     * It returns at once if the widget is already there and throws if the id is missing. The
     * widget is taken out with deleteWidgetJson, and the row index is then corrected when that
     * removal deleted a row above the target.
     */
    protected static void rearrangeWidget(
            DashboardGroup group
            , int dashboardId
            , int widgetId
            , int newRow
            , int newCol) throws Exception {

        Dashboard dashboard = group.getDashboard(dashboardId);

        DashboardWidget widgetToMove = null;
        outer:
        for (int i = 0; i < dashboard.getRows().size(); i++) {
            List<DashboardWidget> row = dashboard.getRows().get(i);

            for (int j = 0; j < row.size(); j++) {
                DashboardWidget w = row.get(j);
                if (widgetId == w.getId()) {
                    if (i == newRow && j == newCol) {
                        return;
                    }
                    widgetToMove = w;
                    break outer;
                }
            }
        }

        if (widgetToMove == null) {
            throw new Exception("Widget does not exist");
        }

        // A shallow copy of the row list taken before the delete, so a row that disappears can be
        // found afterwards.
        List<List<DashboardWidget>> oldRows = new ArrayList<>(dashboard.getRows());
        deleteWidgetJson(group, dashboardId, widgetId);

        // The difference holds the row emptied and removed by the delete, if any. Example: for
        // rows [[A],[B,C],[D]] with A moved to row 2, row 0 disappears, index 0 is below 2, and
        // newRow becomes 1, so A lands before D: [[B,C],[A,D]].
        List<List<DashboardWidget>> deletedRows = (List<List<DashboardWidget>>) CollectionUtils.subtract(oldRows, dashboard.getRows());
        if (!deletedRows.isEmpty()) {
            List<DashboardWidget> deletedRow = deletedRows.get(0);
            int deletedRowIdx = oldRows.indexOf(deletedRow);
            if (deletedRowIdx < newRow) {
                newRow--;
            }
        }

        // A target past the last row gets a new empty row at the bottom. Example: with 3 rows and
        // newRow 5, the widget goes into new row index 3.
        if (newRow >= dashboard.getRows().size()) {

            dashboard.getRows().add(new ArrayList<DashboardWidget>());
            newRow = dashboard.getRows().size() - 1;
        }

        List<DashboardWidget> widgets = dashboard.getRows().get(newRow);

        // Only columns that are too large are clamped, to the end of the row.
        if (newCol > widgets.size()) {
            newCol = widgets.size();
        }

        // By this point the widget has already left its old row in memory, but the public caller
        // saves only after a normal return, so the stored layout stays as it was.
        if (widgets.size() >= MAX_WIDGETS_PER_ROW) {
            throw new Exception("Maximum widgets per row exceeded");
        }

        widgets.add(newCol, widgetToMove);

        resetGridWidths(dashboard);
    }

    public static void changeWidgetWidthInCustomDashboard(User user, int dashboardId, int widgetId, boolean expand)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);
        changeWidgetWidth(group, dashboardId, widgetId, expand);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Sets "1" or "1/2", but resetGridWidths then clears the width of any widget that shares its
     * row, so the change only lasts for a widget alone in its row.
     */
    protected static void changeWidgetWidth(DashboardGroup group, int dashboardId, int widgetId, boolean expand)
            throws Exception {

        Dashboard dashboard = group.getDashboard(dashboardId);

        DashboardWidget widget = dashboard.getWidgetInDashboard(widgetId);

        widget.setWidth(expand ? "1" : "1/2");

        resetGridWidths(dashboard);
    }

    /**
     * Read-only: loads the group and never saves it.
     */
    public static DashboardWidget getWidgetInCustomDashboard(User user, int dashboardId, int widgetId)
            throws Exception {

        DashboardGroupDAO dao = new DashboardGroupDAO();
        DashboardGroup group = dao.getDashboardGroup(user);
        return getWidget(group, dashboardId, widgetId);
    }

    /**
     * Scans the rows in order and returns the first widget with the id; it throws rather than
     * return null.
     */
    protected static DashboardWidget getWidget(DashboardGroup group, int dashboardId, int widgetId) throws Exception {

        Dashboard dashboard = group.getDashboard(dashboardId);

        for (int i = 0; i < dashboard.getRows().size(); i++) {

            List<DashboardWidget> row = dashboard.getRows().get(i);
            for (int j = 0; j < row.size(); j++) {

                DashboardWidget widget = row.get(j);

                if (widgetId == widget.getId()) {
                    return widget;
                }
            }
        }
        throw new Exception("Widget not found");
    }

    /**
     *
     * @param user User
     * @param dashboardId int
     * @param widgetId int
     * @param listItemId UUID
     * @return BookmarkedQuery
     * @throws Exception e
     */
    public static BookmarkedQuery getListItemInCustomDashboard(User user, int dashboardId, int widgetId, UUID listItemId)
            throws Exception {

        DashboardGroupDAO dao = new DashboardGroupDAO();
        DashboardGroup group = dao.getDashboardGroup(user);
        return getListItem(group, dashboardId, widgetId, listItemId);
    }

    /**
     * Matches the list item by UUID; it throws when the widget has no query list or no item
     * matches.
     */
    public static BookmarkedQuery getListItem(DashboardGroup group, int dashboardId, int widgetId, UUID listItemId)
            throws Exception {

        DashboardWidget widg = getWidget(group, dashboardId, widgetId);
        if (widg.getNullableQueryList() != null) {
            for (BookmarkedQuery query : widg.getNullableQueryList()) {

                if (listItemId.equals(query.getUuid())) {
                    return query;
                }
            }
        }
        throw new Exception("Query list item not found");
    }

    public static void updateWidgetInCustomDashboard(User user, int dashboardId, int widgetId, String updateJson)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);
        updateWidget(group, dashboardId, widgetId, updateJson);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Shallow merge: each top-level field of the update JSON replaces the widget's field of the
     * same name, and the widget is rebuilt from the merged JSON in the same row slot. Example:
     * {"name":"X"} changes only the name. Empty input or an unknown widget id changes nothing.
     */
    protected static void updateWidget(DashboardGroup group, int dashboardId, int widgetId, String updateJson)
            throws Exception {

        if (StringUtils.empty(updateJson)) {
            return;
        }

        Dashboard dashboard = group.getDashboard(dashboardId);

        for (int i = 0; i < dashboard.getRows().size(); i++) {

            List<DashboardWidget> row = dashboard.getRows().get(i);
            for (int j = 0; j < row.size(); j++) {

                DashboardWidget widget = row.get(j);

                if (widgetId == widget.getId()) {
                    // The merged object is a new serialised form, so the rebuilt widget replaces
                    // the old object instead of changing it in place.
                    ObjectNode widgetObj = widget.toJson(true);
                    ObjectNode updateObj = JsonUtils.parseToObject(updateJson);

                    Iterator<String> keyIter = updateObj.fieldNames();
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();

                        widgetObj.put(key, updateObj.get(key));
                    }

                    row.set(j, DashboardWidget.fromJson(widgetObj));
                    return;
                }
            }
        }
    }

    /**
     * Builds "Shared/<dashboard>" for a null user, otherwise "<userName>/<dashboard>".
     */
    public static String getDashboardName(User user, int dashboardId) throws Exception {

        DashboardGroupDAO dao = new DashboardGroupDAO();
        DashboardGroup group = dao.getDashboardGroup(user);

        return (user == null ? "Shared/" : user.getUserName() + "/") + group.getDashboard(dashboardId).getName();
    }

    /**
     * Uses the same "Shared/" or "<userName>/" prefix as getDashboardName, paired with the
     * widget's name.
     */
    public static Pair<String, String> getDashboardAndWidgetName(User user, int dashboardId, int widgetId)
            throws Exception {

        DashboardGroupDAO dao = new DashboardGroupDAO();
        DashboardGroup group = dao.getDashboardGroup(user);
        Dashboard dashboard = group.getDashboard(dashboardId);
        DashboardWidget widget = getWidget(group, dashboardId, widgetId);
        String dashboardName = (user == null ? "Shared/" : user.getUserName() + "/") + dashboard.getName();
        return new Pair<>(dashboardName, widget.getName());
    }

    public static ObjectNode newDashboardFromJson(User user, String name, String dashboardJson) throws Exception {

        return newDashboard(user, name, dashboardJson);
    }

    /**
     * Unlike newDashboard, this creates the group when none exists yet: it gets the owner and a
     * single empty section, and it is saved with addOrUpdateDashboardGroup so both new and
     * existing groups are stored.
     */
    public static void addDashboards(User user, List<Dashboard> dashboards) throws CassandraException {

        //1. Get the existing dashboard group, if any.
        DashboardGroup group = DAO.getDashboardGroup(user);
        if (group == null) {

            //2. Create a new group if none exists
            group = new DashboardGroup();
            group.setOwner(user);

            group.setSections(new ArrayList<DashboardGroupSection>() {{
                add(new DashboardGroupSection());
            }});
        }

        //3. Add the array of dashboards to this group
        addDashboardsToGroup(group, dashboards);

        //4. Overwrite the original json blob with the new json content
        DAO.addOrUpdateDashboardGroup(group);
    }

    /**
     *
     * @param cp ContentPack
     * @param user User
     * @throws CassandraException
     */
    public static void cloneDashboardsToUser(ContentPack cp, User user) throws CassandraException {

        try {
            addDashboards(user, cp.getDashboardGroup().getDashboards());
        }
        catch (CassandraException e){
            logger.error("Failed to write dashboards to database");
            throw e;
        }
    }

    public static ObjectNode newBlankDashboard(User user, String name) throws Exception {

        return newDashboard(user, name, null);
    }

    /**
     * Requires the group to exist already and throws otherwise. The JSON, if any, is passed on to
     * addDashboardToGroup, where a null or empty string makes a blank dashboard.
     */
    private static ObjectNode newDashboard(User user, String name, String nullableDashboardJson) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);

        if (group == null) {

            logger.error("Error creating new dashboard " + name + " for user '" + user + "'");
            throw new Exception("Error creating new dashboard");
        }

        ObjectNode newDashboardObj = addDashboardToGroup(group, name, nullableDashboardJson);
        DAO.updateDashboardGroup(group);
        return newDashboardObj;
    }

    /**
     * Copies a dashboard through its JSON, so the copy gets a new dashboard id and the given name,
     * while widgets that already have ids keep them.
     */
    public static ObjectNode newDashboardFromId(User existingDashboardUser, User newDashboardUser, String name, int dashboardId)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(existingDashboardUser);
        Dashboard dashboard = group.getDashboard(dashboardId);

        // A reference comparison; when both arguments are the same object the group already loaded
        // is reused, so the copy is saved beside its source.
        if (existingDashboardUser != newDashboardUser) {

            group = DAO.getDashboardGroup(newDashboardUser);
        }

        ObjectNode newDashboardObj = addDashboardToGroup(group, name, dashboard.toJsonString(true));
        DAO.updateDashboardGroup(group);
        return newDashboardObj;
    }

    /**
     * Each dashboard goes through the same path as a single new one, so every one gets a fresh id
     * that follows the ids added before it.
     */
    protected static void addDashboardsToGroup(DashboardGroup group, List<Dashboard> dashboards){

        for(Dashboard dashboard : dashboards){

            addDashboardToGroup(group, dashboard.getName(), dashboard.toJsonString(true));
        }
    }

    /**
     * The new id is one more than the largest in group.getDashboards(), and the dashboard is
     * appended to the first section. Empty JSON gives {"rows":[]}. Otherwise widgets without an id
     * get numbered after the largest widget id in the JSON: with ids 3, none, 7 and none, the new
     * ids are 8 and 9. The JSON object is returned, not the Dashboard.
     */
    protected static ObjectNode addDashboardToGroup(DashboardGroup group, String name, String nullableJson) {

        int newId = getNextDashboardId(group);

        ObjectNode viewObj;

        if (StringUtils.empty(nullableJson)) {

            viewObj = JsonUtils.newObject();
            viewObj.put("rows", JsonUtils.newArray());
        }
        else {

            viewObj = JsonUtils.parseToObject(nullableJson);
            ArrayNode rows = JsonUtils.getArray(viewObj, "rows");

            long widgetId = getNextWidgetId(rows);

            for (JsonNode o : rows) {

                ObjectNode rowObj = (ObjectNode)o;
                for (Object widg : JsonUtils.getArray(rowObj, "widgets")) {

                    ObjectNode widgetObj = (ObjectNode)widg;

                    String id = ContentPackUtil.getIdFromJson(widgetObj);
                    if (id == null) {

                        widgetObj.put("itemId", widgetId);
                        widgetId++;
                    }

                    // List items without an id get UUIDs here; items that already have one keep
                    // it.
                    insertListDataIds(widgetObj);
                }
            }
        }

        // Set last, so they override any name or id carried in the JSON.
        viewObj.put("name", name);
        viewObj.put("itemId", newId);
        group.getSections().get(0).getDashboards().add(Dashboard.fromJson(viewObj));
        return viewObj;
    }

    /**
     * An empty name does nothing. The scheduled-report updates and the group update go into one
     * statement list and are executed together.
     */
    public static void editDashboardName(User user, int dashboardId, String name) throws Exception {

        if( StringUtils.empty(name) ){
            return;
        }

        List<Statement> statements = new ArrayList<>();

        DashboardGroup group = DAO.getDashboardGroup(user);
        Dashboard dashboard = group.getDashboard(dashboardId);

        // getUuid() is read before setName, so it reflects the dashboard as it was before the
        // rename, while getUuidWithName builds the value for the new name.
        scheduledReportDAO.processReportsWithDashboardId(
                ScheduledReportDAO.Action.UPDATE,
                dashboard.getUuid(),
                dashboard.getUuidWithName(name), statements);

        dashboard.setName(name);
        DAO.getUpdateDashboardGroupStatement(group, statements);
        DAO.execute(statements);
    }

    public static void moveDashboard(User user, int dashboardId, int newIdx) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(user);

        moveDashboard(group, dashboardId, newIdx);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Moves a dashboard within the first section only. Example: for [A,B,C], moving A to 2 removes
     * it to give [B,C]; 2 is not below the size 2, so A is appended: [B,C,A].
     */
    protected static void moveDashboard(DashboardGroup group, int dashboardId, int newIdx) throws Exception {

        if (newIdx < 0) {
            throw new Exception("Invalid position");
        }

        List<Dashboard> dashboards = group.getSections().get(0).getDashboards();

        Dashboard moved = null;
        for (Dashboard db : dashboards) {

            if (dashboardId == db.getId()) {
                moved = db;
                break;
            }
        }

        if (moved == null) {
            throw new Exception("Dashboard does not exist");
        }
        dashboards.remove(moved);

        if (newIdx >= dashboards.size()) {
            dashboards.add(moved);
        } else {
            dashboards.add(newIdx, moved);
        }
    }

    /**
     * Scheduled reports for the dashboard are deleted in the same batch as the group update. An
     * unknown id still writes the unchanged group.
     */
    public static void deleteDashboard(User user, int dashboardId, boolean force) throws Exception {

        List<Statement> statements = new ArrayList<>();

        DashboardGroup group = DAO.getDashboardGroup(user);
        List<Dashboard> dashboards = group.getSections().get(0).getDashboards();

        Dashboard remove = null;
        for (Dashboard db : dashboards) {

            if (dashboardId == db.getId()) {

                remove = db;
                break;
            }
        }

        if (remove != null) {

            scheduledReportDAO.processReportsWithDashboardId(
                    ScheduledReportDAO.Action.DELETE,
                    remove.getUuid(), null, statements);

            dashboards.remove(remove);
        }

        DAO.getUpdateDashboardGroupStatement(group, statements);
        DAO.execute(statements);
    }

    /**
     * In-memory only; unlike the public delete, it leaves scheduled reports untouched.
     */
    protected static void deleteDashboard(DashboardGroup group, int dashboardId) {

        List<Dashboard> dashboards = group.getSections().get(0).getDashboards();

        Dashboard remove = null;
        for (Dashboard db : dashboards) {

            if (dashboardId == db.getId()) {
                remove = db;
                break;
            }
        }

        if (remove != null) {

            dashboards.remove(remove);
        }
    }

    public static BookmarkedQuery addQueryToList(User nullableUser, int dashboardId, int queryListId, String queryJson)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        BookmarkedQuery query = addQueryToList(group, dashboardId, queryListId, queryJson);
        DAO.updateDashboardGroup(group);

        return query;
    }

    /**
     * Creates the query list on first use and appends the parsed query with UUID (0, max+1).
     * Example: items with low bits 1 and 4 give the new item 5.
     */
    protected static BookmarkedQuery addQueryToList(DashboardGroup group, int dashboardId, int widgetId, String queryJson)
            throws Exception {

        DashboardWidget queryList = group.getDashboard(dashboardId).getWidgetInDashboard(widgetId);
        if (queryList.getNullableQueryList() == null) {
            queryList.setNullableQueryList(new ArrayList<BookmarkedQuery>());
        }
        BookmarkedQuery query = BookmarkedQuery.fromJsonString(queryJson);
        query.setUuid(new UUID(0L, getNextListItemId(queryList)));

        queryList.getNullableQueryList().add(query);
        return query;
    }

    public static List<DashboardWidget> loadQueryLists(User nullableUser, int dashboardId) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        return loadQueryLists(group, dashboardId);
    }

    /**
     * Returns the query-list widgets in row order, left to right; the result is empty when there
     * are none.
     */
    public static List<DashboardWidget> loadQueryLists(DashboardGroup group, int dashboardId) throws Exception {

        Dashboard dashboard = group.getDashboard(dashboardId);

        List<DashboardWidget> widgets = new ArrayList<>();
        for (List<DashboardWidget> row : dashboard.getRows()) {
            for (DashboardWidget widget : row) {

                if (widget.isQueryList()) {

                    widgets.add(widget);
                }
            }
        }

        return widgets;
    }

    public static void removeListItem(
            User nullableUser, int dashboardId, int widgetId, UUID listItemId) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        removeListItem(group, dashboardId, widgetId, listItemId);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Removes the first item with the UUID and throws when none matches or the widget has no list.
     */
    protected static void removeListItem(
            DashboardGroup group
            , int dashboardId
            , int widgetId
            , UUID listItemId) throws Exception {

        DashboardWidget widget = group.getDashboard(dashboardId).getWidgetInDashboard(widgetId);

        if (widget.getNullableQueryList() != null) {
            Iterator<BookmarkedQuery> iter = widget.getNullableQueryList().iterator();
            while (iter.hasNext()) {

                BookmarkedQuery query = iter.next();
                if (listItemId.equals(query.getUuid())) {
                    iter.remove();
                    return;
                }
            }
        }

        throw new Exception("Item not found");
    }

    public static void updateListItem(
            User nullableUser
            , int dashboardId
            , int widgetId
            , UUID listItemId
            , String listItemJson) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        updateListItem(group, dashboardId, widgetId, listItemId, listItemJson);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Shallow merge as in updateWidget; the rebuilt item replaces the old one at the same index,
     * so list order is kept.
     */
    protected static void updateListItem(
            DashboardGroup group
            , int dashboardId
            , int widgetId
            , UUID listItemId
            , String listItemJson) throws Exception {

        DashboardWidget widget = group.getDashboard(dashboardId).getWidgetInDashboard(widgetId);

        if (widget.getNullableQueryList() != null) {
            for (int i = 0; i < widget.getNullableQueryList().size(); i++) {

                BookmarkedQuery query = widget.getNullableQueryList().get(i);
                if (listItemId.equals(query.getUuid())) {

                    ObjectNode itemObj = query.toJson(true);
                    ObjectNode updateObj = JsonUtils.parseToObject(listItemJson);

                    Iterator<String> keyIter = updateObj.fieldNames();
                    while (keyIter.hasNext()) {

                        String key = keyIter.next();
                        itemObj.put(key, updateObj.get(key));
                    }
                    widget.getNullableQueryList().set(i, BookmarkedQuery.fromJson(itemObj));
                    return;
                }
            }
        }

        throw new Exception("Item does not exist");
    }

    public static void moveListItem(
            User nullableUser
            , int dashboardId
            , int widgetId
            , UUID listItemId
            , int newIdx) throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        moveListItem(group, dashboardId, widgetId, listItemId, newIdx);
        DAO.updateDashboardGroup(group);
    }

    /**
     * The item is taken out before the index is applied, so newIdx counts positions without it,
     * and an index at or past the end appends. Example: for [a,b,c], moving a to 5 gives [b,c,a].
     */
    protected static void moveListItem(
            DashboardGroup group
            , int dashboardId
            , int widgetId
            , UUID listItemId
            , int newIdx) throws Exception {

        if (newIdx < 0) {
            throw new Exception("Invalid index");
        }

        DashboardWidget widget = group.getDashboard(dashboardId).getWidgetInDashboard(widgetId);
        List<BookmarkedQuery> queryList = widget.getNullableQueryList();

        BookmarkedQuery moved = null;
        if (queryList != null) {

            Iterator<BookmarkedQuery> iter = queryList.iterator();
            while (iter.hasNext()) {

                BookmarkedQuery query = iter.next();
                if (listItemId.equals(query.getUuid())) {
                    moved = query;
                    iter.remove();
                    break;
                }
            }

            if (moved != null) {
                if (newIdx >= queryList.size()) {

                    queryList.add(moved);
                } else {
                    queryList.add(newIdx, moved);
                }
                return;
            }
        }

        throw new Exception("Item does not exist");
    }

    public static Constraint addDashboardConstraint(User nullableUser, int dashboardId, String constraintJson)
            throws Exception {

        Constraint constraint = Constraint.fromJsonString(constraintJson);
        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        addDashboardConstraint(group, dashboardId, constraint);
        DAO.updateDashboardGroup(group);
        return constraint;
    }

    /**
     * Creates and attaches the constraint list on first use. The constraint gets id max+1 and is
     * changed in place, so the public caller returns it with its new id.
     */
    protected static Constraint addDashboardConstraint(DashboardGroup group, int dashboardId, Constraint constraint)
            throws Exception {

        List<Constraint> constraints = group.getDashboard(dashboardId).getConstraints();

        if (constraints == null) {

            constraints = new ArrayList<>();
            group.getDashboard(dashboardId).setConstraints(constraints);
        }

        constraint.setId(getNextConstraintListItemId(constraints));

        constraints.add(constraint);
        return constraint;
    }

    public static void removeDashboardConstraint(User nullableUser, int dashboardId, int constraintId)
            throws Exception {

        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        removeDashboardConstraint(group, dashboardId, constraintId);
        DAO.updateDashboardGroup(group);
    }

    /**
     * An unknown constraint id changes nothing, unlike updateDashboardConstraint, which throws.
     */
    protected static void removeDashboardConstraint(DashboardGroup group, int dashboardId, int constraintId)
            throws Exception {

        List<Constraint> constraints = group.getDashboard(dashboardId).getConstraints();

        if (constraints != null) {

            Iterator<Constraint> iter = constraints.iterator();

            while (iter.hasNext()) {
                Constraint c = iter.next();
                if (constraintId == c.getId()) {
                    iter.remove();
                    return;
                }
            }
        }
    }

    public static void updateDashboardConstraint(User nullableUser, int dashboardId, int constraintId
            , String constraintJson)
            throws Exception {

        Constraint constraint = Constraint.fromJsonString(constraintJson);
        DashboardGroup group = DAO.getDashboardGroup(nullableUser);
        updateDashboardConstraint(group, dashboardId, constraintId, constraint);
        DAO.updateDashboardGroup(group);
    }

    /**
     * Only the internal name and operator are copied onto the stored constraint; its id and other
     * fields stay as they were.
     */
    protected static void updateDashboardConstraint(DashboardGroup group, int dashboardId, int constraintId
            , Constraint constraint)
            throws Exception {

        List<Constraint> constraints = group.getDashboard(dashboardId).getConstraints();

        if (constraints != null) {

            Iterator<Constraint> iter = constraints.iterator();

            while (iter.hasNext()) {

                Constraint c = iter.next();
                if (constraintId == c.getId()) {

                    c.setInternalName(constraint.getInternalName());
                    c.setOperator(constraint.getOperator());
                    return;
                }
            }
        }

        throw new Exception("Constraint item does not exist");
    }

    /**
     * Width rule: a widget alone in its row keeps "1" or otherwise becomes "1/2"; widgets in rows
     * of two or more get a null width.
     */
    private static void resetGridWidths(Dashboard dashboard) throws Exception {

        for (List<DashboardWidget> row : dashboard.getRows()) {

            for (DashboardWidget widget : row) {

                if (row.size() == 1) {

                    if (!"1".equals(widget.getWidth())) {
                        widget.setWidth("1/2");
                    }
                } else {
                    widget.setWidth(null);
                }
            }
        }
    }

    /**
     * Reads widget ids from raw JSON and parses them as longs, so an id that is not numeric throws
     * NumberFormatException. Ids of zero or less never raise the maximum; with no ids at all the
     * result is 1.
     */
    private static long getNextWidgetId(ArrayNode rows) {

        long id = 0;

        for(Object o : rows){

            ObjectNode rowObj = (ObjectNode)o;
            for (Object widg : JsonUtils.getArray(rowObj, "widgets")) {

                ObjectNode widgetObj = (ObjectNode)widg;
                String widgId = ContentPackUtil.getIdFromJson(widgetObj);
                if (widgId != null) {
                    long longId = Long.parseLong(widgId);
                    if (longId > id) {
                        id = longId;
                    }
                }
            }
        }
        return id + 1;
    }

    /**
     * Returns one more than the largest widget id in the dashboard, or 1 for an empty dashboard.
     */
    private static int getNextWidgetId(Dashboard dashboard) {

        int id = 0;

        for(List<DashboardWidget> widgets : dashboard.getRows()){

            for(DashboardWidget widget : widgets){

                if(widget.getId() > id){
                    id = widget.getId();
                }
            }
        }
        return id + 1;
    }

    /**
     * Returns one more than the largest dashboard id in the group, or 1 for an empty group.
     */
    private static int getNextDashboardId(DashboardGroup group){

        int id = 0;

        for(Dashboard db : group.getDashboards()){

            if(db.getId() > id){
                id = db.getId();
            }
        }
        return id + 1;
    }

    /**
     * Numbering starts after the largest existing item id, so existing ids are kept. Example: with
     * one item at low bits 2 and two without ids, these get (0,3) and (0,4).
     */
    private static void insertListDataIds(ObjectNode widgetObj){

        ArrayNode listData = JsonUtils.getArray(widgetObj, "listData");
        if(listData != null){

            int queryId = getNextListItemId(listData);
            for(Object item : listData){

                ObjectNode itemObj = (ObjectNode)item;
                String id = ContentPackUtil.getIdFromJson(itemObj);
                if(id == null){

                    itemObj.put("itemId", new UUID(0L, queryId).toString());
                    queryId++;
                }
            }
        }
    }

    /**
     * Unlike the JSON variant, this renumbers every item from 1 and replaces any UUIDs already
     * present.
     */
    private static void insertListDataIds(DashboardWidget widget){

        if(widget.isQueryList()){

            int queryId = 1;
            for(BookmarkedQuery query : widget.getNullableQueryList()){

                query.setUuid(new UUID(0L, queryId));
                queryId++;
            }
        }
    }

    /**
     * Each id is parsed with UUID.fromString, which throws IllegalArgumentException for a string
     * that is not a UUID; only the low 64 bits are compared.
     */
    private static int getNextListItemId(ArrayNode listData){

        int id = 0;

        for(Object o : listData){

            ObjectNode itemObj = (ObjectNode)o;
            String queryId = ContentPackUtil.getIdFromJson(itemObj);
            if(queryId != null){
                long longId = UUID.fromString(queryId).getLeastSignificantBits();
                if(longId > id){
                    id = (int)longId;
                }
            }
        }
        return id + 1;
    }

    /**
     * Expects a non-null query list; addQueryToList creates it before calling this.
     */
    private static int getNextListItemId(DashboardWidget queryList){

        int id = 0;

        for(BookmarkedQuery query : queryList.getNullableQueryList()){

            if(query.getUuid().getLeastSignificantBits() > id){
                id = (int)query.getUuid().getLeastSignificantBits();
            }
        }
        return id + 1;
    }

    private static int getNextConstraintListItemId(List<Constraint> constraintList) {

        int id = 0;

        for (Constraint c : constraintList) {

            if (c.getId() > id) {
                id = c.getId();
            }
        }
        return id + 1;
    }

    /**
     * The content pack id "shared" maps to a null user after the shared-edit permission check, and
     * any other id returns the given user after the user-edit check. Each check runs only when its
     * restrict flag is set. Example: "shared" with restrictSharedAccess and no shared-edit right
     * throws "Access denied".
     */
    public static User userFromContentPackId(
            User user
            , String contentPackId
            , boolean restrictUserAccess
            , boolean restrictSharedAccess) throws Exception {

        User nullableUser = "shared".equals(contentPackId) ? null : user;

        if (nullableUser == null) {

            if (!user.getCanEditSharedDashboards() && restrictSharedAccess) {
                throw new Exception("Access denied");
            }
        } else if (!user.getCanEditUserDashboards() && restrictUserAccess) {
            throw new Exception("Access denied");
        }

        return nullableUser;
    }
}
