package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * <p>
 * Notification provides a basic interface for sending alert notifications.
 * Notifications can be persisted, and are generally created as a result of
 * Event Alerts finding results.  Each notification has an associated 
 * NotificationProvider, which provides transport-specific support for
 * sending the notification.
 * </p>
 *
 */
public abstract class Notification {
    /**
     * Constants.
     */
    public static final int DEFAULT_NOTIFICATION_ATTEMPTS = 10;
    /**
     * Base retry delay; getRetryIntervalMS grows it by a factor of 1.5 per previous attempt.
     */
    public static final int DEFAULT_RETRY_INTERVAL_MS = 10000;

    /**
     * Stored and serialized as is; nothing here interprets -1.
     */
    public static final int DEFAULT_NOTIFICATION_AUTO_CLEAR_TIMEOUT_SECONDS = -1;

    public static final String ATTEMPT_ERROR_KEY = "Error";
    /**
     * Shares the text "Timestamp" with NOTIFICATION_TIMESTAMP_KEY without clashing, because
     * attempt entries are separate objects inside the PreviousAttempts array. Attempt timestamps
     * are epoch milliseconds, while the notification's is an ISO string.
     */
    public static final String ATTEMPT_TIMESTAMP_KEY = "Timestamp";

    public static final String NOTIFICATION_CLASS_KEY = "NotificationClass";
    public static final String NOTIFICATION_TIMESTAMP_KEY = "Timestamp";
    public static final String NOTIFICATION_PREVIOUS_ATTEMPTS_KEY = "PreviousAttempts";
    public static final String NOTIFICATION_RETRY_INTERVAL_MS_KEY = "RetryIntervalMS";
    public static final String NOTIFICATION_RETRY_ATTEMPTS_KEY = "RetryAttempts";
    public static final String NOTIFICATION_PROVIDER_KEY = "NotificationProvider";
    /**
     * Holds whatever the subclass's saveFields returns.
     */
    public static final String NOTIFICATION_FIELDS_KEY = "Data";

    public static final String PROVIDER_CLASS_KEY = "ProviderClass";
    public static final String PROVIDER_DATA_KEY = "ProviderData";

    public static final String NOTIFICATION_AUTO_CLEAR_TIMEOUT_SECONDS = "AutoClearTimeoutSeconds";

    /**
     * Class used to specify messaging provider.
     */
    public abstract static class NotificationProvider {

        protected List<IConfigSectionHandler> configuration;

        /**
         * Shape: {"ProviderClass": class name, "ProviderData": saveFields()}; fromJSON reads the
         * same two keys.
         */
        public ObjectNode toJSON() {
            ObjectNode output = JsonUtils.newObject();
            output.put(PROVIDER_CLASS_KEY, this.getClass().getName());
            output.set(PROVIDER_DATA_KEY, saveFields());
            return output;
        }

        public static NotificationProvider fromJSON(ObjectNode json, List<IConfigSectionHandler> config)
                throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
                InvocationTargetException, InstantiationException {

            // The named class must be on the classpath, extend NotificationProvider and have a
            // public parameterless constructor; otherwise this throws ClassNotFoundException,
            // ClassCastException or NoSuchMethodException.
            Class<?> cls = Class.forName(JsonUtils.getString(json, Notification.PROVIDER_CLASS_KEY));
            NotificationProvider provider;
            try {
                provider = (NotificationProvider) cls.getConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                throw new NoSuchMethodException("NotificationProvider class " + cls.toString() + " missing required parameterless constructor");
            }
            provider.setConfiguration(config);

            provider.loadFields(JsonUtils.getObject(json, Notification.PROVIDER_DATA_KEY));

            return provider;
        }

        public void setConfiguration(List<IConfigSectionHandler> configuration) {
            this.configuration = configuration;
        }

        @SuppressWarnings("unchecked")
        protected <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section)
                throws MissingConfigurationException {
            // Matches the exact class only, so a subclass of the requested section is not found;
            // the first match wins. Configuration must be set first, or iterating a null list
            // throws.
            for (IConfigSectionHandler c : this.configuration) {
                if (c.getClass().equals(section)) {
                    return (T) c;
                }
            }
            throw new MissingConfigurationException(section);
        }

        protected abstract NotificationResponse sendNotification(Notification notification) throws Exception;

        protected abstract ObjectNode saveFields();

        protected abstract void loadFields(ObjectNode json);
    }

    /**
     * Instance variables.
     */
    protected NotificationProvider provider;
    private long createdTimestamp;
    protected int retryAttempts;
    protected long retryIntervalMS;
    protected List<NotificationAttempt> previousAttempts = new ArrayList<>();
    /**
     * Not written by toJSON, so a notification rebuilt by fromJSON is never flagged as a test.
     */
    private boolean isTestNotification;
    private int autoClearNotificationTimeoutSeconds;

    /**
     * Constructs a notification.  Must specify notification provider.
     *
     * @param provider notification provider to use
     */
    public Notification(NotificationProvider provider) {
        this.provider = provider;
        this.createdTimestamp = System.currentTimeMillis();
        this.retryAttempts = DEFAULT_NOTIFICATION_ATTEMPTS;
        this.retryIntervalMS = DEFAULT_RETRY_INTERVAL_MS;
        this.autoClearNotificationTimeoutSeconds = DEFAULT_NOTIFICATION_AUTO_CLEAR_TIMEOUT_SECONDS;
    }

    /**
     * Returns the associated notification provider.
     *
     * @return notification provider
     */
    public NotificationProvider getProvider() {
        return this.provider;
    }

    /**
     * Returns the notification created timestamp.
     *
     * @return notification created time in milliseconds
     */
    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    /**
     * Returns the notification created time as a string.
     *
     * @return notification created time
     */
    public String getCreatedTimeString() {
        return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(getCreatedTimestamp());
    }

    /**
     * Returns the number of retry attempts to send the notification.
     *
     * @return number of retry attempts
     */
    public int getRetryAttempts() {
        return this.retryAttempts;
    }

    /**
     * Returns the time interval in milliseconds to delay future attempts to
     * send the notification.
     *
     * @return delay time in milliseconds
     */
    public long getRetryIntervalMS() {
        // Backoff from the base interval: 10000 ms gives 10000, 15000, 22500 and 33750 for 0 to 3
        // previous attempts, and 384433 ms after 9. The cast truncates the fraction.
        return (long) (this.retryIntervalMS * Math.pow(1.5, getPreviousAttempts().size()));
    }

    /**
     * Convenient method to send the notification using the provider.
     *
     * @throws Exception In case of error
     */
    public NotificationResponse sendNotification() throws Exception {
        return this.provider.sendNotification(this);
    }

    /**
     * Returns a list of previous notification attempts.
     *
     * @return list of previous attempts
     */
    public List<NotificationAttempt> getPreviousAttempts() {
        // Returns a copy; new attempts must go through addNotificationAttempt.
        return new ArrayList<>(this.previousAttempts);
    }

    /**
     * Adds a notification attempt to the list.
     *
     * @param attempt notification attempt to add
     */
    public void addNotificationAttempt(NotificationAttempt attempt) {
        this.previousAttempts.add(attempt);
    }

    /**
     * Converts the notification to a JSON object.
     *
     * @return ObjectNode
     */
    public ObjectNode toJSON() {
        ObjectNode json = JsonUtils.newObject();
        json.put(NOTIFICATION_CLASS_KEY, this.getClass().getName());
        json.put(NOTIFICATION_TIMESTAMP_KEY, getCreatedTimeString());
        // Stores the base interval, not the backed-off value, so the delay is recomputed from the
        // restored attempt list.
        json.put(NOTIFICATION_RETRY_INTERVAL_MS_KEY, this.retryIntervalMS);
        json.put(NOTIFICATION_RETRY_ATTEMPTS_KEY, this.retryAttempts);
        json.set(NOTIFICATION_PROVIDER_KEY, this.provider.toJSON());
        json.set(NOTIFICATION_FIELDS_KEY, saveFields());
        ArrayNode arr = JsonUtils.newArray();
        for (NotificationAttempt attempt : this.previousAttempts) {
            arr.add(attempt.toJSON());
        }
        json.set(NOTIFICATION_PREVIOUS_ATTEMPTS_KEY, arr);
        json.put(NOTIFICATION_AUTO_CLEAR_TIMEOUT_SECONDS, getAutoClearNotificationTimeoutSeconds());
        return json;
    }

    /**
     * Checks if the notification has attempts remaining.
     *
     * @return true if there are attempts remaining
     */
    public boolean hasRemainingRetries() {
        // retryAttempts caps the total attempts recorded: with the default 10, a notification with
        // 9 attempts may still send, and one with 10 stops.
        return this.previousAttempts.size() < getRetryAttempts();
    }

    /**
     * Reconstructs a notification, including its provider, from its JSON representation.
     *
     * @param json
     * @param config
     * @return Notification
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     */
    public static Notification fromJSON(ObjectNode json, List<IConfigSectionHandler> config)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException,
            InstantiationException, NoSuchMethodException {

        // The named class must extend Notification and have a public constructor taking a
        // NotificationProvider.
        Class<?> cls = Class.forName(JsonUtils.getString(json, Notification.NOTIFICATION_CLASS_KEY));
        Notification notification;

        try {
            NotificationProvider provider;

            // The provider is rebuilt first because the notification constructor needs it.
            provider = NotificationProvider.fromJSON(JsonUtils.getObject(json, Notification.NOTIFICATION_PROVIDER_KEY), config);
            notification = (Notification) cls.getConstructor(NotificationProvider.class).newInstance(provider);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodException("Notification class " + cls.toString() + " missing required 1 parameter constructor");
        }
        // Overwrites the defaults and current time set by the constructor with the persisted
        // values.
        notification.retryIntervalMS = JsonUtils.getLong(json, Notification.NOTIFICATION_RETRY_INTERVAL_MS_KEY);
        notification.retryAttempts = JsonUtils.getInt(json, Notification.NOTIFICATION_RETRY_ATTEMPTS_KEY);
        notification.createdTimestamp = ISODateTimeFormat.dateTimeParser().parseMillis(JsonUtils.getString(json, Notification.NOTIFICATION_TIMESTAMP_KEY));
        // Replaces the list the constructor built; each stored attempt must be a JSON object.
        notification.previousAttempts = new ArrayList<>();
        ArrayNode attempts = JsonUtils.getArray(json, Notification.NOTIFICATION_PREVIOUS_ATTEMPTS_KEY);
        for (final JsonNode obj : attempts) {
            notification.previousAttempts.add(NotificationAttempt.fromJSON((ObjectNode) obj));
        }

        // Subclass data loads last, after all base fields are restored.
        notification.loadFields(JsonUtils.getObject(json, Notification.NOTIFICATION_FIELDS_KEY));

        notification.setAutoClearNotificationTimeoutSeconds(JsonUtils.getInt(json, NOTIFICATION_AUTO_CLEAR_TIMEOUT_SECONDS));
        return notification;
    }

    /**
     * Generic method to format the title of a test notification.
     *
     * @param component
     * @param name
     * @return String
     */
    public static String getTestNotificationTitle(String component, String name) {
        // ("alert", "Disk") gives "Test alert for Disk"; an empty name gives "Test alert".
        String title = "Test " + component;
        if (!StringUtils.empty(name)) {
            title += " for " + name;
        }
        return title;
    }

    /**
     * Generic method to format the info of a test notification.
     *
     * @param component
     * @param name
     * @param description
     * @param recommendation
     * @return String
     */
    public static String getTestNotificationInfo(String component, String name, String description, String recommendation) {
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append("Hi,\n");
        sbInfo.append("\n");
        // An empty name falls back to "Test <component>", matching the title.
        sbInfo.append("This is a test notification for ").append(component).append(" '").append(StringUtils.empty(name) ? "Test " + component : name).append("'\n\n");

        // Empty sections are left out rather than printed with blank headings.
        if (!StringUtils.empty(description)) {
            sbInfo.append("Additional notes for this ").append(component).append(":\n").append(description).append("\n\n");
        }

        if (!StringUtils.empty(recommendation)) {
            sbInfo.append("Recommendation for this ").append(component).append(":\n").append(recommendation).append("\n\n");
        }

        sbInfo.append("\n\n");

        return sbInfo.toString();
    }

    /**
     * Returns the notification message to be sent.
     *
     * @return notification message
     */
    public abstract String getMessage();

    /**
     * Saves notification-specific data.
     *
     * @return the data as a JSON object
     */
    protected abstract ObjectNode saveFields();

    /**
     * Loads notification-specific data.
     *
     * @param json
     */
    protected abstract void loadFields(ObjectNode json);

    public boolean isTestNotification() {
        return isTestNotification;
    }

    public void setTestNotification(boolean isTestNotification) {
        this.isTestNotification = isTestNotification;
    }

    public int getAutoClearNotificationTimeoutSeconds() {
        return autoClearNotificationTimeoutSeconds;
    }

    public void setAutoClearNotificationTimeoutSeconds(int autoClearNotificationTimeoutSeconds) {
        this.autoClearNotificationTimeoutSeconds = autoClearNotificationTimeoutSeconds;
    }

    /**
     * Class used to track previous notification send attempts.
     */
    protected static class NotificationAttempt {
        private String errorMessage;
        private long timestamp;

        /**
         * Used only by fromJSON, which fills both fields from JSON.
         */
        private NotificationAttempt() {
        }

        public NotificationAttempt(String error) {
            this.errorMessage = error;
            // Epoch milliseconds at the moment the attempt is recorded.
            this.timestamp = System.currentTimeMillis();
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        /**
         * Converts this to a JSON representation for serialization.
         */
        public ObjectNode toJSON() {
            ObjectNode json = JsonUtils.newObject();
            json.put(ATTEMPT_ERROR_KEY, this.errorMessage);
            json.put(ATTEMPT_TIMESTAMP_KEY, this.timestamp);
            return json;
        }

        /**
         * Reconstructs this from the JSON representation.
         */
        public static NotificationAttempt fromJSON(ObjectNode json) {
            NotificationAttempt attempt = new NotificationAttempt();
            attempt.errorMessage = JsonUtils.getString(json, ATTEMPT_ERROR_KEY);
            attempt.timestamp = JsonUtils.getLong(json, ATTEMPT_TIMESTAMP_KEY);
            return attempt;
        }
    }
}
