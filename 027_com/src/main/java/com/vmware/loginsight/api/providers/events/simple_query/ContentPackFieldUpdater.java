/*
 * Timer task that refreshes the shared FieldCache with a newly built content-pack field map from
 * the provider. Failures are caught and logged, so one bad refresh does not stop later runs.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.api.providers.events.simple_query.ContentPackFieldProvider.ContentPackField;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Map;
import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

public class ContentPackFieldUpdater extends TimerTask {
	public ContentPackFieldUpdater(ContentPackFieldProvider provider) {
		this.provider = provider;
	}

	@Override
	public void run() {
		logger.info("Updating content pack fields");
		try {
			Map<String, ContentPackField> contentPackFields = provider.getContentPackFields();
			// The cache is replaced only after the provider has returned a full map, so a failed
			// load leaves the previous contents in place.
			FieldCache.getInstance().setContentPackFields(contentPackFields);
			logger.info("Updated " + contentPackFields.size() + " content pack fields");
		} catch (Exception ex) {
			logger.warn("Exception while updating content pack fields", ex);
		}
	}

	private final ContentPackFieldProvider provider;
	final static Logger logger = CustomLogger.getLogger(ContentPackFieldUpdater.class);
}
