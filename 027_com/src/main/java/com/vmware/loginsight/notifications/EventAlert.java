package com.vmware.loginsight.notifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * <p>
 * Event Alert defines a condition that signals the occurrence or absence of a
 * specific set of events, record each time such a condition triggers an alert,
 * and produce alert notifications.
 * </p>
 *
 */
public abstract class EventAlert {
    /*
     * Default period, in milliseconds, within which duplicate notifications are suppressed (5 minutes).
     */
    public static final long DEFAULT_DUPLICATE_SUPPRESSION_PERIOD = 1000 * 60 * 5;

    /**
     * Null until setNotificationProviders is called; createNotifications needs it set, because
     * copying a null list throws.
     */
    protected List<Notification.NotificationProvider> notificationProviders;
    
    protected String alertId;
    protected final String name;
    protected final String description;
    protected final String recommendation;
    protected final boolean enabled;
    /**
     * Epoch milliseconds; 0 leaves the alert unmuted because the current time is always greater.
     */
    protected final long muteUntilTimestamp;
    protected final long duplicateSuppressionPeriod;
    protected final long triggerTimestamp;
    private boolean isTestMode;
    
    /**
     * Constructor for a new event alert, enabled, unmuted and triggered now.
     * 
     * @param name
     */
    public EventAlert(String alertId, String name, String description, String recommendation) {
        // Defaults: enabled, mute timestamp 0 (not muted), triggered at the current time, 5-minute
        // duplicate suppression.
        this(alertId, name, description, recommendation, true, 0L, System.currentTimeMillis(), DEFAULT_DUPLICATE_SUPPRESSION_PERIOD);
    }

    public EventAlert(String alertId,
                      String name,
                      String description,
                      String recommendation,
                      boolean enabled,
                      long muteUntilTimestamp,
                      long triggerTimestamp,
                      long duplicateSuppressionPeriod) {
        this.alertId = alertId;
        this.name = name;
        this.description = description;
        this.recommendation = recommendation;
        this.enabled = enabled;
        this.muteUntilTimestamp = muteUntilTimestamp;
        this.triggerTimestamp = triggerTimestamp;
        this.duplicateSuppressionPeriod = duplicateSuppressionPeriod;
    }
    
    public String getAlertId() {
        return alertId;
    }

    /**
     * Returns the alert name.
     * 
     * @return The alert name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the alert description, if any.
     * 
     * @return The alert description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the alert recommendation, if any.
     * 
     * @return The alert recommendation
     */
    public String getRecommendation() {
        return recommendation;
    }

    /**
     * Indicates if the query alert is enabled.
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the timestamp before wich the alert if muted.
     * 
     * @return The timestamp in milliseconds
     */
    public long getMuteUntilTimestamp() {
        return muteUntilTimestamp;
    }

    /**
     * Returns the timestamp at which the alert triggered.
     * 
     * @return The timestamp in milliseconds.
     */
    public long getTriggerTimestamp() {
        return triggerTimestamp;
    }

    public long getDuplicateSuppressionPeriod() {
        return duplicateSuppressionPeriod;
    }
    
    /**
     * Indicates if the alert is currently under a mute period.
     * 
     * @return true if currently muted
     */
    public boolean isMuted() {
        // Strictly before: the alert counts as unmuted from the exact mute timestamp onward.
        return System.currentTimeMillis() < muteUntilTimestamp;
    }
    
    public void setNotificationProviders(Collection<Notification.NotificationProvider> notificationProviders) {
        // Stores a copy, so later changes to the caller's collection are not seen; a null argument
        // throws.
        this.notificationProviders = new ArrayList<>(notificationProviders);
    }

    protected List<Notification.NotificationProvider> getProviders() {
        // Returns a copy, so callers cannot change the stored providers.
        return new ArrayList<>(notificationProviders);
    }

    /**
     * Creates notifications, intended for sending when an alert triggers.
     * @return The list of notifications to send
     */
    public List<Notification> createNotifications() {        
        List<Notification> notifications = new ArrayList<>();
        // One SimpleNotification per provider, all carrying toString() as the message; no
        // providers gives an empty list.
        for (Notification.NotificationProvider provider : getProviders()) {
            notifications.add(new SimpleNotification(toString(), provider));
        }
        return notifications;
    }

    /**
     * Creates notification for a test invocation of alert.
     * @param testMode 
     * @return The list of notifications to send
     */
    public List<Notification> createNotifications(boolean testMode) {
        // The flag is not used here; the result equals createNotifications().
        return createNotifications();
    }

    /**
     * Returns the triggering time of the alert as a string.
     * 
     * @return The trigger time string
     */
    public String getTriggerTimeString() {
        // ISO 8601 in UTC; a trigger timestamp of 0 prints as 1970-01-01T00:00:00.000Z.
        return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(triggerTimestamp);
    }

    @Override
    public String toString() {
        // A null description or recommendation prints as "null". trim only strips the trailing
        // blank lines left when the recommendation is empty; an empty description still leaves a
        // run of blank lines in the middle.
        return String.format("%s triggered at %s\n\n%s\n\n%s", getName(), getTriggerTimeString(), getDescription(), getRecommendation()).trim();
    }

    /**
     * Returns the sample messages associated with the alert.
     * 
     * @return the sample messages
     */
    public abstract String getMessages();
    
    /**
     * Returns the alert results URL.
     *
     * @return The URL string
     */
    public abstract String getResultUrl();
    
    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
    }
}
