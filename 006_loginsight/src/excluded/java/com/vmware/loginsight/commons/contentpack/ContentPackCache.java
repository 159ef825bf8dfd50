package com.vmware.loginsight.commons.contentpack;

import com.google.common.collect.ImmutableMap;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.AgentClassConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentPackCache {

	private static final ContentPackCache singleton = new ContentPackCache();

	private volatile ImmutableMap<String, ContentPack> contentPackMap;
	private volatile ImmutableMap<String, Long> modifiedTimeMap;
	private volatile ImmutableMap<String, String> namespaceMap;
	private volatile long tableModifiedTime = -1;

	private ContentPackCache() {
		setContentPackMap(new HashMap<>());
		setModifiedTimeMap(new HashMap<>());
		setNamespaceMap(initializeNamespaceMap());
	}

	public static ContentPackCache getInstance() {
		return singleton;
	}

	public ImmutableMap<String, ContentPack> getContentPackMap() {
		return contentPackMap;
	}

	public ImmutableMap<String, Long> getModifiedTimeMap() {
		return modifiedTimeMap;
	}

	public ImmutableMap<String, String> getNamespaceMap() {
		return namespaceMap;
	}

	public long getTableModifiedTime() {
		return tableModifiedTime;
	}

	private void setContentPackMap(Map<String, ContentPack> contentPackMap) {
		this.contentPackMap = ImmutableMap.<String, ContentPack>builder().putAll(contentPackMap).build();
	}

	private void setModifiedTimeMap(Map<String, Long> modifiedTimeMap) {
		this.modifiedTimeMap = ImmutableMap.<String, Long>builder().putAll(modifiedTimeMap).build();
	}

	private void setNamespaceMap(Map<String, String> namespaceMap) {
		this.namespaceMap = ImmutableMap.<String, String>builder().putAll(namespaceMap).build();
	}

	/**
	 * Reset cache to its initial state
	 */
	public void resetCache() {
		singleton.updateCache(new HashMap<>(), new HashMap<>(), initializeNamespaceMap(),-1);
	}

	/**
	 * Change maps to content of the given maps
	 * @param contentPackMap New namespace to content pack mapping
	 * @param modifiedTimeMap New namespace to last modified time mapping
	 * @param namespaceMap New internal namespace to display namespace mapping
	 * @param tableModifiedTime New modified time of the backing content pack database table
	 */
	public synchronized void updateCache(
			Map<String, ContentPack> contentPackMap,
			Map<String, Long> modifiedTimeMap,
			Map<String, String> namespaceMap,
			long tableModifiedTime) {
		setContentPackMap(contentPackMap);
		setModifiedTimeMap(modifiedTimeMap);
		setNamespaceMap(namespaceMap);
		this.tableModifiedTime = tableModifiedTime;
	}

	/**
	 * Get cached content packs for sending to the UI
	 * @return List of Json string representations of the current content packs to send to the UI
	 */
	public List<String> getContentPacksAsJsonForUI() {
		List<String> jsonList = new ArrayList<>();
		for(ContentPack cp : getContentPacks()) {
			jsonList.add(cp.toContentPackJsonStringForUI());
		}
		return jsonList;
	}

	public List<String> getContentPacksAsJsonForUIOverview() {
		List<String> jsonList = new ArrayList<>();
		for(ContentPack cp : getContentPacks()) {
			jsonList.add(cp.toContentPackJsonStringForUIOverview());
		}
		return jsonList;
	}

	/**
	 * Get a single content pack as a json string for the UI
	 * @param namespace Namespace of content pack to send to the UI
	 * @return Json string representation of the requested content pack, {@code ""} if not found
	 */
	public String getContentPackAsJsonForUI(String namespace) {
		ContentPack contentPack = getContentPackByNamespace(namespace);
		if(contentPack != null) {
			return contentPack.toContentPackJsonStringForUI();
		}
		return "";
	}

	/**
	 * @return {@link List< ContentPack >} - all cached content packs
	 */
	public List<ContentPack> getContentPacks() {
		return new ArrayList<>(contentPackMap.values());
	}

	/**
	 * Get agent classes inside each content pack
	 * @return agent class map with key as content pack name, value as the agent classes in the content pack
	 */
	public Map<String, List<AgentClassConfig>> getAllAgentClasses() {
		Map<String, List<AgentClassConfig>> agentMap = new HashMap<>();
		for (ContentPack cp : getContentPacks()) {
			List<AgentClassConfig> configs = cp.getAgentClasses();
			if (configs != null && configs.size() > 0) {
				agentMap.put(cp.getName(), configs);
			}
		}
		return agentMap;
	}

	/**
	 * Find a Content pack based on the namespace
	 * @param namespace The namespace to search for a content pack by
	 * @return The content pack if found, else null
	 */
	public ContentPack getContentPackByNamespace(String namespace) {
		return contentPackMap.get(namespace);
	}

	/**
	 * Get extracted fields from all cached content packs
	 */
	public List<Pair<String, List<ExtractedField>>> getExtractedFields() {
		List<String> contentPacksToIncludeFields = new ArrayList<>();
		for (ContentPack cp : getContentPacks()) {
			contentPacksToIncludeFields.add(cp.getNamespace());
		}
		return getExtractedFields(contentPacksToIncludeFields);
	}

	public List<Pair<String, List<ExtractedField>>> getExtractedFields(List<String> contentPacksToIncludeFields) {
		List<Pair<String, List<ExtractedField>>> allFields = new ArrayList<>();
		if (contentPacksToIncludeFields != null) {
			for (String namespace : contentPacksToIncludeFields) {
				ContentPack cp = getContentPackByNamespace(namespace);
				if (cp != null) {
					allFields.add(new Pair<>(cp.getName(), cp.getFields()));
				}
			}
		}
		return allFields;
	}

	/**
	 * Get alerts from all cached content packs
	 * @return List of pairs of (content pack, list of alerts in that content pack)
	 */
	public List<Pair<ContentPack, List<Alert>>> getAlerts() {
		List<Pair<ContentPack, List<Alert>>> allAlerts = new ArrayList<>();
		for (ContentPack cp : getContentPacks()) {
			allAlerts.add(new Pair<>(cp, cp.getAlerts()));
		}
		return allAlerts;
	}

	/**
	 * Get queries from all content packs
	 * @return List of pairs of (content pack name, list of queries in that content pack)
	 */
	public List<Pair<String, List<BookmarkedQuery>>> getQueries() {
		List<Pair<String, List<BookmarkedQuery>>> allQueries = new ArrayList<>();
		for (ContentPack cp : getContentPacks()) {
			allQueries.add(new Pair<>(cp.getName(), cp.getQueries()));
		}
		return allQueries;
	}

	/**
	 * Return the display form of a namespace
	 * @param nullableInternalNamespace Internal namespace (may be null)
	 * @return Display namespace, {@code ""} if passed namespace is null or empty, or {@code "Unknown"} if passed namespace is not found
	 */
	public String getDisplayNamespace(String nullableInternalNamespace) {
		if(StringUtils.empty(nullableInternalNamespace)) {
			return "";
		}
		String displayNamespace = namespaceMap.get(nullableInternalNamespace);
		if(displayNamespace != null) {
			return displayNamespace;
		} else {
			return "Unknown";
		}
	}

	/**
	 *
	 * @return Map of internal namespace to display namespace values to initialize namespace map
	 */
	public static Map<String, String> initializeNamespaceMap() {
		Map<String, String> namespaceMap = new HashMap<>();
		namespaceMap.put("c8722485-fee1-11e2-83b7-20c9d047d7a7", ContentPackUtil.ORPHAN_FIELD_DISPLAY_NAMESPACE);
		return namespaceMap;
	}

}
