/*
 * Builds a fresh map of content-pack extracted fields on each call, keyed by
 * "namespace:displayName". Each value keeps the field's internal name, its PIQL form and the
 * source ExtractedField. A new DAO and PIQL builder are made per call, so nothing is shared
 * between calls. ContentPackField is an immutable holder whose equality ignores the
 * ExtractedField.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ContentPackFieldProvider {

	public Map<String,ContentPackField> getContentPackFields() {
		Map<String,ContentPackField> contentPackFields = new HashMap<>();
		ExtractedFieldDAO extractedFieldDAO = new ExtractedFieldDAO();
		PiqlQueryBuilder piqlQueryBuilder = new PiqlQueryBuilder();
		// Every loaded field is checked again below, and only those flagged as coming from a
		// content pack go into the map.
		for (ExtractedField _extractedField : extractedFieldDAO.loadGlobalContentPackFields(null, true)) {
			if (_extractedField.isFromContentPack()) {
				// The key joins namespace and display name with a colon, so namespace
				// "com.example.app" and display name "status" give "com.example.app:status".
				final String id = _extractedField.getNamespace() + ':' + _extractedField.getDisplayName();
				final String field = _extractedField.getInternalName();
				final String piql = piqlQueryBuilder.extractedFieldToPiql(_extractedField, true);
				// If two fields produce the same key, the later one in load order replaces the
				// earlier one.
				contentPackFields.put(id, new ContentPackField(field, piql, _extractedField));
			}
		}
		return contentPackFields;
	}

	public static class ContentPackField {
		public ContentPackField(String field, String piql, ExtractedField extractedField) {
			this.field = field;
			this.piql = piql;
			this.extractedField = extractedField;
		}

		public String getField() {
			return field;
		}

		public String getPIQL() {
			return piql;
		}

		public ExtractedField getExtractedField() {
			return extractedField;
		}

		@Override
		public int hashCode() {
			// The hash uses only field and piql, the same members equals compares, so equal
			// holders always hash alike.
			return new HashCodeBuilder(11, 31).append(field).append(piql).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			ContentPackField other = (ContentPackField) obj;
			// Two holders with the same internal name and PIQL are equal even when they wrap
			// different ExtractedField objects.
			return new EqualsBuilder().append(field, other.field).append(piql, other.piql).isEquals();
		}

		private final String field;
		private final String piql;
		private final ExtractedField extractedField;
	}
}
