/*
 * Holds one alert's settings, schedule times and run statistics in a mutable object whose setters
 * return the object, so calls can be chained. Only setName validates its input; every other setter
 * stores its value as given. addRuntime folds one run's duration into the counters. equals and
 * hashCode compare the same fields plus the inherited owner, but not the id set through setId.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.database.commons.DataChecker;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AlertDO extends UserContentDO {
	private boolean		enabled;
	private boolean		emailEnabled;
	private boolean		vcopsEnabled;
	private int			alertType;
	private String		name;   
	private String		chartQuery;
	private String		messageQuery;
	private float		hitCount;
	private int			hitOperator;
	private long		searchPeriod;
	private long		searchInterval;
	private String		emails;
	private String		info; 			// user defined info
	private String		recommendation;
	private String		vcopsResourceName;
	private String		vcopsResourceKindKey;
	private String		vcopsCriticality;


	private boolean		webhookEnabled;
	private String		webhookURLs;

	private long		lastRanAt;
	private long		nextRunAt;
	private long		lastHitTimestamp;

	/**
	 * Updated together by addRuntime: runCount counts runs, lastRunTime keeps the latest duration
	 * and totalRunTime their sum, so totalRunTime / runCount gives the mean duration.
	 */
	private long		runCount;
	private long		lastRunTime;
	private long		totalRunTime;

	/**
	 * Overridden only to narrow the return type to AlertDO, so a chain that starts with setId can
	 * go on to alert setters. setOwner below does the same.
	 */
	@Override
	public AlertDO setId(int id) {
		super.setId(id);
		return this;
	}
	
	public AlertDO setEnabled(boolean enabled) { this.enabled = enabled; return this; }
	public boolean getEnabled() { return enabled; }

	public AlertDO setEmailEnabled(boolean emailEnabled) { this.emailEnabled = emailEnabled; return this; }
	public boolean getEmailEnabled() { return emailEnabled; }

	public AlertDO setVcopsEnabled(boolean vcopsEnabled) { this.vcopsEnabled = vcopsEnabled; return this; }
	public boolean getVcopsEnabled() { return vcopsEnabled; }

	public AlertDO setAlertType(int alertType) { this.alertType = alertType; return this; }
	public int getAlertType() { return alertType; }
	/**
	 * checkString accepts null and rejects only lengths over DEFAULT_STRING_LENGTH (255). A
	 * 256-character name throws DataException before assignment, so the previous name stays.
	 */
	public AlertDO setName(String name) { DataChecker.checkString(name, DataChecker.DEFAULT_STRING_LENGTH, "alert name"); this.name = name; return this; }
	public String getName() { return name; }
	public AlertDO setChartQuery(String query) { this.chartQuery = query; return this; }
	public String getChartQuery() { return chartQuery; }
	public AlertDO setMessageQuery(String messageQuery) { this.messageQuery = messageQuery; return this; }
	public String getMessageQuery() { return messageQuery; }
	public AlertDO setHitCount(float hitCount) { this.hitCount = hitCount; return this; }
	public float getHitCount() { return hitCount; }
	public AlertDO setHitOperator(int hitOperator) { this.hitOperator = hitOperator; return this;}
	public int getHitOperator() { return hitOperator; }
	public AlertDO setSearchPeriod(long searchPeriod) { this.searchPeriod = searchPeriod; return this; }
	public long getSearchPeriod() { return searchPeriod; }
	public AlertDO setSearchInterval(long searchInterval) { this.searchInterval = searchInterval; return this; }
	public long getSearchInterval() { return searchInterval; }
	public AlertDO setEmails(String emails) { this.emails = emails; return this; }
	public String getEmails() { return emails; }
	public AlertDO setInfo(String info) { this.info = info; return this; }
	public String getInfo() { return info; }
	public AlertDO setRecommendation(String recommendation) { this.recommendation = recommendation; return this; }
	public String getRecommendation() { return recommendation; }

	public AlertDO setVcopsResourceName(String vcopsResourceName) { this.vcopsResourceName = vcopsResourceName; return this; }
	public String getVcopsResourceName() { return vcopsResourceName; }
	public AlertDO setVcopsResourceKindKey(String vcopsResourceKindKey) { this.vcopsResourceKindKey = vcopsResourceKindKey; return this; }
	public String getVcopsResourceKindKey() { return vcopsResourceKindKey; }
	public AlertDO setVcopsCriticality(String vcopsCriticality) { this.vcopsCriticality = vcopsCriticality; return this; }
	public String getVcopsCriticality() { return vcopsCriticality; }

	/**
	 * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
	 * getWebhookEnabled never returns null.
	 */
	public AlertDO setWebhookEnabled(Boolean webhookEnabled) { this.webhookEnabled = webhookEnabled; return this; }
	public Boolean getWebhookEnabled() { return webhookEnabled; }
	public AlertDO setWebhookURLs(String webhookURLs) { this.webhookURLs = webhookURLs; return this; }
	public String getWebhookURLs() { return webhookURLs; }


	public AlertDO setLastRanAt(long lastRanAt) { this.lastRanAt = lastRanAt; return this; }
	public long getLastRanAt() { return lastRanAt; }
	public AlertDO setNextRunAt(long nextRanAt) { this.nextRunAt = nextRanAt; return this; }
	public long getNextRunAt() { return nextRunAt; }
	public AlertDO setLastHitTimestamp(long lastHitTimestamp) { this.lastHitTimestamp = lastHitTimestamp; return this; }
	public long getLastHitTimestamp() { return lastHitTimestamp; }

	@Override
	public AlertDO setOwner(UserDO owner) { super.setOwner(owner); return this; }

	public long getRunCount() { return runCount; }
	public AlertDO setRunCount(long runCount) { this.runCount = runCount; return this; }
	
	public long getLastRunTime() { return lastRunTime; }
	public AlertDO setLastRunTime(long lastRunTime) { this.lastRunTime = lastRunTime; return this; }

	public long getTotalRunTime() { return totalRunTime; }
	public AlertDO setTotalRunTime(long totalRunTime) { this.totalRunTime = totalRunTime; return this; }

	/**
	 * Example: with runCount 2 and totalRunTime 300, addRuntime(120) leaves runCount 3,
	 * lastRunTime 120 and totalRunTime 420.
	 */
	public void addRuntime(long runTime) {
		runCount++;
		lastRunTime = runTime;
		totalRunTime += runTime;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || (obj instanceof AlertDO == false))
			return false;

		if (obj == this)
			return true;

		AlertDO another = (AlertDO) obj;
		// EqualsBuilder compares hitCount through Float.floatToIntBits, so NaN equals NaN while
		// 0.0 and -0.0 differ. Owner is compared by its own equals.
		return new EqualsBuilder()
		// @formatter:off
				.append(getEnabled(),				another.getEnabled())
				.append(getEmailEnabled(),			another.getEmailEnabled())
				.append(getVcopsEnabled(),			another.getVcopsEnabled())
				.append(getAlertType(),				another.getAlertType())
				.append(getName(),					another.getName())
				.append(getChartQuery(),			another.getChartQuery())
				.append(getMessageQuery(),			another.getMessageQuery())
				.append(getHitCount(),				another.getHitCount())
				.append(getHitOperator(),			another.getHitOperator())
				.append(getSearchPeriod(),			another.getSearchPeriod())
				.append(getSearchInterval(),		another.getSearchInterval())
				.append(getEmails(),				another.getEmails()) 
				.append(getInfo(),					another.getInfo()) 
				.append(getRecommendation(),		another.getRecommendation()) 
				.append(getVcopsResourceName(),		another.getVcopsResourceName())
				.append(getVcopsResourceKindKey(),	another.getVcopsResourceKindKey())
				.append(getVcopsCriticality(),		another.getVcopsCriticality())
				.append(getLastRanAt(),				another.getLastRanAt())
				.append(getNextRunAt(),				another.getNextRunAt())
				.append(getLastHitTimestamp(),		another.getLastHitTimestamp())
				.append(getOwner(),					another.getOwner())
				.append(getRunCount(),				another.getRunCount())
				.append(getLastRunTime(),			another.getLastRunTime())
				.append(getTotalRunTime(),			another.getTotalRunTime())
				.append(getWebhookEnabled(),		another.getWebhookEnabled())
				.append(getWebhookURLs(),			another.getWebhookURLs())
		// @formatter:on
				.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder requires an odd, nonzero initial value and multiplier, which 7 and 31
		// are. Fields go in the same order as in equals so that equal alerts hash alike, and a
		// field added to one list must be added to the other.
		return new HashCodeBuilder(7, 31)
		// @formatter:off
				.append(getEnabled())
				.append(getEmailEnabled())
				.append(getVcopsEnabled())
				.append(getAlertType())
				.append(getName())
				.append(getChartQuery())
				.append(getMessageQuery())
				.append(getHitCount())
				.append(getHitOperator())
				.append(getSearchPeriod())
				.append(getSearchInterval())
				.append(getEmails())
				.append(getInfo())
				.append(getRecommendation())
				.append(getVcopsResourceName())
				.append(getVcopsResourceKindKey())
				.append(getVcopsCriticality())
				.append(getLastRanAt())
				.append(getNextRunAt())
				.append(getLastHitTimestamp())
				.append(getOwner())
				.append(getRunCount())
				.append(getLastRunTime())
				.append(getTotalRunTime())
				.append(getWebhookEnabled())
				.append(getWebhookURLs())
		// @formatter:on
				.toHashCode();
	}
}
