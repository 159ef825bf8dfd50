/*
 * Holds the shared JSON key names and limits for content packs, and the helpers that validate,
 * build and describe them. isValidContentPack checks raw JSON text in a fixed order and returns at
 * the first failure with a ValidateCode and a localized message; its version and framework limits
 * are the same constants that nameContentPack stamps into packs built by buildContentPack. Other
 * helpers load the default dashboard files, Base64-encode and decode icon bytes, read item ids
 * from JSON nodes and look up localized display names. No mutable state is shared.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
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
import org.apache.log4j.Logger;

/**
 * Utility class for content pack related functions. 
 */
public class ContentPackUtil {
	private static Logger logger = CustomLogger.getLogger(ContentPackUtil.class);

	/**
	 * Result codes for isValidContentPack. SUCCESS comes with a null message and every other code
	 * comes with a localized message. FUTURE_VERSION can be avoided by the caller through
	 * installFutureVersion, but FRAMEWORK_ERROR cannot.
	 */
	public static enum ValidateCode {
		SUCCESS,
		PARSER_ERROR,
		MISSING_FIELD,
		INVALID_VALUE,
		FRAMEWORK_ERROR,
		FUTURE_VERSION;
	}

	/**
	 * Maximum content pack version
	 */
	public static final int CONTENT_PACK_MAJOR_VERSION = 2;
	/**
	 * Together with the major version this forms the format version that exported packs are
	 * stamped with.
	 */
	public static final int CONTENT_PACK_MINOR_VERSION = 4;

	/**
	 * Evaluates to "2.4".
	 */
	public static final String CONTENT_PACK_EXPORT_VERSION = CONTENT_PACK_MAJOR_VERSION + "." + CONTENT_PACK_MINOR_VERSION;
	/**
	 * Upper limit for a pack's "framework" value in isValidContentPack. nameContentPack writes it
	 * as hex with a '#' prefix, "#9c4", which Long.decode reads back as 2500.
	 */
	public static final long CONTENT_PACK_FRAMEWORK = 2500L;

	public static final String CONTENT_FILE = "content.json";
	public static final String CONTENT_BAK_FILE = "content.bak";
	
	public static final String JSON_NAME = "name";
	public static final String JSON_NAMESPACE = "namespace";
	public static final String JSON_FORMAT_VERSION = "version";
	public static final String JSON_CONTENT_VERSION = "contentVersion";
	public static final String JSON_AUTHOR = "author";
	public static final String JSON_URL = "url";
	public static final String JSON_INFO = "info";
	public static final String JSON_INSTRUCTIONS = "instructions";
	public static final String JSON_UPGRADE_INSTRUCTIONS = "upgradeInstructions";
	public static final String JSON_ICON = "icon";
	public static final String JSON_FRAMEWORK = "framework";

	public static final String JSON_ICON_URL = "iconUrl";
	
	public static final String JSON_ID = "itemId";
	public static final String JSON_OWNER_ID = "ownerId";
	public static final String JSON_VALUE = "value";
	
	public static final String JSON_CONTENT_PACK_ID = "contentPackId";
	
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
	public static final String		JSON_CHART_OPTION_DOUBLE_GROUP_BY_MULTI_SERIES = "doublegroupbymultiseries";
	public static final String JSON_GRID_WIDTH = "gridWidth";
    public static final String JSON_HIDE_INTERACTIVE_LINK = "hideInteractiveLink";
	public static final String JSON_LIST_TYPE = "listType";
	public static final String JSON_LIST_DATA = "listData";
	public static final String JSON_TABLE_COLS = "columns";
	public static final String JSON_VIEW_OPTIONS = "options";
	public static final String JSON_FIELD_TABLE_COL_WIDTH = "width";
	public static final String JSON_CONSTRAINT_PLUGIN = "plugin";
	
	public static final String JSON_QUERIES = "queries";
	public static final String JSON_CHART_QUERY = "chartQuery";
	public static final String JSON_MESSAGE_QUERY = "messageQuery";
	public static final String JSON_TABLE_QUERY = "tableQuery";
	
	public static final String JSON_ALERTS = "alerts";
	public static final String JSON_ALERT_TYPE = "alertType";
	public static final String JSON_HIT_COUNT = "hitCount";
	public static final String JSON_HIT_OPERATOR = "hitOperator";
	public static final String JSON_SEARCH_PERIOD = "searchPeriod";
	public static final String JSON_SEARCH_INTERVAL = "searchInterval";
	public static final String JSON_ALERT_RECOMMENDATION = "recommendation";
	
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
	
	public static final String JSON_EXTRACTED_FIELDS = "extractedFields";
	public static final String JSON_DISPLAY_NAME = "displayName";
	public static final String JSON_DISPLAY_NAMESPACE = "displayNamespace";
	public static final String JSON_PRE_CONTEXT = "preContext";
	public static final String JSON_POST_CONTEXT = "postContext";
	public static final String JSON_REGEX_VALUE = "regexValue";
	public static final String JSON_INTERNAL_NAME = "internalName";
	/**
	 * Same key text as JSON_CONSTRAINTS. Several keys here share text, for example "name" and
	 * "value", because they are read from different kinds of objects.
	 */
	public static final String JSON_EXTRACTED_FIELD_CONSTRAINTS= "constraints";

	public static final String JSON_ALIAS_FIELDS = "aliasFields";
	/**
	 * Same text as JSON_NAME and JSON_ALIAS_RULE_NAME.
	 */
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
	 * These two namespaces are reserved, and isValidContentPack rejects any pack that uses either
	 * of them.
	 */
	public static final String USER_CONTENT_ID_USER = "user";
	public static final String USER_CONTENT_ID_SHARED = "shared";
	
	public static final String JSON_AGENT_CLASSES = "agentClasses";
	public static final String JSON_AGENT_CONFIG = "agentConfig";

	/**
	 * Fixed namespace used for orphan fields. The display form on the next line is resolved once,
	 * from the message bundle, when the class loads.
	 */
	public static final String ORPHAN_FIELD_NAMESPACE = "c8722485-fee1-11e2-83b7-20c9d047d7a7";
	public static final String ORPHAN_FIELD_DISPLAY_NAMESPACE = I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.orphanNamespace");

	/**
	 * Writes the key only when the value is non-null, so a null leaves the key absent instead of
	 * storing a JSON null.
	 */
	public static void putSafeJson(ObjectNode target, String key, String nullableValue) {
		if (nullableValue != null) {
			target.put(key, nullableValue);
		}
	}

	public static void putSafeJson(ObjectNode target, String key, JsonNode nullableValue) {
		if (nullableValue != null) {
			target.put(key, nullableValue);
		}
	}

	/**
	 * Uses "itemId" and falls back to "id". A value that is missing, a JSON null or empty text
	 * gives null. Other values pass through asText, so the number 42 gives "42".
	 */
	public static String getIdFromJson(JsonNode obj) {
		JsonNode id = obj.get(JSON_ID);
		//id can be missing or a NullNode; fall back to the "id" key
		if (id == null || id.isNull()) {
			id = obj.get("id");
		}
		if (id == null || id.isNull()) {
			return null;
		} else {
			String str = id.asText();
			if (StringUtils.empty(str)) {
				return null;
			} else {
				return str;
			}
		}
	}

	/**
	 * Validates JSON as a valid content pack, parses as far as it can. Does not fully parse.
	 *
	 * @param contentJson the content pack as a JSON String
	 * @return the validation code and, on failure, a localized message
	 */
	public static Pair<ValidateCode, String> isValidContentPack(String contentJson, boolean installFutureVersion) {
		// The first parse uses the gson parser and discards its result; any exception it throws
		// returns PARSER_ERROR before the Jackson parse that produces the ObjectNode used below.
		ObjectNode obj;
		try {
			new JsonParser().parse(contentJson);
			obj = null;
		} catch( Exception e ) {
			logger.info("gson.JsonParser() unable to parse file as content pack");
			return new Pair<>(ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
		}
		try {
			obj = JsonUtils.parseToObjectWithException(contentJson);
		} catch (Exception e) {
			logger.info("Unable to parse file as content pack");
			return new Pair<>(ValidateCode.PARSER_ERROR, I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
		}
		// A key whose value is JSON null still passes these presence checks, because get returns a
		// NullNode and not null.
		if (obj.get(JSON_NAME) == null) {
			logger.info("Invalid content pack, missing '" + JSON_NAME + "'");
			return new Pair<>(ValidateCode.MISSING_FIELD,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackName"));
		}
		if (obj.get(JSON_NAMESPACE) == null) {
			logger.info("Invalid content pack, missing '" + JSON_NAMESPACE + "'");
			return new Pair<>(ValidateCode.MISSING_FIELD,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackNamespace"));
		}
		String namespace = JsonUtils.getString(obj, JSON_NAMESPACE);
		// Reserved names are checked before the general format check, so "user" gets its own
		// message.
		if (USER_CONTENT_ID_USER.equals(namespace) || USER_CONTENT_ID_SHARED.equals(namespace)) {
			logger.info("Invalid content pack, namespace is restricted name: " + namespace);
			return new Pair<>(ValidateCode.INVALID_VALUE,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileInvalidContentPackNamespace"));
		}
		if (!ContentPackValidator.isValidNamespace(namespace)) {
			logger.info("Invalid content pack, namespace is not legal: " + namespace);
			return new Pair<>(ValidateCode.INVALID_VALUE,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileInvalidNamespaceFormat"));
		}

		if (obj.get(JSON_FORMAT_VERSION) == null) {
			logger.info("Invalid content pack, missing '" + JSON_FORMAT_VERSION + "'");
			return new Pair<>(ValidateCode.MISSING_FIELD,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileMissingContentPackFormatVersion"));
		}
		// Only two dot-separated integers are accepted. For example, "2.4" gives (2,4), while "2",
		// "2.4.1" and "a.b" give null.
		Pair<Integer, Integer> version = versionNumbersFromVersionString(JsonUtils.getString(obj, JSON_FORMAT_VERSION));
		if (version == null) {
			logger.info("Content pack format version is not recognized: " + obj.get(JSON_FORMAT_VERSION));
			return new Pair<>(ValidateCode.PARSER_ERROR,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackUnrecognizedVersion"));
		}
		// installFutureVersion skips only this check. An unrecognized version string above is
		// still rejected.
		if (!isFullySupported(version) && !installFutureVersion) {
			logger.info("Content pack format version is not fully supported: " + version);
			String versionText = version.getFirst() + "."  + version.getSecond();
			return new Pair<>(ValidateCode.FUTURE_VERSION,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackRecommendedVersion",
							                   "Log Insight",
							                   versionText));
		}

		// The framework key is optional. When it is present it must pass Long.decode, so "2500",
		// "0x9c4" and "#9c4" all read as 2500.
		String framework = JsonUtils.getString(obj, JSON_FRAMEWORK);
		if (framework != null) {
			try {
				long fv = Long.decode(framework);

				// For example, "2501" is rejected and the message shows fv/1000.0 formatted as
				// "2.5". The decimal separator follows the default locale.
				if (fv > CONTENT_PACK_FRAMEWORK) {
					return new Pair<>( ValidateCode.FRAMEWORK_ERROR,
																								 I18nUtil.getMessage( "com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackForNewerVersion",
																																					"Log Insight",
																																					"Log Insight",
																																					String.format( "%.1f", fv/1000.0 ) ) );
				}
			} catch (NumberFormatException e) {
				logger.info("Content pack framework is not recognized: " + framework);
				return new Pair<>(ValidateCode.PARSER_ERROR,
						I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.contentPackhasUnrecognizedFramework"));

			}

		}

		try {
			//A query given as text must hold a JSON object; reject any other non-empty text
			JsonNode q = obj.findValue(JSON_QUERIES);
			if (q != null) {
				Iterator<JsonNode> qi = q.elements();
				while (qi.hasNext()) {
					q = qi.next();
					JsonNode chartQ = q.findValue(JSON_CHART_QUERY);
					JsonNode msgQ = q.findValue(JSON_MESSAGE_QUERY);
					// Each query passes when it is absent, not text, empty, or starts with '{'.
					// For example, "{\"q\":1}" passes, while "error" returns PARSER_ERROR.
					if (!(  (chartQ == null || chartQ.textValue() == null
							|| chartQ.textValue().isEmpty() || chartQ.textValue().charAt(0) == '{')
							&& (msgQ == null || msgQ.textValue() == null
							|| msgQ.textValue().isEmpty() || msgQ.textValue().charAt(0) == '{'))) {
						logger.info("Unable to parse file as content pack");
						return new Pair<>(ValidateCode.PARSER_ERROR,
								I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
					}
				}
			}
		} catch( Exception e ) {
			logger.info("Unable to parse file as content pack");
			return new Pair<>(ValidateCode.PARSER_ERROR,
					I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackManager.fileNotValidContentPack"));
		}
		return new Pair<>(ValidateCode.SUCCESS, null);
	}
	
	/**
	 * True when the pack's major version is lower than the running version, or the same with a
	 * minor version that is not higher. For example, with 8.1 running, 2.4 and 8.1 pass and 8.2
	 * fails.
	 */
	protected static boolean isFullySupported(Pair<Integer, Integer> cpVer) {
		Version liVer = Version.getDefaultInstance();
		if (cpVer.getFirst() <= liVer.major() && (cpVer.getFirst() != liVer.major() || cpVer.getSecond() <= liVer.minor())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null rather than throwing on a bad format, and the caller treats null as an
	 * unrecognized version.
	 */
	private static Pair<Integer, Integer> versionNumbersFromVersionString(String versionString) {

		Pair<Integer, Integer> versionPair = null;
		String[] versionParts = versionString.split("\\.");
		if (versionParts.length == 2) {
			try {
				int major = Integer.parseInt(versionParts[0]);
				int minor = Integer.parseInt(versionParts[1]);
				versionPair = new Pair<Integer, Integer>(major, minor);
			} catch (NumberFormatException e) {
				//don't recognize it as version numbers if we can't parse an int out
			}
		}

		return versionPair;
	}

	/**
	 * Return a user or shared dashboard group 
	 * @param user null for shared or an actual user for user content
	 * @return DashboardGroup object populated with basic user content for the chosen "user" 
	 */
	public static DashboardGroup defaultDashboardGroup( User user ) throws Exception {
		// The owner is stored as given, and a null owner marks the group as shared.
		DashboardGroup group = new DashboardGroup();
		group.setOwner( user );
		group.setContent( defaultDashboardContent( user != null ) );
		
		return group;
	}
	
	/**
	 * get basic default dashboard content
	 * @param b set true for user (owned) content, false for shared content
	 * @return String giving the basic default dashboard content
	 */
	private static String defaultDashboardContent( boolean b ) throws Exception {
		// Chooses the user dashboard file when b is true and the shared file otherwise. Read
		// failures propagate to the caller.
		File f = FileManager.getFileInApplication(b ? IInstallationNames.DEFAULT_USER_DASHBOARD : IInstallationNames.DEFAULT_SHARED_DASHBOARD);		
		return FileUtils.getFileAsString( f );
	}

	/** 
	 * Constructs a content pack with the supplied objects, stamping in the correct
	 * version information.
	 * 
	 * @param name name of the content pack
	 */
	public static ContentPack buildContentPack( DashboardGroup dashboardGroup, List<BookmarkedQuery> queryList, List<Alert> alertList, List<ExtractedField> fieldList, List<AgentClassConfig> agentClassList, String name, String namespace ) {
		// Each list must be non-null, because isEmpty is called on all four. An empty list or a
		// null dashboard group leaves that part of the pack unset.
		ContentPack cp = new ContentPack();	
		nameContentPack( cp, name, namespace );

		if( dashboardGroup != null ) cp.setDashboardGroup( dashboardGroup );
		if( !queryList.isEmpty() ) cp.setQueries( queryList );
		if( !alertList.isEmpty() ) cp.setAlerts( alertList );
		if( !fieldList.isEmpty() ) cp.setFields( fieldList );
		if (!agentClassList.isEmpty()) cp.setAgentClasses( agentClassList );
		
		return cp;
	}
	
	/**
	 * Ensure content pack contains correct version information parameters and has user supplied name
	 */
	public static void nameContentPack(ContentPack cp, String name, String namespace) {
		// The version and framework written here are the limits that isValidContentPack checks, so
		// a pack stamped here passes both of those checks when it is read back.
		cp.setName( name );	
		
		//Maximum content pack version supported
		cp.setFormatVersion( CONTENT_PACK_EXPORT_VERSION );
		cp.setFramework( "#" + Long.toHexString( CONTENT_PACK_FRAMEWORK ) );
		cp.setNamespace( namespace );
	}

	/**
	 * Get icon file data as a string of base 64 encoded characters.
	 * @param iconUrl The icon location.
	 * @return The encoded String.
	 * @throws IOException Thrown if there is any error reading the file.
	 */
	public static String getIconFileData(String iconUrl) 
			throws IOException
	{
		// The icon URL is resolved to a file under the web UI, and the whole file is read into
		// memory and encoded. Read errors surface as IOException.
		File iconFile = FileManager.getUnsafeFileInWebUi( iconUrl );		
		byte[] bytes = FileUtils.getFileAsByteArray(iconFile);
		return ContentPackUtil.encodeIconData(bytes);
	}

	/**
	 * Encode the icon data as a String.
	 * @param iconAsBytes An array of icon data.
	 * @return A Base 64 encoded string.
	 */
	public static String encodeIconData(byte[] iconAsBytes) {
		// Commons Codec's single-argument encodeBase64 adds no line breaks. For example, bytes
		// {1,2,3} give "AQID".
		return new String(Base64.encodeBase64(iconAsBytes));
	}

	/**
	 * Convert an icon string into array of bytes.
	 * @param iconData The String containing the icon data.
	 * @return An array of bytes.
	 */
	public static byte[] decodeIconData(String iconData) {
		return Base64.decodeBase64(iconData);
	}


	/**
	 * Debugging function to print out basic info about a content pack.
	 * @param cp
	 */
	public static String contentPackInfo(ContentPack cp) {
		// The closing quote is added in both branches. A pack named "x" in namespace "y" with
		// version 3 gives: name: 'x' namespace: 'y' version: '3'. A null pack gives '(null content
		// pack)' wrapped in single quotes.
		StringBuilder sb = new StringBuilder();
		if(  cp == null ) sb.append( "'(null content pack)" );
		else {
			sb.append( "name: '" );
			sb.append( cp.getName());
			sb.append( "' namespace: '" );
			sb.append( cp.getNamespace());
			sb.append( "' version: '" );
			sb.append( cp.getContentVersion());
		}
		sb.append( "'" );
		return sb.toString();
	}
	
	/**
	 * Each of these getters looks up its message every time it is called, so the result follows
	 * the message bundle lookup at call time.
	 */
	public static final String getUserContentNameUser(){
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.userContentNameUser");
	}
	
	public static final String getUserContentNameShared(){
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.userContentNameShared");		
	}
	
	public static final String getDashboardNameUser(){
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.dashboardNameUser");
	}	
	
	public static final String getDashboardNameShared(){
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ContentPackUtil.dashboardNameShared");
	}
}
