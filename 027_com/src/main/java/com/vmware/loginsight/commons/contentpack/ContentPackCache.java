/*
 * Keeps a process-wide snapshot of the active content packs in one singleton: packs by namespace,
 * modification times by namespace, an internal-to-display namespace map and the ContentPack
 * table's last modified time. updateCache copies the supplied maps into fresh immutable maps and
 * swaps them in through volatile fields. Readers therefore take no lock and always get a complete
 * map. The query methods iterate getContentPacks to build per-pack views such as UI JSON, agent
 * classes, extracted fields, alerts and queries.
 */
package com.vmware.loginsight.commons.contentpack;

import com.google.common.collect.ImmutableMap;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * An in-memory cache for storing all active content packs.
 */
public class ContentPackCache {
    
    static final Logger logger = CustomLogger.getLogger(ContentPackCache.class);
    
    /**
     * Created eagerly at class load, with empty maps except for the built-in namespace entry.
     */
    private static final ContentPackCache singleton = new ContentPackCache();
    // Maps content-pack namespace -> content pack
    private volatile ImmutableMap<String, ContentPack> contentPackMap;
    // Maps content-pack namespace -> time content pack was last modified
    private volatile ImmutableMap<String, Long> modifiedTimeMap;
    // Maps internal namespace -> display namespace
    private volatile ImmutableMap<String, String> namespaceMap;
    // Last modified time of the ContentPack table
    private volatile long tableModifiedTime = -1;
    
    // intentional private constructor
    private ContentPackCache() {
        setContentPackMap(new HashMap<>());
        setModifiedTimeMap(new HashMap<>());
        setNamespaceMap(initializeNamespaceMap());
    }
    
    public static ContentPackCache getInstance() {
        return singleton;
    }

    /**
     * Accessor method
     */
    public ImmutableMap<String, ContentPack> getContentPackMap() {
        return contentPackMap;
    }
    
    /**
     * Accessor method
     */
    public ImmutableMap<String, Long> getModifiedTimeMap() {
        return modifiedTimeMap;
    }
    
    /**
     * Accessor method
     */
    public ImmutableMap<String, String> getNamespaceMap() {
        return namespaceMap;
    }
    
    /**
     * Accessor method
     */
    public long getTableModifiedTime() {
        return tableModifiedTime;
    }
    
    /**
     * The builder copies the entries, so later changes to the caller's map never reach the cache;
     * Guava's ImmutableMap rejects null keys and values with a NullPointerException, so the map
     * must hold none.
     */
    private void setContentPackMap(Map<String, ContentPack> contentPackMap) {
        this.contentPackMap = ImmutableMap.<String, ContentPack> builder().putAll(contentPackMap).build();
    }
    
    private void setModifiedTimeMap(Map<String, Long> modifiedTimeMap) {
        this.modifiedTimeMap = ImmutableMap.<String, Long> builder().putAll(modifiedTimeMap).build();
    }
    
    private void setNamespaceMap(Map<String, String> namespaceMap) {
        this.namespaceMap = ImmutableMap.<String, String> builder().putAll(namespaceMap).build();
    }

    /**
     * Returns the singleton to its constructed state: no packs, no times, only the built-in
     * namespace entry and a table time of -1.
     */
    public void resetCache() {
        singleton.updateCache(new HashMap<String, ContentPack>(), new HashMap<String, Long>(),
                initializeNamespaceMap(), -1);
    }
    
    /**
     * Being synchronized keeps two updates from interleaving their four assignments; readers do
     * not lock and read each field separately.
     */
    public synchronized void updateCache(Map<String, ContentPack> contentPackMap, Map<String, Long> modifiedTimeMap,
                    Map<String, String> namespaceMap, long tableModifiedTime) {
        setContentPackMap(contentPackMap);
        setModifiedTimeMap(modifiedTimeMap);
        setNamespaceMap(namespaceMap);
        this.tableModifiedTime = tableModifiedTime;
    }
    
    public List<String> getContentPacksAsJsonForUI() {
        List<String> jsonList = new ArrayList<String>();
        for (ContentPack cp : this.getContentPacks()) {
            jsonList.add(cp.toContentPackJsonStringForUI());
        }
        return jsonList;
    }

    public List<String> getContentPacksAsJsonForUIOverview() {
        List<String> jsonList = new ArrayList<String>();
        for (ContentPack cp : this.getContentPacks()) {
            jsonList.add(cp.toContentPackJsonStringForUIOverview());
        }
        return jsonList;
    }

    /**
     * Returns the UI JSON of the content pack, or an empty string if it is not cached.
     */
    public String getContentPackAsJsonForUI(String namespace) {
        ContentPack contentPack = this.getContentPackByNamespace(namespace);
        if (contentPack != null) {
            return contentPack.toContentPackJsonStringForUI();
        }
        // An empty string rather than null marks an unknown namespace.
        return "";
    }
    
    public List<ContentPack> getContentPacks() {
        // Returns a copy of the current snapshot's values, so callers may change the list without
        // touching the cache.
        return new ArrayList<ContentPack>(contentPackMap.values());       
    }
    
    /**
     * The result is keyed by pack name, not namespace, and packs whose agent class list is null or
     * empty are left out.
     */
    public Map<String, List<AgentClassConfig>> getAllAgentClasses() {
        Map<String, List<AgentClassConfig>> agentMap = new HashMap<>();
        
        for(ContentPack cp: this.getContentPacks()) {
            List<AgentClassConfig> configs = cp.getAgentClasses();
            if(configs != null && configs.size() > 0) {
                agentMap.put(cp.getName(), configs);
            }
        }
        return agentMap;
    }
    
    public ContentPack getContentPackByNamespace(String namespace) {
        return this.contentPackMap.get(namespace);
    }
     
    /**
     * A collection of pairs that map the name of each cached content pack to the
     * list of extracted fields of that content pack.
     */
    public List<Pair<String, List<ExtractedField>>> getExtractedFields() {
        List<String> contentPacksToIncludeFields = new ArrayList<>();
        for (ContentPack cp : this.getContentPacks()) {
            contentPacksToIncludeFields.add(cp.getNamespace());
        }
        return getExtractedFields(contentPacksToIncludeFields);
    }

    /**
     * A collection of pairs that map the name of each content pack to the list
     * of extracted fields of that content pack. Only content packs whose namespace
     * is in the given list and that are cached are included.
     */
    public List<Pair<String, List<ExtractedField>>> getExtractedFields(List<String> contentPacksToIncludeFields) {
        List<Pair<String, List<ExtractedField>>> allFields = new ArrayList<>();
        // A null list yields an empty result, and namespaces not in the cache are logged and
        // skipped; for example, ["a", "missing"] yields a single pair for "a".
        if (contentPacksToIncludeFields != null) {
            for (String namespace : contentPacksToIncludeFields) {
                ContentPack cp = getContentPackByNamespace(namespace);
                if (cp != null) {
                    allFields.add(new Pair<>(cp.getName(), cp.getFields()));
                } else {
                    logger.warn("Getting extracted fields from null content pack. Namespace " + namespace);
                }
            }
        }
        
        return allFields;
    }
    
    /**
     * Returns a list of all content packs and their corresponding alerts.
     */
    public List<Pair<ContentPack, List<Alert>>> getAlerts() {
        List<Pair<ContentPack, List<Alert>>> allAlerts = new ArrayList<>();
        for (ContentPack cp : this.getContentPacks()) {
            allAlerts.add(new Pair<>(cp, cp.getAlerts()));
        }
        return allAlerts;
    }

    public List<Pair<String, List<BookmarkedQuery>>> getQueries() {
        List<Pair<String, List<BookmarkedQuery>>> allQueries = new ArrayList<>();
        for (ContentPack cp: this.getContentPacks()) {
            allQueries.add(new Pair<>(cp.getName(), cp.getQueries()));
        }
        return allQueries;
    }
    
    /**
     * Returns "" for a null or empty namespace, the mapped display name when the namespace is
     * known, and "Unknown" otherwise.
     */
    public String getDisplayNamespace(String nullableInternalNamespace) {
        if (StringUtils.empty(nullableInternalNamespace)) {
            return "";
        }
        String displayNamespace = this.namespaceMap.get(nullableInternalNamespace);
        if (displayNamespace != null) {
            return displayNamespace;
        } else {
            return "Unknown";
        }
    }

    /**
     * Seeds the map with one fixed internal namespace mapped to
     * ContentPackUtil.ORPHAN_FIELD_DISPLAY_NAMESPACE. The constructor and resetCache use it, but
     * updateCache replaces the whole map with the one passed in.
     */
    public static Map<String, String> initializeNamespaceMap() {
        Map<String, String> namespaceMap = new HashMap<>();
        namespaceMap.put(
                "c8722485-fee1-11e2-83b7-20c9d047d7a7",
                ContentPackUtil.ORPHAN_FIELD_DISPLAY_NAMESPACE);
        return namespaceMap;
    }
}
