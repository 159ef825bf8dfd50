/*
 * Converts a stored Alert into a response object whose getters expose its settings, owner, run
 * statistics, recipients, content pack details and query. All population happens in the
 * constructor, which reads the alert once and copies values in through the setters. The nested
 * AlertStats, AlertRecipients and AlertQuery objects are built from that same alert. The content
 * pack name is not read from the alert; it is looked up by namespace in the shared
 * ContentPackCache at construction time. Equality and hashing work field by field through
 * reflection, so two responses match only when every copied value, including the nested objects
 * compared by their own equals, matches.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class AlertsResponse {
	private static final Logger logger = CustomLogger.getLogger(AlertsResponse.class);
	private UUID id;
	private boolean enabled;
	private AlertType type;
	private String name;
	private float hitCount;
	private HitOperator hitOperator;
	private long searchPeriod;
	private long searchInterval;
	private String info;
	private String recommendation;
	private UUID ownerUuid;
	private String ownerName;
	private String contentPackNamespace;
	private String contentPackName;
	private AlertStats stats;
	private AlertRecipients recipients;
	private AlertQuery query;

	/**
	 * Needs a non-null alert, since every field is read from it without a guard; only the owner
	 * and content pack lookups have null handling.
	 */
	public AlertsResponse(Alert alert) {
		setId(alert.getId());
		setEnabled(alert.getEnabled());
		setType(alert.getAlertType());
		setName(alert.getName());
		setHitCount(alert.getHitCount());
		setHitOperator(alert.getHitOperator());
		setSearchPeriod(alert.getSearchPeriod());
		setSearchInterval(alert.getSearchInterval());
		setInfo(alert.getInfo());
		setRecommendation(alert.getRecommendation());
		// Run timing and run counts are grouped into one AlertStats object rather than top-level
		// fields, so callers reach them through getStats.
		AlertStats stats = new AlertStats();
		stats.setLastHitTimestamp(alert.getLastHitTimestamp());
		stats.setTotalRunTime(alert.getTotalRunTime());
		stats.setLastRanAt(alert.getLastRanAt());
		stats.setNextRunAt(alert.getNextRunAt());
		stats.setRunCount(alert.getRunCount());
		stats.setLastRunTime(alert.getLastRunTime());
		setStats(stats);
		// An alert without an owner leaves ownerUuid and ownerName null instead of failing.
		User owner = alert.getOwner();
		if (owner != null) {
			setOwnerUuid(owner.getUuid());
			setOwnerName(owner.getUserName());
		}
		AlertRecipients recipients=new AlertRecipients(alert);
		setRecipients(recipients);
		// The namespace is copied as-is, even when it is empty; only a non-empty namespace leads
		// to a cache lookup.
		String cpNamespace = alert.getContentPackNamespace();
		setContentPackNamespace(alert.getContentPackNamespace());
		if (StringUtils.notEmpty(cpNamespace)) {
			// The name comes from whatever pack the shared cache holds for this namespace when the
			// response is built, not when it is later read.
			ContentPack cp = ContentPackCache.getInstance().getContentPackByNamespace(cpNamespace);
			if (null != cp) {
				setContentPackName(cp.getName());
			} else {
				// A pack missing from the cache is only logged: contentPackName stays null and
				// construction continues.
				logger.warn("Cannot set content pack name for alert - " + alert.getName() + ". Failed to find content pack with namespace - " + cpNamespace);
			}
		}
		// The chart query and the message query are both passed to one AlertQuery, which getQuery
		// returns.
		setQuery(new AlertQuery(alert.getChartQuery(), alert.getMessageQuery()));
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public AlertType getType() {
		return type;
	}

	public void setType(AlertType type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getHitCount() {
		return hitCount;
	}

	public void setHitCount(float hitCount) {
		this.hitCount = hitCount;
	}

	public long getSearchPeriod() {
		return searchPeriod;
	}

	public void setSearchPeriod(long searchPeriod) {
		this.searchPeriod = searchPeriod;
	}

	public long getSearchInterval() {
		return searchInterval;
	}

	public void setSearchInterval(long searchInterval) {
		this.searchInterval = searchInterval;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(String recommendation) {
		this.recommendation = recommendation;
	}

	public HitOperator getHitOperator() {
		return hitOperator;
	}

	public void setHitOperator(HitOperator hitOperator) {
		this.hitOperator = hitOperator;
	}

	public UUID getOwnerUuid() {
		return ownerUuid;
	}

	public void setOwnerUuid(UUID ownerUuid) {
		this.ownerUuid = ownerUuid;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getContentPackNamespace() {
		return contentPackNamespace;
	}

	public void setContentPackNamespace(String contentPackNamespace) {
		this.contentPackNamespace = contentPackNamespace;
	}

	public String getContentPackName() {
		return contentPackName;
	}

	public void setContentPackName(String contentPackName) {
		this.contentPackName = contentPackName;
	}

	public AlertStats getStats() {
		return stats;
	}

	public void setStats(AlertStats auditInfo) {
		this.stats = auditInfo;
	}

	public AlertRecipients getRecipients() {
		return recipients;
	}

	public void setRecipients(AlertRecipients notifiers) {
		this.recipients = notifiers;
	}

	public void setQuery(AlertQuery query) {
		this.query = query;
	}

	public AlertQuery getQuery() {
		return query;
	}

	@Override
	public int hashCode() {
		// Hashes every non-static, non-transient field by reflection, so the static logger is left
		// out and the result agrees with equals.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Reflection compares the same fields the hash uses, so changing any value through a
		// setter also changes which responses compare equal.
		return EqualsBuilder.reflectionEquals(this, obj);
	}
}
