/*
 * Holds one content pack's descriptive metadata together with its queries, alerts, extracted
 * fields, agent classes, alias fields and rules, and dashboard sections, and converts it to and
 * from JSON. fromJson reads each JSON key into the matching setter. The public to*Json methods
 * check that an ID or namespace is present and then call one private builder, whose flags decide
 * which keys it emits. writeIconFile decodes inline icon data into a file under the web UI custom
 * images directory and then replaces the inline data with a URL. deleteContentPackIcon removes
 * that namespace's icon directory, and both methods check the canonical path first.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.log4j.Logger;

/**
 * Definition of a content pack
 *
 */
public class ContentPack {

	private String name;							// name of the package
	private String namespace;						// namespace to disambiguate fields
	private String formatVersion;						// version of the package file format
	private String contentVersion;						// version of the package content
	private String author;							// person responsible for this package
	private String url;								// link to download or update this package
	private String info;							// info/description about the package
	private String instructions;					// quick start instructions
	private String upgradeInstructions;			// upgrade instructions
	private String framework;						// encrypted framework version string
	
	private List<BookmarkedQuery> queries = new ArrayList<>();	// list of queries in the package

	private List<Alert> alerts = new ArrayList<>();	// list of alerts in the package

	private List<ExtractedField> fields = new ArrayList<>();	// list of extracted fields

	private List<AgentClassConfig> agentClasses = new ArrayList<>();

	private List<AliasField> aliasFields = new ArrayList<>();
	private List<AliasRule> aliasRules = new ArrayList<>();
	private DashboardGroup dashboardGroup = new DashboardGroup();

	/**
	 * fromJson sets at most one of these two, preferring the URL. writeIconFile moves a pack from
	 * iconData to iconUrl once the file is on disk.
	 */
	private String iconUrl;
	private String iconData;
	
	/**
	 * Never read from or written to JSON here, yet equals compares it, so two packs parsed from
	 * the same JSON differ once their owners differ.
	 */
	private User owner;
	
	/**
	 * Transform a Json string to a content pack object
	 * @param jsonString
	 */
	public static ContentPack fromJsonString(String jsonString) {
		// Parsing is left to JsonUtils, and the resulting object goes through the same path as
		// fromJson.
		ObjectNode obj = JsonUtils.parseToObject(jsonString);
		return fromJson(obj);
	}
	
	/**
	 * Transform a Json object to a content pack object
	 * @param json
	 */
	public static ContentPack fromJson(ObjectNode json) {
		ContentPack pack = new ContentPack();
		String name = JsonUtils.getString(json, "name");
		String namespace = JsonUtils.getString(json, "namespace");
		// The JSON key "version" feeds formatVersion, and toJson writes formatVersion back under
		// "version", so the round trip keeps that key name.
		String frameworkVersion = JsonUtils.getString(json, "version");
		String contentVersion = JsonUtils.getString(json, "contentVersion");
		String author = JsonUtils.getString(json, "author");
		String url = JsonUtils.getString(json, "url");
		String info = JsonUtils.getString(json, "info");
		String instructions = JsonUtils.getString(json, "instructions");
		String upgradeInstructions = JsonUtils.getString(json, "upgradeInstructions");
		String framework = JsonUtils.getString(json, "framework");
		pack.setName(name);
		pack.setNamespace(namespace);
		pack.setFormatVersion(frameworkVersion);
		pack.setContentVersion(contentVersion);
		pack.setAuthor(author);
		pack.setUrl(url);
		pack.setInfo(info);
		pack.setInstructions(instructions);
		pack.setUpgradeInstructions(upgradeInstructions);
		pack.setFramework(framework);

		ArrayNode queriesJson = JsonUtils.getArray(json, "queries");
		ArrayNode alertsJson = JsonUtils.getArray(json, "alerts");
		ArrayNode fieldsJson = JsonUtils.getArray(json, "extractedFields");
		ArrayNode sectionsJson = JsonUtils.getArray(json, "dashboardSections");
        ArrayNode agentsJson = JsonUtils.getArray(json, "agentClasses");
        ArrayNode aliasFieldsJson = JsonUtils.getArray(json, "aliasFields");
        ArrayNode aliasRulesJson = JsonUtils.getArray(json, "aliasRules");
        
		pack.setQueries(BookmarkedQuery.queryListFromJson(queriesJson));
		pack.setAlerts(Alert.alertListFromJson(alertsJson));
		pack.setAliasFields(AliasField.aliasFieldsListFromJson(aliasFieldsJson));
		pack.setAliasRules(AliasRule.aliasRulesListFromJson(aliasRulesJson));
        pack.setAgentClasses(AgentClassesJsonConverter.fromJson(agentsJson));
		// Uses the namespace read above from the same JSON, not the field, so extracted fields are
		// tied to the incoming pack's namespace.
		pack.setFields(ExtractedField.fieldListFromJson(fieldsJson, namespace));
		// A fresh group is always built. Sections are only filled in when the array exists, so a
		// pack without "dashboardSections" keeps an empty default group instead of inheriting
		// anything.
		DashboardGroup dashboardGroup = new DashboardGroup();
		if (sectionsJson != null) {
			dashboardGroup.setSections(DashboardGroupSection.sectionListFromJson(sectionsJson));
		}
		pack.setDashboardGroup(dashboardGroup);

		String iconUrl = JsonUtils.getString(json, "iconUrl");
		String icon = JsonUtils.getString(json, "icon");
		// If both "iconUrl" and "icon" are present, the inline icon is ignored. If neither is
		// present, both stay null.
		if(iconUrl != null) {
			pack.setIconUrl(iconUrl);
		} else if (icon != null) {
			pack.setIconData(icon);
		}

		return pack;
	}

	/**
	 * These string variants only call toString on the ObjectNode from the matching method below,
	 * so they throw the same IllegalArgumentException.
	 */
	public String toUserContentJsonString(String contentPackId, boolean includeIcon) {
		return toUserContentJson(contentPackId, includeIcon).toString();
	}

	public String toContentPackJsonString(boolean includeIcon) {
		return toContentPackJson(includeIcon).toString();
	}
	
	public String toContentPackJsonStringForUI() {
		return toContentPackJsonForUI().toString();
	}

	public String toContentPackJsonStringForUIOverview() {
		return toContentPackJsonForUIOverview().toString();
	}
	
	public ObjectNode toUserContentJson(String contentPackId, boolean includeIcon) {
		if (StringUtils.empty(contentPackId)) {
			throw new IllegalArgumentException("Content pack ID is required");
		}
		// Internal IDs are included and the namespace argument is null, so the "namespace" key is
		// written with no value, while the caller's ID fills "contentPackId".
		return toJson(true, includeIcon, null, contentPackId);
	}
	
	public ObjectNode toContentPackJson(boolean includeIcon) {
		if (StringUtils.empty(getNamespace())) {
			throw new IllegalArgumentException("Namespace is required");
		}
		// Export form without internal IDs, where the namespace doubles as the content pack ID.
		return toJson(false, includeIcon, getNamespace(), getNamespace());
	}
	
	public ObjectNode toContentPackJsonForUI() {
		if (StringUtils.empty(getNamespace())) {
			throw new IllegalArgumentException("Namespace is required");
		}

		// UI form with internal IDs but never the icon data; the icon URL is still written.
		return toJson(true, false, getNamespace(), getNamespace());
	}

	public ObjectNode toContentPackJsonForUIOverview() {
		if (StringUtils.empty(getNamespace())) {
			throw new IllegalArgumentException("Namespace is required");
		}

		// Same checks as the UI form, but the builder stops after the header keys.
		return toJson(true, false, false, getNamespace(), getNamespace());
	}

	/**
	 * Clears the current list object in place, so a list previously returned by getAgentClasses is
	 * emptied as well.
	 */
	public void clearAgentClasses() {
        agentClasses.clear();
    }

	/**
	 * Full output: overviewOnly is false, so every key below the early return is written.
	 */
	private ObjectNode toJson(boolean includeInternalIds, boolean includeIcon, String namespace, String contentPackId) {
        return toJson(false, includeInternalIds, includeIcon, namespace, contentPackId);
    }

	private ObjectNode toJson(
	        boolean overviewOnly,
            boolean includeInternalIds,
            boolean includeIcon,
            String namespace,
            String contentPackId
    ) {
		ObjectNode json = JsonUtils.newObject();
		json.put("name", getName());
		json.put("namespace", namespace);
		// From here on, values go through ContentPackUtil.putSafeJson, whereas name, namespace and
		// version are put directly.
		ContentPackUtil.putSafeJson(json, "contentPackId", contentPackId);
		ContentPackUtil.putSafeJson(json, "iconUrl", getIconUrl());
		ContentPackUtil.putSafeJson(json, "contentVersion", getContentVersion());
		ContentPackUtil.putSafeJson(json, "author", getAuthor());
        // Overview output holds only name, namespace, contentPackId, iconUrl, contentVersion and
        // author, plus "overview": true; version, lists and icon are left out.
        if (overviewOnly) {
            json.put("overview", true);
            return json;
        }

		ContentPackUtil.putSafeJson(json, "url", getUrl());
		ContentPackUtil.putSafeJson(json, "info", getInfo());
		ContentPackUtil.putSafeJson(json, "instructions", getInstructions());
		ContentPackUtil.putSafeJson(json, "upgradeInstructions", getUpgradeInstructions());
		ContentPackUtil.putSafeJson(json, "framework", getFramework());
		json.put("version", getFormatVersion());
		ContentPackUtil.putSafeJson(json, "extractedFields", ExtractedField.fieldListToPersistentJson(getFields(), includeInternalIds, true));
		ContentPackUtil.putSafeJson(json, "queries", BookmarkedQuery.queryListToJson(getQueries(), includeInternalIds));
		ContentPackUtil.putSafeJson(json, "alerts", Alert.alertListToJson(getAlerts(), includeInternalIds));
		ContentPackUtil.putSafeJson(json, "dashboardSections", DashboardGroupSection.sectionListToJson(getDashboardGroup().getSections(), includeInternalIds));
        ContentPackUtil.putSafeJson(json, "agentClasses", AgentClassesJsonConverter.toJson(getAgentClasses()));
		// The icon data is only added when requested, which keeps the UI JSON small; the icon URL
		// is written above in every mode.
		if (includeIcon) {
			ContentPackUtil.putSafeJson(json, "icon", getIconData());
		}
		ContentPackUtil.putSafeJson(json, "aliasFields", AliasField.aliasListToJson(getAliasFields()));
		ContentPackUtil.putSafeJson(json, "aliasRules", AliasRule.aliasRuleListToJson(getAliasRules()));
		
		return json;
	}

	/**
	 * Add multiple fields to the content pack, merging them at the same time
	 * @param fields
	 */
	public List<Pair<ExtractedField,ExtractedField>> addFields(List<ExtractedField> fields) {
		// The pack's current field list is passed to ExtractedField.mergeFields as the target.
		// With no namespace the boolean overload is chosen; otherwise the namespace is passed so
		// merged fields are tied to it.
		if(getNamespace() == null){
			return ExtractedField.mergeFields(getFields(), fields, true);
		}
		return ExtractedField.mergeFields(getFields(), fields, getNamespace());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(String formatVersion) {
		this.formatVersion = formatVersion;
	}

	public String getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(String contentVersion) {
		this.contentVersion = contentVersion;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getUpgradeInstructions() {
		return upgradeInstructions;
	}

	public void setUpgradeInstructions(String upgradeInstructions) {
		this.upgradeInstructions = upgradeInstructions;
	}

	public List<BookmarkedQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<BookmarkedQuery> queries) {
		this.queries = queries;
	}

	public List<Alert> getAlerts() {
		return alerts;
	}

	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}

	public List<ExtractedField> getFields() {
		return fields;
	}

	public void setFields(List<ExtractedField> fields) {
		this.fields = fields;
	}

	/**
	 * Set the agent classes in the content pack
	 * @param agentClassList List of agent classes
	 */
	public void setAgentClasses(List<AgentClassConfig> agentClassList) {
		agentClasses = agentClassList;
	}
	
	/**
	 * Get the list of agent classes in the content pack
	 * @return List of agent classes
	 */
	public List<AgentClassConfig> getAgentClasses() {
		return agentClasses;
	}
	
	public DashboardGroup getDashboardGroup() {
		return dashboardGroup;
	}

	public void setDashboardGroup(DashboardGroup dashboardGroup) {
		this.dashboardGroup = dashboardGroup;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public void setIconData(String iconData) {
		this.iconData = iconData;
	}

	public String getIconData() {
		return iconData;
	}

	public void setFramework(String encryptedFramework) {
		this.framework = encryptedFramework;
	}

	public String getFramework() {
		return framework;
	}

	public void setAliasFields(List<AliasField> aliasFields) {
		this.aliasFields = aliasFields;
	}

	public List<AliasField> getAliasFields() {
		return aliasFields;
	}

	public void setAliasRules(List<AliasRule> aliasRules) {
		this.aliasRules = aliasRules;
	}

	public List<AliasRule> getAliasRules() {
		return aliasRules;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The comparison covers name, namespace, both versions, author, URL, queries, alerts,
		// fields, dashboard group, agent classes, icon URL and owner. Info, instructions, upgrade
		// instructions, framework, icon data and the alias lists are not compared, so packs that
		// differ only in those are equal.
		if (obj == null || !(obj instanceof ContentPack)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		ContentPack another = (ContentPack)obj;
		return new EqualsBuilder().append(getName(), another.getName())
				.append(getNamespace(), another.getNamespace())
				.append(getFormatVersion(), another.getFormatVersion())
				.append(getContentVersion(), another.getContentVersion())
				.append(getAuthor(), another.getAuthor())
				.append(getUrl(), another.getUrl())
				.append(getQueries(), another.getQueries())
				.append(getAlerts(), another.getAlerts())
				.append(getFields(), another.getFields())
				.append(getDashboardGroup(), another.getDashboardGroup())
        		.append(getAgentClasses(), another.getAgentClasses())
				.append(getIconUrl(), another.getIconUrl())
				.append(getOwner(), another.getOwner())
				.isEquals();
	}

    public void writeIconFile() {
        // Does nothing when there is no inline icon, for example after a previous successful call
        // has already set iconData to null.
        if(!StringUtils.empty(getIconData())) {
            // The file name is derived from the encoded icon text, so the same icon data always
            // maps to the same file inside the namespace directory and rewriting it overwrites
            // that file.
            String iconName = SecurityUtil.getSHA2(getIconData());
            // The path is the custom images dir, then the pack's namespace, then the icon name.
            // Because the namespace comes from pack data, it is checked below before anything is
            // written.
            String iconLocation = FileUtils.join(
                    IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR,
                    namespace,
                    iconName
            );
            logger.info("Write icon for content pack: " + namespace + " to disk: " + iconLocation);
            File iconFile = FileManager.getUnsafeFileInWebUi(iconLocation);
            // A namespace such as ".." would resolve outside the images directory. The canonical
            // path check turns that into a logged error and an early return.
            if (!isInsideCustomImagesDir(iconFile)) {
                logger.error("Invalid icon location for content pack: " + namespace);
                return;
            }

            try {
                // Decoding happens before the directories and file are created, so a decode
                // failure leaves nothing on disk.
                byte[] decodedIcon = ContentPackUtil.decodeIconData(getIconData());
                FileUtils.createFileStructure(iconFile);
                try (FileOutputStream out = new FileOutputStream(iconFile)) {
                    out.write(decodedIcon);
                }
                // icon now lives on disk, reference it by URL instead of inline data
                setIconData(null);
                // Reached only after the write succeeds. On any exception, iconData is kept and
                // iconUrl is unchanged, so a later call can try again.
                setIconUrl(File.separator + iconLocation);
            } catch (Exception e) {
                logger.error("Failed to write icon for content pack: " + namespace, e);
            }
        }
    }

    /**
     * Targets the whole namespace directory rather than a single file, so every icon written for
     * this pack is removed.
     */
    public void deleteContentPackIcon() {
        String iconLocation = FileUtils.join(
                IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR,
                namespace
        );
        File iconDir = FileManager.getUnsafeFileInWebUi(iconLocation);
        if (!isInsideCustomImagesDir(iconDir)) {
            logger.error("Invalid icon location for content pack: " + namespace);
            return;
        }
        // A missing directory is not an error; nothing is logged and nothing is deleted.
        if(iconDir.exists()) {
            logger.info("Deleting content pack icon");
            boolean success = FileUtils.deleteFile(iconDir);
            logger.info("Content pack icon deletion " + (success ? "successful" : "failed"));
        }
    }

    private static boolean isInsideCustomImagesDir(File file) {
        try {
            String baseDir = FileManager.getUnsafeFileInWebUi(IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR).getCanonicalPath();
            // Appending the separator means the base directory itself does not match, and neither
            // does a sibling sharing its prefix. For example, with base /w/custom, the path
            // /w/custom2/a fails because it does not start with "/w/custom/".
            return file.getCanonicalPath().startsWith(baseDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the directory, so
            // the caller logs an error and skips the file operation.
            return false;
        }
    }

    private static Logger logger = CustomLogger.getLogger(ContentPack.class);
}
