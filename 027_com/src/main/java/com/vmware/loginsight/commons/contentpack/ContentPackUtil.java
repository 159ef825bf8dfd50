/*
 * Gathers the shared content pack constants (JSON keys, file names, the export format version and
 * the framework level) together with static helpers for validating, building and describing
 * content packs. isValidContentPack parses the raw text, then checks fields in a fixed order and
 * returns the first failure as a code plus localized message. It relies on
 * versionNumbersFromVersionString and isFullySupported for the format version and on Long.decode
 * for the framework. nameContentPack writes the export version and a hex-encoded framework, which
 * Long.decode reads back during validation. The remaining helpers load and compare the bundled
 * default dashboard, Base64-encode icons and resolve localized names.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonParser;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members; every method takes what it needs as arguments, and the only state is
 * the constants and the logger.
 */
public class ContentPackUtil {
    
    private static Logger logger = CustomLogger.getLogger(ContentPackUtil.class);
    
    /**
     * Result codes of isValidContentPack. Only SUCCESS is paired with a null message; every other
     * code comes with a localized explanation.
     */
    public enum ValidateCode {
        SUCCESS, 
        PARSER_ERROR, 
        MISSING_FIELD, 
        INVALID_VALUE,
        FRAMEWORK_ERROR,
        FUTURE_VERSION
    }
    
    /* 
     * The content pack format version that this code can fully support.
     * Content packs with a newer format version are rejected unless the caller
     * explicitly allows installing future versions.
     */
    public static final int CONTENT_PACK_MAJOR_VERSION = 2;
    public static final int CONTENT_PACK_MINOR_VERSION = 4;
    /**
     * Evaluates to "2.4"; nameContentPack stamps this string as the format version of every pack
     * it names.
     */
    public static final String CONTENT_PACK_EXPORT_VERSION = CONTENT_PACK_MAJOR_VERSION+ "." + CONTENT_PACK_MINOR_VERSION;

    /*
     * The latest version of the content pack framework that this code can fully support.
     * Content packs declaring a newer framework are rejected.
     */
    public static final long CONTENT_PACK_FRAMEWORK = 2500;
    
    /**
     * The path entries for the various components of a content pack.
     */
    public static final String CONTENT_FILE = "content.json";
    public static final String CONTENT_BAK_FILE = "content.bak";

    /**
     * The JSON keys used in a content pack.
     */
    public static final String JSON_NAME = "name";
    public static final String JSON_NAMESPACE = "namespace";
    public static final String JSON_FORMAT_VERSION = "version";
    public static final String JSON_CONTENT_VERSION = "contentVersion";
    public static final String JSON_AUTHOR = "author";
    public static final String JSON_URL = "url";
    public static final String JSON_INFO = "info";
    public static final String JSON_AUTO_UPDATE = "autoUpdate";
    public static final String JSON_INSTRUCTIONS = "instructions";
    public static final String JSON_UPGRADE_INSTRUCTIONS = "upgradeInstructions";
    public static final String JSON_ICON = "icon";
    public static final String JSON_FRAMEWORK = "framework";

    /**
     * The JSON keys used to store IDs and UUIDs in content pack as well as exported items.
     */
    public static final String JSON_ICON_URL = "iconUrl";
    public static final String JSON_ID = "itemId";
    public static final String JSON_UUID = "itemUuid";
    public static final String JSON_OWNER_ID = "ownerId";
    public static final String JSON_VALUE = "value";
    public static final String JSON_CONTENT_PACK_ID = "contentPackId";
    
    /**
     * The JSON keys used in the dashboard group part of a content pack.
     */
    public static final String JSON_DASHBOARD_SECTIONS = "dashboardSections";
    public static final String JSON_HEADER = "header";
    public static final String JSON_VIEWS = "views";
    public static final String JSON_ROWS = "rows";
    public static final String JSON_CONSTRAINTS = "constraints";
    public static final String JSON_OPERATOR = "operator";
    public static final String JSON_WIDGETS = "widgets";
    public static final String JSON_WIDGET_TYPE = "widgetType";
    public static final String JSON_CHART_TYPE = "chartType";
    public static final String JSON_CHART_OPTIONS = "chartOptions";
    public static final String JSON_CHART_OPTION_DOUBLE_GROUP_BY_MULTI_SERIES  = "doublegroupbymultiseries";
    public static final String JSON_GRID_WIDTH = "gridWidth";
    public static final String JSON_HIDE_INTERACTIVE_LINK = "hideInteractiveLink";
    public static final String JSON_LIST_TYPE = "listType";
    public static final String JSON_LIST_DATA = "listData";
    public static final String JSON_TABLE_COLS = "columns";
    public static final String JSON_VIEW_OPTIONS = "options";
    /**
     * The JSON field for the table column width in a dashboard.
     */
    public static final String JSON_FIELD_TABLE_COL_WIDTH = "width";
    
    /**
     * The JSON field for constraint plugins in a query in a dashboard or stand-alone
     */
    public static final String JSON_CONSTRAINT_PLUGIN = "plugin";

    
    /**
     * Queries
     */
    /* Top JSON field to store the list of queries of a dashboard group or content pack */
    public static final String JSON_QUERIES = "queries"; 
    /* Query fields to store the actual query strings for a Chart, Message or Table */
    public static final String JSON_CHART_QUERY = "chartQuery"; 
    public static final String JSON_MESSAGE_QUERY = "messageQuery"; 
    public static final String JSON_TABLE_QUERY = "tableQuery"; 

    
    /**
     * The JSON keys used in the alert part of a content pack.
     */
    public static final String JSON_ALERTS = "alerts";
    public static final String JSON_ALERT_TYPE = "alertType";
    public static final String JSON_HIT_COUNT = "hitCount";
    public static final String JSON_HIT_OPERATOR = "hitOperator";
    public static final String JSON_SEARCH_PERIOD = "searchPeriod";
    public static final String JSON_SEARCH_INTERVAL = "searchInterval";
    public static final String JSON_ALERT_RECOMMENDATION = "recommendation";

    /**
     * The JSON keys used in the vROps adapter kind part of a content pack.
     */
    public static final String JSON_VROPS_ADAPTER_KIND = "vropsAdapterKindKey";
    public static final String JSON_VROPS_RESOURCE_KIND = "vropsResourceKindKey";
    public static final String JSON_VROPS_COMBINER = "vropsPropertyMapCombiner";
    public static final String JSON_VROPS_COMBINE_ANY = "any";
    public static final String JSON_VROPS_COMBINE_ALL = "all";
    public static final String JSON_VROPS_PROP_MAP = "vropsPropertyMap";
    public static final String JSON_VROPS_FIELD_NAME = "fieldName";
    public static final String JSON_VROPS_PROP_NAME = "propertyName";
    public static final String JSON_VROPS_COMPARATOR = "compare";
    public static final String JSON_VROPS_CONTAINS = "contains";
    public static final String JSON_VROPS_CONTAINED = "contained";
    public static final String JSON_VROPS_MATCH = "match";

    /**
     * The JSON keys used in the field part of a content pack.
     */
    public static final String JSON_EXTRACTED_FIELDS = "extractedFields";
    public static final String JSON_DISPLAY_NAME = "displayName";
    public static final String JSON_DISPLAY_NAMESPACE = "displayNamespace";
    public static final String JSON_PRE_CONTEXT = "preContext";
    public static final String JSON_POST_CONTEXT = "postContext";
    public static final String JSON_REGEX_VALUE = "regexValue";
    public static final String JSON_INTERNAL_NAME = "internalName";
    public static final String JSON_EXTRACTED_FIELD_CONSTRAINTS = "constraints";
    
    /**
     * The JSON keys used in the aliasfield part of a content pack.
     */
    public static final String JSON_ALIAS_FIELDS = "aliasFields";
    public static final String JSON_ALIAS_FIELD_NAME = "name";
    public static final String JSON_ALIAS_FIELD_SEARCH_FIELD = "searchField";
    public static final String JSON_ALIAS_FIELD_ALIASES = "aliases";
    public static final String JSON_ALIAS_KEY = "key";
    public static final String JSON_ALIAS_VALUE = "value";
    public static final String JSON_ALIAS_RULES = "aliasRules";   
    public static final String JSON_ALIAS_RULE_NAME = "name";
    public static final String JSON_ALIAS_RULE_FILTER = "filter";
    public static final String JSON_ALIAS_RULE_KEY = "keyField";
    public static final String JSON_ALIAS_RULE_VALUE = "valueField";
    public static final String JSON_ALIAS_RULE_ALIAS = "aliasFieldName";
    public static final String JSON_ALIAS_RULE_ASSOCIATIONS = "associatedFields";

    /**
     * Namespace names for user content.
     */
    public static final String USER_CONTENT_ID_USER = "user";
    public static final String USER_CONTENT_ID_SHARED = "shared";
    
    public static final String JSON_AGENT_CLASSES = "agentClasses";
    public static final String JSON_AGENT_CONFIG = "agentConfig";
    
    /*
     * Special namespace holding fields that queries and alerts depend on
     * but that were not installed with a content pack of their own.
     */
    
    public static final String ORPHAN_FIELD_NAMESPACE = "c8722485-fee1-11e2-83b7-20c9d047d7a7";
    /**
     * Resolved once, when the class is initialised, so it keeps whatever message I18nUtil returned
     * at that moment.
     */
    public static final String ORPHAN_FIELD_DISPLAY_NAMESPACE = I18nUtil.getMessage(
            "com.vmware.loginsight.commons.contentpack.ContentPackUtil.orphanNamespace");
    
    /**
     * Skips null values so that the key is left out entirely rather than written as a JSON null.
     */
    public static void putSafeJson(ObjectNode target, String key, String nullableValue) {
        if (nullableValue != null) {
            target.put(key, nullableValue);
        }
        // else simply don't add this key-value pair
    }
    
    /**
     * JsonNode overload of the method above; a null node is skipped, but a NullNode is not null
     * and is stored.
     */
    public static void putSafeJson(ObjectNode target, String key, JsonNode nullableValue) {
        if (nullableValue != null) {
            target.set(key, nullableValue);
        }
        // else simply don't add this key-value pair
    }
    
    /**
     * Reads "itemId" first and falls back to "id" when that key is missing or holds JSON null. A
     * numeric id such as 12 comes back as the text "12". Returns null when neither key gives a
     * value or the text is empty according to StringUtils.empty.
     */
    public static String getIdFromJson(JsonNode obj) {
        JsonNode id = obj.get(JSON_ID);
        if(id == null || id.isNull()) {
            // fall back to the plain "id" key
            id = obj.get("id");
        }
        
        if(id == null || id.isNull()) {
            return null;
        } else {
            String str = id.asText();
            if(StringUtils.empty(str)) {
                return null;
            } else {
                return str;
            }
        }
    }

    /**
     *
     * @param contentJson    the contents of a content pack
     * @return  pair of validity code and (if appropriate) a human-readable message about the error
     */
    public static Pair<ValidateCode, String> isValidContentPack(String contentJson, boolean installFutureVersion) {

        ObjectNode obj;
        try {
            // sanity check: try loading as valid JSON
            JsonParser parser = new JsonParser();
            // The parse result is discarded. Only whether Gson's parser throws matters; any
            // exception here becomes PARSER_ERROR.
            parser.parse(contentJson);
            obj = null;
        } catch (Exception e) {
            logger.info("gson.JsonParser() unable to parse file as content pack");

            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.PARSER_ERROR, 
                    I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
        }
        
        try {
            // The text is parsed a second time, into the Jackson ObjectNode that every later check
            // reads.
            obj = JsonUtils.parseToObjectWithException(contentJson);
        } catch (Exception e) {
            logger.info("Unable to parse file as content pack");

            return new Pair<ContentPackUtil.ValidateCode, String> 
                (ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
        }

        // validate the content pack
        // the contentversion field is optional
        if (obj.get(JSON_NAME) == null) {
            logger.info("Invalid content pack, missing 'name'");
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.MISSING_FIELD, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackName"));
        } else if (obj.get(JSON_NAMESPACE) == null) {
            logger.info("Invalid content pack, missing 'namespace'");
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.MISSING_FIELD, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackNamespace"));
        } 
        
        String namespace = JsonUtils.getString(obj, JSON_NAMESPACE);
        // "user" and "shared" are kept for the namespaces of user content, so a pack may not claim
        // either one.
        if (USER_CONTENT_ID_USER.equals(namespace) || USER_CONTENT_ID_SHARED.equals(namespace)) {
            logger.info("Invalid content pack, namespace is restricted name: " + namespace);
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.INVALID_VALUE, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileInvalidContentPackNamespace"));
        }
        // The format rules for namespaces are delegated to ContentPackValidator.
        if (!ContentPackValidator.isValidNamespace(namespace)) {
            logger.info("Invalid content pack, namespace is not legal: " + namespace);
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.INVALID_VALUE, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileInvalidNamespaceFormat"));
        }
        
        if (obj.get(JSON_FORMAT_VERSION) == null) {
            logger.info("Invalid content pack, missing 'version'");
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.MISSING_FIELD, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackFormatVersion"));
        }
        
        // Needs exactly "major.minor" with integer parts. "2.4" gives (2,4), while "2", "2.4.1" or
        // "2.x" give null and lead to PARSER_ERROR.
        Pair<Integer, Integer> version = versionNumbersFromVersionString(JsonUtils.getString(obj, JSON_FORMAT_VERSION));
        if (version == null) {
            logger.info("Content pack format version is not recognized: " + obj.get(JSON_FORMAT_VERSION));
            return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackUnrecognizedVersion"));
        } else if (!isFullySupported(version) && !installFutureVersion) {
            logger.info("Content pack format version is not fully supported: " + version);
            // Despite its name, this is just the pack's own declared version, for example "4.6",
            // inserted into the message as the version to install.
            String earliestVersion = "" + version.getFirst() + "." + version.getSecond();
            return new Pair<ContentPackUtil.ValidateCode, String> 
              (ValidateCode.FUTURE_VERSION, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackRecommendedVersion", "Log Insight", earliestVersion));
        } 
        
        // The framework key is optional; when it is absent, no framework check happens.
        String framework = JsonUtils.getString(obj, JSON_FRAMEWORK);
        if(framework != null) {
            try {
                // Long.decode accepts decimal "2500", hex "#9c4" or "0x9C4", and a leading 0 as
                // octal. Any other text throws NumberFormatException and leads to PARSER_ERROR.
                long fv = Long.decode(framework);
                // The message shows the framework divided by 1000 to one decimal place. For
                // example, "#bb8" decodes to 3000, which exceeds 2500, and is shown as "3.0".
                if(fv > CONTENT_PACK_FRAMEWORK) {
                    return new Pair<ContentPackUtil.ValidateCode, String> 
                       (ValidateCode.FRAMEWORK_ERROR,  I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackForNewerVersion", 
                               "Log Insight", "Log Insight", String.format("%.1f", fv / 1000.0)));
                }
            } catch(NumberFormatException nfe) {
                logger.info("Content pack framework is not recognized: " + framework);
                return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackhasUnrecognizedFramework"));
            }
        }
        
        try {
        	// Legacy format: a chart or message query whose text is not a JSON object
        	// (does not start with '{') is treated as a parser error.
        	JsonNode queries = obj.findValue(JSON_QUERIES);
        	if (queries != null) {
            	// elements() walks array entries or object values. For a node that is neither, it
            	// yields nothing, so the loop simply does not run.
            	Iterator<JsonNode> qIterator = queries.elements();
            	while(qIterator.hasNext()) {
            		JsonNode query = qIterator.next();
            		// These lookups are also recursive, within the single query element only.
            		JsonNode chartQuery = query.findValue(JSON_CHART_QUERY);
            		JsonNode messageQuery = query.findValue(JSON_MESSAGE_QUERY);
        			// textValue() is null for non-text nodes, so a query stored as a JSON object
        			// is accepted. Only a non-empty string that does not begin with '{' fails; for
        			// example "error" fails while "{...}" and "" pass.
        			if (((chartQuery !=null && chartQuery.textValue()!= null && !chartQuery.textValue().isEmpty() && chartQuery.textValue().charAt(0)!='{') ||
        			     (messageQuery !=null && messageQuery.textValue()!= null && !messageQuery.textValue().isEmpty() && messageQuery.textValue().charAt(0)!='{'))) {
        	            logger.info("Unable to parse file as content pack");
        	            return new Pair<ContentPackUtil.ValidateCode, String> 
        	                (ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
					}
        		}
        	}
        }
        catch (Exception e) {
        	logger.info("Unable to parse file as content pack");
        	
        	return new Pair<ContentPackUtil.ValidateCode, String> 
            (ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
        }
        
        return new Pair<ContentPackUtil.ValidateCode, String> (ValidateCode.SUCCESS, null);
    }
    
    /**
     * Compares against the running product version from Version.getDefaultInstance, not against
     * the constants above. A lower major always passes, a higher major always fails, and an equal
     * major fails only when the pack's minor is larger.
     */
    protected static boolean isFullySupported(Pair<Integer, Integer> cpVer) {
        Version liVer = Version.getDefaultInstance();
        
        if(cpVer.getFirst() <= liVer.major()) {
            if(cpVer.getFirst() == liVer.major() && cpVer.getSecond() > liVer.minor()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    /**
     * Integer.parseInt also accepts signs, so "-1.+2" yields (-1, 2). Returns null for any other
     * shape instead of throwing.
     */
    private static Pair<Integer, Integer> versionNumbersFromVersionString(String versionString) {
        Pair<Integer, Integer> versionPair = null;
        String[] versionParts = versionString.split("\\.");
        if (versionParts.length == 2) {
            try {
            int major = Integer.parseInt(versionParts[0]);
            int minor = Integer.parseInt(versionParts[1]);
            versionPair = new Pair<Integer, Integer>(major, minor);
            }
            catch (NumberFormatException e) {
                // pass
            }
        }
        return versionPair;
    }

    /**
     * A null user yields an ownerless group whose content comes from the shared default dashboard
     * file. Otherwise the user's default file is used.
     */
    public static DashboardGroup defaultDashboardGroup(User user) throws Exception {
        DashboardGroup group = new DashboardGroup();
        group.setOwner(user);
        group.setContent(defaultDashboardContent(user != null));
        return group;
    }

    /**
     * Reads the whole bundled file as a string, and any failure to locate or read it propagates to
     * the caller.
     */
    public static String defaultDashboardContent(boolean user) throws Exception {
        File file = FileManager.getFileInApplication(user ? IInstallationNames.DEFAULT_USER_DASHBOARD :
                IInstallationNames.DEFAULT_SHARED_DASHBOARD);
        return FileUtils.getFileAsString(file);
    }

    /**
     * Always loads the user variant and returns the first dashboard of the first section. If
     * either list is empty, List.get throws IndexOutOfBoundsException.
     */
    public static Dashboard getDefaultDashboard() throws Exception {
        ObjectNode obj = JsonUtils.parseToObjectWithException(defaultDashboardContent(true));
        ArrayNode arr = JsonUtils.getArray(obj, "dashboardSections");
        List<DashboardGroupSection> sections = DashboardGroupSection.sectionListFromJson(arr);
        return sections.get(0).getDashboards().get(0);
    }

    /**
     * Treats a dashboard as the default one when its name matches and its first row holds exactly
     * one widget that matches the default's first widget on name, info and widget type. Both
     * dashboards need a non-null name and a non-empty first row, or equals and get(0) throw.
     */
    public static boolean isDefaultDashboard(Dashboard dashboard, Dashboard defaultDashboard) throws Exception {
        if (dashboard.getName().equals(defaultDashboard.getName())) {
            // Rows are assumed to have just one dummy widget
            if (dashboard.getRows() != null && dashboard.getRows().get(0).size() == 1) {
                DashboardWidget dashboardWidget = dashboard.getRows().get(0).get(0);
                DashboardWidget defaultDashboardWidget = defaultDashboard.getRows().get(0).get(0);
                if (dashboardWidget.getName().equals(defaultDashboardWidget.getName())
                    && dashboardWidget.getInfo().equals(defaultDashboardWidget.getInfo())
                    && dashboardWidget.getWidgetType().equals(defaultDashboardWidget.getWidgetType())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Builds a ContentPack object out of the arguments - note that the supplied objects are re-used
     */
    public static ContentPack buildContentPack(DashboardGroup dashboardGroup, 
                                               List<BookmarkedQuery> queryList, 
                                               List<Alert> alertList, 
                                               List<ExtractedField> fieldList, 
                                               List<AgentClassConfig> agentClassList,
                                               String name,
                                               String namespace) {

        ContentPack cp = new ContentPack();

        // assign a name
        nameContentPack(cp, name, namespace);
        
        if (dashboardGroup != null) {
            cp.setDashboardGroup(dashboardGroup);
        }
        if (!queryList.isEmpty()) {
            cp.setQueries(queryList);
        }
        if (!alertList.isEmpty()) {
            cp.setAlerts(alertList);
        }
        if (!fieldList.isEmpty()) {
            cp.setFields(fieldList);
        }
        if (!agentClassList.isEmpty()) {
            cp.setAgentClasses(agentClassList);
        }
        return cp;
    }

    /**
     * Assigns name and version information to a content pack.
     * @param namespace internal namespace identifier
     */
    public static void nameContentPack(ContentPack cp, String name, String namespace) {
        cp.setName(name);
        cp.setFormatVersion(CONTENT_PACK_EXPORT_VERSION);
        // Written as "#" plus lowercase hex, giving "#9c4" for 2500. isValidContentPack reads this
        // back with Long.decode.
        cp.setFramework("#" + Long.toHexString(CONTENT_PACK_FRAMEWORK));
        cp.setNamespace(namespace);
    }
    
    /**
     * Resolves the location through FileManager to a file under the web UI and returns its bytes
     * as Base64 text. Read errors surface as IOException.
     */
    public static String getIconFileData(String iconLocation) throws IOException {
        File iconFile = FileManager.getUnsafeFileInWebUi(iconLocation);

        byte[] bytes = FileUtils.getFileAsByteArray(iconFile);
        return encodeIconData(bytes);
    }
    
    public static String encodeIconData(byte[] iconAsBytes) {
        // The single-argument encodeBase64 produces one unchunked Base64 line. The bytes are
        // turned into a String with the platform default charset, which is harmless here because
        // Base64 output is ASCII.
        return new String(Base64.encodeBase64(iconAsBytes));
    }

    public static byte[] decodeIconData(String iconData) {
        return Base64.decodeBase64(iconData);
    }

    /**
     * Builds a one-line description for logs, for example "name: 'X' namespace: 'ns' version:
     * '1.0'". A null pack gives "'(null content pack)'".
     */
    public static String contentPackInfo(ContentPack cp) {
        StringBuilder sb = new StringBuilder();
        if (cp == null) {
            sb.append("'(null content pack)");
        }
        else {
            sb.append("name: '");
            sb.append(cp.getName());
            sb.append("' namespace: '");
            sb.append(cp.getNamespace());
            sb.append("' version: '");
            // This is the content version, not the format version from the "version" key.
            sb.append(cp.getContentVersion());
        }
        // This closing quote is shared by both branches, which is why the null message opens with
        // a quote of its own.
        sb.append("'");
        return sb.toString();
    }

    /**
     * Icon size limits, together with the width below; none of the methods in this class reads
     * them.
     */
    public static final int MAX_ALLOWED_ICON_HEIGHT = 144;
    public static final int MAX_ALLOWED_ICON_WIDTH = 144;

	/**
	 * This and the following name getters look up their message on each call, unlike
	 * ORPHAN_FIELD_DISPLAY_NAMESPACE, which is fixed when the class is initialised.
	 */
	public static final String getUserContentNameUser() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.userContentNameUser");
	}
	
	public static final String getUserContentNameShared() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.userContentNameShared");
	}
	
	public static final String getDashboardNameUser() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.dashboardNameUser");
	}
	
	public static final String getDashboardNameShared() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.dashboardNameShared");
	}

}
