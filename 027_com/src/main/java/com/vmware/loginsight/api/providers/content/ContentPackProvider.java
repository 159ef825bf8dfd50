/*
 * Serves content pack and user content operations for the API layer through one shared, lazily
 * created instance. Import runs in a fixed order: optional preparation and rebuild, then cloning
 * of dashboards, bookmarked queries, alerts and extracted fields into the user's content, then an
 * audit entry. The other methods read or remove a user's queries, fields and dashboards, export
 * user content as a content pack, and look up or delete installed packs through a static DAO.
 * Metadata is returned either as Jackson nodes or as response objects from this package.
 */
package com.vmware.loginsight.api.providers.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.contentpack.Dashboard;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.BookmarkedQueryDAO;
import com.vmware.loginsight.database.dao.ContentPackDAO;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.contentpack.ContentPackExportHelper;
import com.vmware.loginsight.web.contentpack.ContentPackFieldsHelper;
import com.vmware.loginsight.web.contentpack.UserContentBuilder;
import com.vmware.loginsight.web.dashboard.DashboardEditor;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class ContentPackProvider {
    private static Logger logger = CustomLogger.getLogger(ContentPackProvider.class);

    /**
     * One DAO instance is shared by every call on the singleton for installed content pack lookups
     * and deletes; the per-user DAOs are created fresh in each method.
     */
    private static final ContentPackDAO contentPackDAO = new ContentPackDAO();
    private static final AuditLogger auditLogger = new AuditLogger();
    private static ContentPackProvider instance = null;

    private ContentPackProvider() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; every later call returns
     * the same object.
     */
    public static synchronized ContentPackProvider getInstance() {
        if (instance == null) {
            instance = new ContentPackProvider();
        }
        return instance;
    }

    /**
     * Used to import a given content pack as user content for a given user. This method can optionally either
     * 1) prepare the content pack and rebuild it as user content before cloning, or
     * 2) clone the content as is for that user.
     *
     * @param cp
     * @param user
     * @param needPrepare
     * @param requester
     * @throws Exception
     */
    public void importContentForUser(ContentPack cp, User user, boolean needPrepare, RBACUser requester) throws Exception {
        // When preparation is requested, the pack is cleaned and filled with fields, turned into
        // user content JSON and parsed back, so every cloning step below works on the rebuilt
        // object, not on the caller's.
        if (needPrepare) {
            prepareContentPack(cp, user);
            String userContentJson = cp.toUserContentJsonString("user",false);
            cp = ContentPack.fromJsonString(userContentJson);
        }

        //We clone the dashboards into user content as is (clones dashboards as-is from content for that user)
        DashboardEditor.cloneDashboardsToUser(cp, user);

        // Each clone step sets the user as owner and saves items one at a time. A failing query or
        // alert save propagates, so the later steps and the audit entry are skipped while items
        // already saved stay in the database.
        ContentPackProvider.getInstance().cloneBookmarkedQueriesToUser(cp, user);
        ContentPackProvider.getInstance().cloneAlertsToUser(cp, user);
        ContentPackProvider.getInstance().cloneExtractedFieldsToUser(cp, user);

        // Written only after all cloning steps return; a null user is logged with an empty name.
        auditLogger.logAudit("Imported content pack into user content for user " + (user != null ? user.getUserName() : ""), requester);
        logger.info("Content pack imported for user with user name " + (user != null ? user.getUserName() : "[undifined]") + " as user content, " + ContentPackUtil.contentPackInfo(cp));
    }

    /**
     * Prepares a content pack for import as user content for the given user.
     * @param cp
     * @param user
     * @throws Exception
     */
    public void prepareContentPack(ContentPack cp, User user) throws Exception {

        // Agent classes are cleared before fields are gathered, so they are not carried into the
        // user's content.
        cp.clearAgentClasses();

        // Fields referenced by the pack's content are added first; the import preparation that
        // follows runs on the pack including them.
        ContentPackFieldsHelper.addFieldsFromContent(cp);

        ContentPackFieldsHelper.prepareContentPackForImport(cp, user);
    }

    /**
     * Changes the owner of each query object in the pack in place. The first save that fails is
     * logged by name and rethrown, which stops the loop with earlier queries already stored.
     */
    public void cloneBookmarkedQueriesToUser(ContentPack cp, User user) throws CassandraException {
        for (BookmarkedQuery query : cp.getQueries()) {
            query.setOwner(user);
            try {
                new BookmarkedQueryDAO().saveBookmarkedQuery(query);
            } catch (CassandraException e) {
                logger.error("Failed to write query '" + query.getName() + "' to database");
                throw e;
            }
        }
    }

    /**
     * Returns true only when the query existed and was deleted; a missing query returns false and
     * writes nothing. A malformed id string makes UUID.fromString throw before any database call.
     */
    public boolean removeBookmarkedQuery(User nullableUser, String bookmarkedQueryId) throws CassandraException {
        BookmarkedQueryDAO dao = new BookmarkedQueryDAO();
        if (dao.getBookmarkedQuery(nullableUser, UUID.fromString(bookmarkedQueryId)) != null) {
            dao.deleteBookmarkedQuery(nullableUser, UUID.fromString(bookmarkedQueryId));
            return true;
        }
        return false;
    }

    /**
     * Produces an object such as {"bookmarkedQueries":[{"name":"q1","id":"<uuid>"}]}; with no
     * queries the array is empty.
     */
    public ObjectNode getBookmarkedQueriesMetadata(User nullableUser) throws CassandraException {
        ObjectNode node = JsonUtils.newObject();
        ObjectMapper mapper = new ObjectMapper();
        List<BookmarkedQuery> list = new BookmarkedQueryDAO().getBookmarkedQueries(nullableUser);

        // Each query becomes a small node with its name and UUID string; the stream's Object array
        // is converted to an ArrayNode and its elements copied into the new "bookmarkedQueries"
        // array.
        ArrayNode array = (ArrayNode) mapper.valueToTree(list.stream().map(item -> {
            ObjectNode childNode = JsonUtils.newObject(); childNode.put("name", item.getName()); childNode.put("id", item.getUuid().toString());  return childNode; }).toArray());
        node.putArray("bookmarkedQueries").addAll(array);

        return node;
    }

    /**
     * Same pattern as the bookmarked queries: owner set in place, first failing save logged and
     * rethrown.
     */
    public void cloneAlertsToUser(ContentPack cp, User user) throws CassandraException {
        for (Alert alert : cp.getAlerts()) {
            alert.setOwner(user);
            try {
                new AlertDAO().saveAlert(alert);
            } catch (CassandraException e) {
                logger.error("Failed to write alert '" + alert.getName() + "' to database");
                throw e;
            }
        }
    }

    /**
     * Fields are marked as not coming from a content pack and given the user as owner before
     * saving.
     */
    public void cloneExtractedFieldsToUser(ContentPack cp, User user) throws CassandraException {
        for (ExtractedField extractedField : cp.getFields()) {
            extractedField.setFromContentPack(false);
            extractedField.setOwner(user);
            extractedField.setDisplayName(extractedField.getDisplayName());
            try {
                new ExtractedFieldDAO().saveExtractedField(extractedField);
            } catch (CassandraException e) {
                // Unlike queries and alerts, a failed field save is only logged and the loop moves
                // on, so one bad field does not stop the import.
                logger.info("Field was not imported: " + e.getMessage());
            }
        }
    }

    /**
     * Same shape as the query listing, under "extractedFields", with each field's display name and
     * saved id; the false argument is passed to the DAO unchanged.
     */
    public ObjectNode getExtractedFieldsMetadata(User nullableUser) throws CassandraException {
        ObjectNode node = JsonUtils.newObject();
        ObjectMapper mapper = new ObjectMapper();
        List<ExtractedField> list = new ExtractedFieldDAO().getExtractedFields(nullableUser, false);

        ArrayNode array = (ArrayNode) mapper.valueToTree(list.stream().map(item -> {
            ObjectNode childNode = JsonUtils.newObject(); childNode.put("name", item.getDisplayName()); childNode.put("id", item.getSavedId().toString());  return childNode; }).toArray());
        node.putArray("extractedFields").addAll(array);
        return node;
    }

    /**
     * Returns false without writing anything when no dashboard in the user's group has the given
     * UUID.
     */
    public boolean removeDashboard(User nullableUser, UUID dashboardId) throws CassandraException {
        DashboardGroupDAO dao = new DashboardGroupDAO();
        DashboardGroup group = dao.getDashboardGroup(nullableUser);

        // Matches by UUID equality; for a group holding A, B and C with dashboardId equal to B,
        // the kept list is A and C.
        Predicate<Dashboard> predicate = item -> item.getUuid().equals(dashboardId);

        if (group.getDashboards().stream().anyMatch(predicate)) {

            // The dashboards left after removing the matches are set as the first section's list
            // before the group is written back.
            group.getSections().get(0).setDashboards(
                    group.getDashboards().stream().filter(predicate.negate()).collect(Collectors.toList()));

            dao.updateDashboardGroup(group);
            return true;
        }

        return false;
    }

    /**
     * Lists the id and name of each dashboard in the user's dashboard group, in group order.
     */
    public DashboardsMetadataResponse getDashboardsMetadata(User nullableUser) throws CassandraException {
        List<Dashboard> list = new DashboardGroupDAO().getDashboardGroup(nullableUser).getDashboards();

        return DashboardsMetadataResponse.extractDashboardsMetadata(list);
    }

    /**
     * Builds a content pack from every user content type except alerts, so exported user content
     * never contains alerts. The namespace argument is used only by the final export adjustment.
     */
    public ContentPack loadUserContent(User user, String namespace) throws Exception {
        ContentPack cp = UserContentBuilder.getUserContentPack(
                user,
                Arrays.stream(UserContentBuilder.ContentType.values())
                        .filter(str -> !str.equals(UserContentBuilder.ContentType.ALERTS))
                        .collect(Collectors.toList()),
                ContentPackUtil.getUserContentNameUser(), true);

        // The content version is always set to 1.0, whatever the builder produced.
        cp.setContentVersion("1.0");

        //Adding user content fields to content pack before exporting
        ContentPackFieldsHelper.addFieldsFromContent(cp);

        // The adjusted pack returned here replaces the local reference, so fields must already be
        // added before this call.
        cp = ContentPackExportHelper.adjustContentPackForExport(cp, ContentPackUtil.getUserContentNameUser(), namespace);

        logger.info("User content exported as a content pack for user with user name " + (user != null ? user.getUserName() : "[Undefined]") + ContentPackUtil.contentPackInfo(cp));
        return cp;
    }

    /**
     * A namespace with no stored pack fails with a NOT_FOUND ApiProvidersException and nothing is
     * deleted.
     */
    public void deleteContentPack(String namespace, RBACUser requester) throws CassandraException, ApiProvidersException {
        // Loaded before deleting so the log and audit message can still describe the pack
        // afterwards.
        ContentPack cp = contentPackDAO.getContentPack(namespace);
        if (cp == null) {
            String errorMessage = "Content Pack with requested namespace( " + namespace + " ) not found";
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
        } else {
            // Log and audit entries are written only after the delete returns without an
            // exception.
            contentPackDAO.deleteContentPack(namespace);
            String message = "Content pack deleted, " + ContentPackUtil.contentPackInfo(cp);
            logger.info(message);
            auditLogger.logAudit(message, requester);
        }
    }

    /**
     * Same NOT_FOUND rule as delete; the stored pack is returned as a JSON node.
     */
    public ObjectNode getContentPack(String namespace) throws CassandraException, ApiProvidersException {
        ContentPack cp = contentPackDAO.getContentPack(namespace);
        if (cp == null) {
            String errorMessage = "Content Pack with requested namespace( " + namespace + " ) not found";
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
        }
        return cp.toContentPackJson(true);
    }

    /**
     * Passes every installed pack to the list builder, which sorts them by name.
     */
    public ContentPacksResponse.ContentPackListResponse getContentPacksMetadata() throws CassandraException {
        Iterable<ContentPack> cps = contentPackDAO.getAllContentPacks().values();
        return ContentPacksResponse.ContentPackListResponse.extractContentPacks(cps);
    }

    /**
     * Lists id and name of the dashboards of one installed pack, failing with NOT_FOUND when the
     * namespace is unknown.
     */
    public DashboardsMetadataResponse getContentPackDashboardsMetadata(String namespace) throws CassandraException, ApiProvidersException {
        ContentPack cp = contentPackDAO.getContentPack(namespace);
        if (cp == null) {
            String errorMessage = "Content Pack with requested namespace( " + namespace + " ) not found";
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
        }
        return DashboardsMetadataResponse.extractDashboardsMetadata(cp.getDashboardGroup().getDashboards());
    }

    /**
     * Covers all installed packs at once, one entry per pack with its dashboards.
     */
    public ContentPackDashboardsMetadataResponse getAllContentPackDashboardsMetadata() throws CassandraException {
        return ContentPackDashboardsMetadataResponse.extractContentPackDashboardsMetadata(contentPackDAO.getAllContentPacks());
    }
}
