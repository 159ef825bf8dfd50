/*
 * Builds content packs from stored user or shared content: dashboards, bookmarked queries, alerts,
 * extracted fields and agent class configs. Every overload passes through buildUserContentPack,
 * where a null user means shared content and only the requested content types are loaded. The
 * String overloads also serialize the pack, labelled "user" or "shared". getContentTypes decides
 * the default types and leaves out agent classes for users who cannot view administration.
 * getContentPackById maps "user" and "shared" to dashboard packs and treats any other id as the
 * namespace of a cached content pack.
 */
package com.vmware.loginsight.web.contentpack;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentClassId;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.BookmarkedQuery;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.contentpack.DashboardGroup;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.BookmarkedQueryDAO;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.config.UIConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class UserContentBuilder
{
    /**
     * Selects the sections buildUserContentPack loads. A type that is not selected gives a null
     * dashboard group or an empty list.
     */
    public enum ContentType {
        ALERTS,
        FIELDS,
        DASHBOARDS,
        QUERIES,
        AGENT_CLASSES,
    }

    public static ContentPack getUserContentPack(User user)
        throws
            Exception
    {
        // Shared fields are included by default.
        return getUserContentPack(user, true);
    }

    public static ContentPack getUserContentPack(User user, boolean includeSharedFields)
        throws
            Exception
    {
        // The default content types depend on whether the user can view administration.
        return getUserContentPack(user, getContentTypes(user), ContentPackUtil.getUserContentNameUser(), includeSharedFields);
    }

    public static ContentPack getUserContentPack(User user, Collection<ContentType> contentTypesToInclude, String name, boolean includeSharedFields)
        throws
            Exception
    {
        return buildUserContentPack(user, name, contentTypesToInclude, includeSharedFields);
    }

    public static String getUserContentPackJson(User user)
        throws
            Exception
    {
        return getUserContentPackJsonObject(user).toString();
    }

    public static ObjectNode getUserContentPackJsonObject(User user)
        throws
            Exception
    {
        return getUserContentPack(user).toUserContentJson("user", false);
    }

    public static String getUserContentPackJson(User user,  boolean includeSharedFields)
            throws
            Exception
    {
        return getUserContentPack(user, includeSharedFields).toUserContentJsonString("user", false);
    }

    public static String getUserContentPackJson(User user, Collection<ContentType> contentTypesToInclude, String name, boolean includeSharedFields)
        throws
            Exception
    {
        return getUserContentPack(user, contentTypesToInclude, name, includeSharedFields).toUserContentJsonString("user", false);
    }

    public static ContentPack getSharedUserContentPack(User user)
        throws
            Exception
    {
        // The user only decides which content types are included. The content itself is loaded
        // with a null user, so it is the shared content.
        return getSharedUserContentPack(getContentTypes(user), ContentPackUtil.getUserContentNameShared());
    }

    public static ContentPack getSharedUserContentPack()
        throws
            Exception
    {
        // With a null user, getContentTypes keeps all five content types, including agent classes.
        return getSharedUserContentPack(null);
    }

    public static ContentPack getSharedUserContentPack(Collection<ContentType> contentTypesToInclude, String name)
        throws
            Exception
    {
        return buildUserContentPack(null, name, contentTypesToInclude, true);
    }

    public static String getSharedUserContentPackJson(User user)
        throws
            Exception
    {
        return getSharedUserContentPack(user).toUserContentJsonString("shared", false);
    }

    public static String getSharedUserContentPackJson(Collection<ContentType> contentTypesToInclude, String name)
        throws
            Exception
    {
        return getSharedUserContentPack(contentTypesToInclude, name).toUserContentJsonString("shared", false);
    }

    public static ContentPack getUserDashboards(User user)
        throws
            Exception
    {
        // Only dashboards are loaded. The includeSharedFields flag has no effect because FIELDS is
        // not requested.
        return getUserContentPack(user, Arrays.asList(ContentType.DASHBOARDS), ContentPackUtil.getDashboardNameUser(), false);
    }

    public static String getUserDashboardsJson(User user)
            throws
            Exception
    {
        return getUserDashboards(user).toUserContentJsonString("user", false);
    }

    public static ContentPack getSharedDashboards()
        throws
            Exception
    {
        return getSharedUserContentPack(Arrays.asList(ContentType.DASHBOARDS), ContentPackUtil.getDashboardNameShared());
    }

    public static String getSharedDashboardsJson()
        throws
        Exception
    {
        return getSharedDashboards().toUserContentJsonString("shared", false);
    }

    /**
     * Each DAO is created and queried only when its content type is requested. The user is passed
     * through as given, and null selects shared content.
     */
    private static ContentPack buildUserContentPack(
                                                    User nullableUser,
                                                    String contentPackName,
                                                    Collection<ContentType> contentTypesToInclude,
                                                    boolean includeSharedFields
                                                    )
        throws
            Exception
    {
        DashboardGroup dashboardGroup = null;
        if (contentTypesToInclude.contains(ContentType.DASHBOARDS)) {
            DashboardGroupDAO dashboardDAO = new DashboardGroupDAO();
            dashboardGroup = dashboardDAO.getDashboardGroup(nullableUser);
        }
        List<BookmarkedQuery> queryList = new ArrayList<>();
        if (contentTypesToInclude.contains(ContentType.QUERIES)) {
            BookmarkedQueryDAO bookmarkDAO = new BookmarkedQueryDAO();
            queryList = bookmarkDAO.getBookmarkedQueries(nullableUser);
        }
        List<Alert> alertList = new ArrayList<>();
        if (contentTypesToInclude.contains(ContentType.ALERTS)) {
            AlertDAO alertDAO = new AlertDAO();
            // A null user loads alerts through the no-argument getAllAlerts, while a given user
            // loads that user's alerts.
            if (nullableUser == null) {
                alertList = alertDAO.getAllAlerts();
            } else {
                alertList = alertDAO.getAllAlerts(nullableUser);
            }
        }
        List<ExtractedField> fieldList = new ArrayList<>();
        if (contentTypesToInclude.contains(ContentType.FIELDS)) {
            ExtractedFieldDAO extractedFieldDAO = new ExtractedFieldDAO();
             // Loads the user's fields, or the shared ones when the user is null. For a real user
             // with includeSharedFields, the shared fields are added after the user's own, and
             // nothing removes duplicates.
             fieldList.addAll(extractedFieldDAO.getExtractedFields(nullableUser, false));
             if (nullableUser != null && includeSharedFields) {
                 fieldList.addAll(extractedFieldDAO.getExtractedFields(null, false));
             }
        }
        List<AgentClassConfig> agentClassList = new ArrayList<>();
        if (contentTypesToInclude.contains(ContentType.AGENT_CLASSES)) {
            // The class map is a TreeMap, so agent classes are added in key order.
            TreeMap<AgentClassId, AgentClassConfig> classMap = UIConfigManager.getCollectionAgentConfig().getClassMap();
            for (AgentClassConfig cls : classMap.values()) {
                agentClassList.add(cls);
            }
        }
        return ContentPackUtil.buildContentPack(dashboardGroup, queryList, alertList, fieldList, agentClassList, contentPackName, null);
    }

    /**
     * Returns a new, changeable list of all content types. Agent classes are removed only for a
     * non-null user who cannot view administration.
     */
    private static Collection<ContentType> getContentTypes(User nullableUser) {
        Collection<ContentType> arr = new ArrayList<>(Arrays.asList(ContentType.values()));
        if (nullableUser != null && !nullableUser.getCanViewAdministration()) {
            arr.remove(ContentType.AGENT_CLASSES);
        }
        return arr;
    }

    /**
     * The id is compared with equals, so it must not be null. ownerId is used only for the "user"
     * id, to load that user's dashboards.
     */
    public static final ContentPack getContentPackById(String contentPackId, UUID ownerId) throws Exception {
        ContentPack cp;
        if (contentPackId.equals("user")){
            RBACUser rbacUser = new RBACUserDAO().getUser(ownerId);
            User user = User.fromRBACUser(rbacUser);
            cp = UserContentBuilder.getUserDashboards(user);
        } else if (contentPackId.equals("shared")) {
            cp = UserContentBuilder.getSharedDashboards();
        }
        else {
            // Any other id is looked up as a namespace in the refreshed content pack cache, and
            // whatever the cache returns is passed back.
            cp = ContentPackManager.getAndRefreshCache().getContentPackByNamespace(contentPackId);
        }
        return cp;
    }
}
