/*
 * Holds one content pack's metadata together with its bookmarked queries, alerts, extracted
 * fields, agent classes, alias fields, alias rules and dashboard group, and converts the pack to
 * and from Jackson JSON. fromJson builds a pack from a parsed object. It hands each JSON array to
 * the owning type's list parser and stamps the namespace onto the fields, alerts and dashboards.
 * Each public toXxxJson method first checks its required ID and then calls the six-argument
 * toJson, whose flags choose internal IDs, the inline icon, an overview-only subset and whether
 * the default dashboard is left out. writeIconFile and deleteContentPackIcon manage the icon image
 * on disk, in a per-namespace folder under the web UI custom images directory.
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.logging.log4j.Logger;

public class ContentPack {
    private String name;
    private String namespace;
    /**
     * Read from and written to the JSON key "version", not "formatVersion".
     */
    private String formatVersion;
    private String contentVersion;
    private String author;
    private String url;
    private String info;
    private String instructions;
    private String upgradeInstructions;
    /**
     * This class passes the value through unchanged between the JSON key "framework" and this
     * field.
     */
    private String framework;

    /** Bookmarked Queries **/
    private List<BookmarkedQuery> queries = new ArrayList<>();

    /** Alerts **/
    private List<Alert> alerts = new ArrayList<Alert>();

    private List<ExtractedField> fields = new ArrayList<ExtractedField>();

    private List<AgentClassConfig> agentClasses = new ArrayList<AgentClassConfig>();

    private List<AliasField> aliasFields = new ArrayList<>();

    private List<AliasRule> aliasRules = new ArrayList<>();
    /** Dashboard Group **/
    private DashboardGroup dashboardGroup = new DashboardGroup();

    /**
     * fromJson fills at most one of iconUrl and iconData; writeIconFile turns iconData into a file
     * on disk and replaces it with an iconUrl.
     */
    private String iconUrl;
    private String iconData;  // encoded icon data
    /**
     * Never read from or written to JSON; it only takes part in equals.
     */
    private User owner;

    /**
     * Parses the text with JsonUtils.parseToObject and then builds the pack exactly as fromJson
     * does.
     */
    public static ContentPack fromJsonString(String json) {
        ObjectNode obj = JsonUtils.parseToObject(json);
        return fromJson(obj);
    }

    /**
     * Each scalar is copied straight from its key, and the key "version" feeds formatVersion, so a
     * missing key leaves whatever JsonUtils.getString returns for it.
     */
    public static ContentPack fromJson(ObjectNode json) {
        ContentPack pack = new ContentPack();
        String name = JsonUtils.getString(json, "name");
        String namespace = JsonUtils.getString(json, "namespace");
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

        // Each list parser gets the array even when its key is absent, so that parser's handling
        // of a null array decides what the list holds.
        pack.setQueries(BookmarkedQuery.queryListFromJson(queriesJson));
        // setAlerts reads the namespace field, so setNamespace above must run first; otherwise the
        // alerts would get neither a namespace nor generated IDs.
        pack.setAlerts(Alert.alertListFromJson(alertsJson));
        pack.setAliasFields(AliasField.aliasFieldsListFromJson(aliasFieldsJson));
        pack.setAliasRules(AliasRule.aliasRulesListFromJson(aliasRulesJson));
        pack.setAgentClasses(AgentClassesJsonConverter.fromJson(agentsJson));
        // Extracted fields are the only list whose parser is handed the namespace directly.
        pack.setFields(ExtractedField.fieldListFromJson(fieldsJson, namespace));

        // A fresh group replaces the default one; with no "dashboardSections" key it is stored
        // without any sections being set.
        DashboardGroup dashboardGroup = new DashboardGroup();
        if (sectionsJson != null) {
            dashboardGroup.setSections(DashboardGroupSection.sectionListFromJson(sectionsJson));
        }
        // Stamping happens after the sections are set, so every dashboard parsed from the sections
        // carries this pack's namespace.
        for (Dashboard dashboard : dashboardGroup.getDashboards()) {
            dashboard.setContentPackNamespace(namespace);
        }
        pack.setDashboardGroup(dashboardGroup);

        String iconUrl = JsonUtils.getString(json, "iconUrl");
        String icon = JsonUtils.getString(json, "icon");
        // iconUrl takes priority: if both keys are present, the inline icon is ignored, and if
        // neither is present, both fields stay null.
        if (iconUrl != null) {
            pack.setIconUrl(iconUrl);
        } else if (icon != null) {
            pack.setIconData(icon);
        }

        return pack;
    }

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

    /**
     * User-content output includes internal IDs, writes the namespace as a JSON null and takes
     * contentPackId from the argument; an empty ID throws before any JSON is built.
     */
    public ObjectNode toUserContentJson(String contentPackId, boolean includeIcon) {
        if (StringUtils.empty(contentPackId)) {
            throw new IllegalArgumentException("Content pack ID is required");
        }
        return toJson(true, includeIcon, null, contentPackId);
    }

    /**
     * The namespace doubles as the contentPackId, internal IDs are left out, and the inline icon
     * is written only when includeIcon is true.
     */
    public ObjectNode toContentPackJson(boolean includeIcon) {
        if (StringUtils.empty(getNamespace())) {
            throw new IllegalArgumentException("Namespace is required");
        }
        return toJson(false, includeIcon, getNamespace(), getNamespace());
    }

    /**
     * Matches the one-flag overload but also passes excludeDefaultDashboard down to the dashboard
     * section list.
     */
    public ObjectNode toContentPackJson(boolean includeIcon, boolean excludeDefaultDashboard) {
        if (StringUtils.empty(getNamespace())) {
            throw new IllegalArgumentException("Namespace is required");
        }
        return toJson(false, false, includeIcon, getNamespace(), getNamespace(), excludeDefaultDashboard);
    }

    /**
     * UI output includes internal IDs but never the inline icon data, although iconUrl is still
     * written.
     */
    public ObjectNode toContentPackJsonForUI() {
        if (StringUtils.empty(getNamespace())) {
            throw new IllegalArgumentException("Namespace is required");
        }
        return toJson(true, false, getNamespace(), getNamespace());
    }

    /**
     * Produces only the short summary plus "overview": true, with none of the content lists.
     */
    public ObjectNode toContentPackJsonForUIOverview() {
        if (StringUtils.empty(getNamespace())) {
            throw new IllegalArgumentException("Namespace is required");
        }
        return toJson(true, false, false, getNamespace(), getNamespace());
    }

    public void clearAgentClasses() {
        this.agentClasses.clear();
    }

    /**
     * The four-argument form always produces full, non-overview output.
     */
    private ObjectNode toJson(boolean includeInternalIds, boolean includeIcon, String namespace, String contentPackId) {
        return toJson(false, includeInternalIds, includeIcon, namespace, contentPackId);
    }

    private ObjectNode toJson(boolean overviewOnly, boolean includeInternalIds, boolean includeIcon, String namespace, String contentPackId) {
        return toJson(overviewOnly, includeInternalIds, includeIcon, namespace, contentPackId, false);
    }

    /**
     * Example: toContentPackJsonForUIOverview on namespace "ns" reaches here with overviewOnly
     * true and yields name, namespace "ns", contentPackId "ns", whichever of iconUrl,
     * contentVersion and author putSafeJson keeps, and "overview": true.
     */
    private ObjectNode toJson(boolean overviewOnly, boolean includeInternalIds, boolean includeIcon, String namespace, String contentPackId, boolean excludeDefaultDashboard) {
        ObjectNode json = JsonUtils.newObject();
        // name and namespace go through json.put rather than putSafeJson, so a null value is
        // written as a JSON null instead of being dropped.
        json.put("name", getName());
        json.put("namespace", namespace);

        ContentPackUtil.putSafeJson(json, "contentPackId", contentPackId);
        ContentPackUtil.putSafeJson(json, "iconUrl", getIconUrl());

        ContentPackUtil.putSafeJson(json, "contentVersion", getContentVersion());
        ContentPackUtil.putSafeJson(json, "author", getAuthor());

        if(overviewOnly) {
            json.put("overview", true);
        } else {
            ContentPackUtil.putSafeJson(json, "url", getUrl());
            ContentPackUtil.putSafeJson(json, "info", getInfo());
            ContentPackUtil.putSafeJson(json, "instructions", getInstructions());
            ContentPackUtil.putSafeJson(json, "upgradeInstructions", getUpgradeInstructions());
            ContentPackUtil.putSafeJson(json, "framework", getFramework());
            // version is also written directly, so a null formatVersion still appears as a JSON
            // null.
            json.put("version", getFormatVersion());

            ContentPackUtil.putSafeJson(
                    json, "extractedFields",
                    ExtractedField.fieldListToPersistentJson(getFields(), includeInternalIds, true));
            ContentPackUtil.putSafeJson(
                    json, "queries",
                    BookmarkedQuery.queryListToJson(getQueries(), includeInternalIds));
            ContentPackUtil.putSafeJson(
                    json, "alerts",
                    Alert.alertListToJson(getAlerts(), includeInternalIds));

            ContentPackUtil.putSafeJson(
                    json, "dashboardSections",
                    DashboardGroupSection.sectionListToJson(getDashboardGroup().getSections(excludeDefaultDashboard), includeInternalIds));

            ContentPackUtil.putSafeJson(json, "agentClasses", AgentClassesJsonConverter.toJson(getAgentClasses()));

            // includeIcon matters only in full mode, because the overview branch never writes the
            // icon.
            if (includeIcon)
                ContentPackUtil.putSafeJson(json, "icon", getIconData());

            ContentPackUtil.putSafeJson(json, "aliasFields",
                    AliasField.aliasListToJson(getAliasFields()));

            ContentPackUtil.putSafeJson(json, "aliasRules",
                    AliasRule.aliasRuleListToJson(getAliasRules()));
        }

        return json;
    }

    /**
     * Merges the incoming fields into this pack's list through ExtractedField.mergeFields and
     * returns the pairs it produces; a pack without a namespace uses the overload that takes a
     * boolean instead.
     */
    public List<Pair<ExtractedField, ExtractedField>> addFields(List<ExtractedField> fields) {
        if (getNamespace() == null) {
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

    /**
     * Keeps the given list itself, not a copy. The list must not be null, since forEach is called
     * on it. When namespace is non-empty, each alert gets that namespace and an ID from
     * generateUUIDIfNotExists; otherwise the alerts are left untouched.
     */
    public void setAlerts(List<Alert> alerts) {
        this.alerts = alerts;

        this.alerts.forEach((a) -> {
            if (StringUtils.notEmpty(namespace)) {
                a.setContentPackNamespace(namespace);
                a.setId(a.generateUUIDIfNotExists());
            }
        });
    }

    public List<ExtractedField> getFields() {
        return fields;
    }

    public void setFields(List<ExtractedField> fields) {
        this.fields = fields;
    }

    public void setAgentClasses(List<AgentClassConfig> agentClassList) {
        this.agentClasses = agentClassList;
    }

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
        return this.aliasFields;
    }

    public void setAliasRules(List<AliasRule> aliasRules) {
        this.aliasRules = aliasRules;
    }

    public List<AliasRule> getAliasRules() {
        return this.aliasRules;
    }

    /**
     * Only the listed properties are compared: info, instructions, upgradeInstructions, framework,
     * iconData, alias fields and alias rules are ignored, so two packs that differ only in those
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ContentPack))
            return false;

        if (obj == this)
            return true;

        ContentPack another = (ContentPack) obj;

        return new EqualsBuilder()
                .append(getName(), another.getName())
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

    /**
     * Does nothing when iconData is empty. The file name is the SHA-2 hash of the encoded text, so
     * the same icon always maps to the same path, which is custom images directory, then
     * namespace, then hash.
     */
    public void writeIconFile() {
        if (!StringUtils.empty(getIconData())) {
            String iconName = SecurityUtil.getSHA2(getIconData());
            String iconLocation = FileUtils.join(IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR, namespace, iconName);
            logger.info("Write icon for content pack: " + namespace + " to disk: " + iconLocation);
            File iconFile = FileManager.getUnsafeFileInWebUi(iconLocation);
            try {
                byte[] decodedIcon = ContentPackUtil.decodeIconData(getIconData());
                InputStream in = new ByteArrayInputStream(decodedIcon);
                // ImageIO.read returns null when no reader recognises the bytes; such data is
                // dropped below instead of being written.
                BufferedImage buffImg = ImageIO.read(in);
                // A file is written only for bytes that decode to an image and only when its
                // canonical path lies inside the custom images directory.
                if (!StringUtils.empty(getIconData()) && buffImg != null && isInsideCustomImagesDir(iconFile)) {
                    FileUtils.createFileStructure(iconFile);
                    try (FileOutputStream outputStream = new FileOutputStream(iconFile)) {
                        outputStream.write(decodedIcon);
                    }

                    // On success, the inline data is replaced by a URL made of the file separator
                    // followed by the relative location.
                    setIconData(null);
                    setIconUrl(File.separator + iconLocation);
                } else {
                    // A rejected icon loses its inline data, and iconUrl keeps its previous value.
                    setIconData(null);
                }
            } catch (Exception e) {
                // On any exception, including a decode failure, the error is logged, iconData
                // stays as it was and iconUrl is unchanged.
                logger.error("Failed to write icon for content pack: " + namespace, e);
            }
        }
    }

    /**
     * Deletes the whole namespace folder, and with it every icon file written for this pack, not
     * only the current one.
     */
    public void deleteContentPackIcon() {
        String iconLocation = FileUtils.join(IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR, namespace);
        File iconDir = FileManager.getUnsafeFileInWebUi(iconLocation);
        if (iconDir.exists() && isInsideCustomImagesDir(iconDir)) {
            logger.info("Deleting content pack icon");
            boolean success = FileUtils.deleteFile(iconDir);
            logger.info("Content pack icon deletion " + (success ? "successful" : "failed"));
        }
    }

    /**
     * Compares canonical paths, with ".." and symbolic links resolved, against the base plus a
     * separator. The base directory itself and siblings such as "images2" next to base "images"
     * therefore fail. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideCustomImagesDir(File file) {
        try {
            String base = FileManager.getUnsafeFileInWebUi(IInstallationNames.WEBUI_CUSTOM_IMAGES_DIR).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            logger.error("Failed to resolve content pack icon path: " + file, e);
            return false;
        }
    }

    /**
     * Although it is declared last, static initialisation finishes before any method can use it.
     */
    private static Logger logger = CustomLogger.getLogger(ContentPack.class);

}
