/*
 * Process-wide cache of content-pack fields keyed by "namespace:displayName". setContentPackFields
 * replaces the whole cache, and ContentPackFieldUpdater calls it. Every read and write locks on
 * the same map object, so readers never see a half-replaced map. Each getter builds and returns a
 * new collection, so callers can use the result without holding the lock.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.api.providers.events.simple_query.ContentPackFieldProvider.ContentPackField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldCache {
	public static FieldCache getInstance() {
		return SINGLETON;
	}

	public void setContentPackFields(Map<String,ContentPackField> contentPackFields) {
		synchronized (this.contentPackFields) {
			// Clear and refill happen under one lock, so the swap looks atomic to all readers.
			this.contentPackFields.clear();
			this.contentPackFields.putAll(contentPackFields);
		}
	}

	public ContentPackField getContentPackField(String field) {
		ContentPackField contentPackField;
		synchronized (contentPackFields) {
			contentPackField = contentPackFields.get(field);
		}
		return contentPackField;
	}

	/**
	 * Returns one constraint per cached field whose namespace is in the given set. Each constraint
	 * pairs the field's full extraction string with its PIQL clause.
	 */
	public List<FieldConstraint> getContentPackFields(Set<String> namespaces) {
		final List<FieldConstraint> fieldConstraints;
		synchronized (contentPackFields) {
			fieldConstraints = new ArrayList<>();
			for (ContentPackField cpfield : contentPackFields.values()) {
				String namespace = cpfield.getExtractedField().getNamespace();
				if (namespaces.contains(namespace)) {
					fieldConstraints.add(
						new FieldConstraint()
						.setRegexToExtract(cpfield.getExtractedField().getFullString())
						.setConstraintClause(cpfield.getPIQL())
					);
				}
			}
		}
		return fieldConstraints;
	}

	/**
	 * Inverts the cache to map internal name to "namespace:displayName" and skips entries without
	 * an ExtractedField. If two entries share an internal name, HashMap iteration order decides
	 * which id is kept.
	 */
	public Map<String, String> getContentPackFieldNames() {
		final Map<String, String> map;
		synchronized (contentPackFields) {
			map = new HashMap<>();
			for (Map.Entry<String,ContentPackField> e : contentPackFields.entrySet()) {
				if (e.getValue().getExtractedField() != null) {
					map.put(e.getValue().getExtractedField().getInternalName(), e.getKey());
				}
			}
		}
		return map;
	}

	private final Map<String,ContentPackField> contentPackFields = new HashMap<>();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	public static final FieldCache SINGLETON = new FieldCache();
}
