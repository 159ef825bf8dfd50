/*
 * Flattens an Alert into a view object of plain fields for API output. The constructor pulls each
 * value from the alert through the class's own setters, so those setters also do the conversion
 * work. Three timestamps (last run, next run and last hit) are stored both as the raw long and as
 * a string formatted by DateTimeUtils, and the setter of each long is the only place that writes
 * its string. Owner details, webhook ids and the content pack name are resolved once, during
 * construction, using the shared ContentPackCache singleton for the pack name. Equality and
 * hashing are computed by reflection over all instance fields.
 */
package com.vmware.loginsight.api.providers.alerts;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.ContentPackCache;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.db.data.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An alert metadata display wrapper of the {@link Alert} class
 */
public class AlertApiProxy {
    private UUID id;
    private boolean enabled;
    private boolean emailEnabled;
    private boolean vcopsEnabled;
    private AlertType alertType;
    private String name;
    private float hitCount;
    private HitOperator hitOperator;
    private long searchPeriod;
    private long searchInterval;
    private String emails;
    private String info;
    private String recommendation;
    private String vcopsResourceName;
    private String vcopsResourceKindKey;
    private String vcopsCriticality;
    private long lastRanAt;
    /**
     * Display form of lastRanAt. Only setLastRanAt writes it, which is why it has no setter of its
     * own.
     */
    private String lastRanAtString;
    private long nextRunAt;
    /**
     * Kept in step with nextRunAt by setNextRunAt, its only writer.
     */
    private String nextRunAtString;
    private long runCount;
    private long lastRunTime;
    private long totalRunTime;
    private long lastHitTimestamp;
    /**
     * Written only by setLastHitTimestamp, together with the raw value.
     */
    private String lastHitTimestampString;
    /**
     * Null when the source alert has no owner, and ownerName is null in the same case.
     */
    private UUID ownerUuid;
    private String ownerName;
    private boolean webhookEnabled;
    private String webhookURLs;
    /**
     * String forms of the alert's webhook UUIDs, built in the constructor.
     */
    private List<String> webhookIds;
    private boolean autoClearAlertAfterTimeout;
    private int autoClearAlertsTimeoutMinutes;
    private String contentPackNamespace;
    /**
     * Looked up in ContentPackCache at construction, so it reflects the cache at that moment. A
     * later setContentPackNamespace does not refresh it.
     */
    private String contentPackName;
    private String chartQuery;
    private String messageQuery;

    /**
     * Copies each value through the public setters rather than by direct field writes, so the
     * three timestamp setters also produce their formatted strings. The alert must be non-null.
     * Its webhook id collection must also be non-null, because the loop below iterates it
     * directly.
     */
    public AlertApiProxy(Alert alert) {
        setId( alert.getId() );
        setEnabled( alert.getEnabled() );
        setEmailEnabled( alert.getEmailEnabled() );
        setVcopsEnabled( alert.getVcopsEnabled() );
        setAlertType( alert.getAlertType() );
        setName( alert.getName() );
        setHitCount( alert.getHitCount() );
        setHitOperator( alert.getHitOperator() );
        setSearchPeriod( alert.getSearchPeriod() );
        setSearchInterval( alert.getSearchInterval() );
        setEmails( alert.getEmails() );
        setInfo( alert.getInfo() );
        setRecommendation( alert.getRecommendation() );
        setVcopsResourceName( alert.getVcopsResourceName() );
        setVcopsResourceKindKey( alert.getVcopsResourceKindKey() );
        setVcopsCriticality( alert.getVcopsCriticality() );
        setLastRanAt( alert.getLastRanAt() );
        setNextRunAt( alert.getNextRunAt() );
        setRunCount( alert.getRunCount() );
        setLastRunTime( alert.getLastRunTime() );
        setTotalRunTime( alert.getTotalRunTime() );
        setLastHitTimestamp( alert.getLastHitTimestamp() );
        // Without an owner, ownerUuid and ownerName keep their default null, so API consumers must
        // allow for an alert that has no owner.
        User owner = alert.getOwner();
        if(owner!=null){
        	setOwnerUuid( owner.getUuid() );
        	setOwnerName( owner.getUserName() );
        }

        setWebhookEnabled( alert.getWebhookEnabled() );
        setWebhookURLs( alert.getWebhookURLs() );
        // Each webhook UUID is added in its toString form, in the alert's iteration order. An
        // alert with no webhooks yields an empty list, not null.
        List<String> wids = new ArrayList<String>();
        for ( UUID aid : alert.getWebhookIds() ) {
            wids.add( aid.toString() );
        }
        setWebhookIds( wids );

        setAutoClearAlertAfterTimeout( alert.isAutoClearAlertAfterTimeout() );
        setAutoClearAlertsTimeoutMinutes( alert.getAutoClearAlertsTimeoutMinutes() );
        // The namespace is checked with StringUtils.notEmpty before the cache lookup, so an alert
        // outside any content pack leaves contentPackName null. When the namespace is set, the
        // cache must hold a pack for it, because getName is called directly on the lookup result.
        final String cpNamespace = alert.getContentPackNamespace();
        setContentPackNamespace( alert.getContentPackNamespace() );
        if(StringUtils.notEmpty( cpNamespace )) setContentPackName( ContentPackCache.getInstance().getContentPackByNamespace( cpNamespace ).getName() );
        setChartQuery( alert.getChartQuery() );
        setMessageQuery( alert.getMessageQuery() );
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

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public boolean isVcopsEnabled() {
        return vcopsEnabled;
    }

    public void setVcopsEnabled(boolean vcopsEnabled) {
        this.vcopsEnabled = vcopsEnabled;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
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

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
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

    public String getVcopsResourceName() {
        return vcopsResourceName;
    }

    public void setVcopsResourceName(String vcopsResourceName) {
        this.vcopsResourceName = vcopsResourceName;
    }

    public String getVcopsResourceKindKey() {
        return vcopsResourceKindKey;
    }

    public void setVcopsResourceKindKey(String vcopsResourceKindKey) {
        this.vcopsResourceKindKey = vcopsResourceKindKey;
    }

    public HitOperator getHitOperator() {
        return hitOperator;
    }

    public void setHitOperator(HitOperator hitOperator) {
        this.hitOperator = hitOperator;
    }

    public String getVcopsCriticality() {
        return vcopsCriticality;
    }

    public void setVcopsCriticality(String vcopsCriticality) {
        this.vcopsCriticality = vcopsCriticality;
    }

    public long getLastRanAt() {
        return lastRanAt;
    }

    public String getLastRanAtString() {
        return lastRanAtString;
    }

    /**
     * The paired string is recomputed on every call, so changing the raw value through this setter
     * keeps the two fields in step.
     */
    public void setLastRanAt(long lastRanAt) {
        this.lastRanAt = lastRanAt;
        this.lastRanAtString = DateTimeUtils.convertLongToFormattedDate(lastRanAt);
    }

    public long getNextRunAt() {
        return nextRunAt;
    }

    public String getNextRunAtString() {
        return nextRunAtString;
    }

    /**
     * Follows the same pairing as setLastRanAt: updating the raw time also reformats
     * nextRunAtString.
     */
    public void setNextRunAt(long nextRunAt) {
        this.nextRunAt = nextRunAt;
        this.nextRunAtString = DateTimeUtils.convertLongToFormattedDate(nextRunAt);
    }

    public long getRunCount() {
        return runCount;
    }

    public void setRunCount(long runCount) {
        this.runCount = runCount;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public long getTotalRunTime() {
        return totalRunTime;
    }

    public void setTotalRunTime(long totalRunTime) {
        this.totalRunTime = totalRunTime;
    }

    public long getLastHitTimestamp() {
        return lastHitTimestamp;
    }

    public String getLastHitTimestampString() {
        return lastHitTimestampString;
    }

    /**
     * Also reformats lastHitTimestampString from the new value.
     */
    public void setLastHitTimestamp(long lastHitTimestamp) {
        this.lastHitTimestamp = lastHitTimestamp;
        this.lastHitTimestampString = DateTimeUtils.convertLongToFormattedDate(lastHitTimestamp);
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

    public boolean isWebhookEnabled() {
        return webhookEnabled;
    }

    public void setWebhookEnabled(boolean webhookEnabled) {
        this.webhookEnabled = webhookEnabled;
    }

    public String getWebhookURLs() {
        return webhookURLs;
    }

    public void setWebhookURLs(String webhookURLs) {
        this.webhookURLs = webhookURLs;
    }

    public List<String> getWebhookIds() {
        return webhookIds;
    }

    public void setWebhookIds(List<String> webhookIds) {
        this.webhookIds = webhookIds;
    }

    public boolean isAutoClearAlertAfterTimeout() {
        return autoClearAlertAfterTimeout;
    }

    public void setAutoClearAlertAfterTimeout(boolean autoClearAlertAfterTimeout) {
        this.autoClearAlertAfterTimeout = autoClearAlertAfterTimeout;
    }

    public int getAutoClearAlertsTimeoutMinutes() {
        return autoClearAlertsTimeoutMinutes;
    }

    public void setAutoClearAlertsTimeoutMinutes(int autoClearAlertsTimeoutMinutes) {
        this.autoClearAlertsTimeoutMinutes = autoClearAlertsTimeoutMinutes;
    }

	public String getContentPackNamespace() {
		return contentPackNamespace;
	}

	/**
	 * Changing the namespace here leaves contentPackName as it was. Only the constructor looks up
	 * the name.
	 */
	public void setContentPackNamespace(String contentPackNamespace) {
		this.contentPackNamespace = contentPackNamespace;
	}

	public String getContentPackName() {
		return contentPackName;
	}

	public void setContentPackName(String contentPackName) {
		this.contentPackName = contentPackName;
	}

	public String getChartQuery() {
		return chartQuery;
	}

	public void setChartQuery(String chartQuery) {
		this.chartQuery = chartQuery;
	}

	public String getMessageQuery() {
		return messageQuery;
	}

	public void setMessageQuery(String messageQuery) {
		this.messageQuery = messageQuery;
	}

    /**
     * Hashes every non-static, non-transient field by reflection, including the derived strings
     * and the webhook id list. Calling any setter after the object is put into a hash-based
     * collection changes its hash, so the entry may no longer be found.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode( this );
    }

    /**
     * Reflection-based comparison that matches hashCode: two proxies are equal only when every
     * instance field compares equal, including the formatted timestamp strings and the owner
     * fields.
     */
    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals( this, other );
    }
}
