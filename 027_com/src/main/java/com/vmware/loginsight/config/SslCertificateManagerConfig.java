/*
 * Holds the ssl-certificate-manager section as four plain fields: a sync flag, two periodic
 * intervals in seconds and a notification delay in milliseconds. The constructor seeds every field
 * with its default, loadElement overwrites them from the section element's child tags, and
 * generateVisibleRoot writes each one back through setAttributeValueIfNotDefault. equals compares
 * all four values, and merging delegates to mergeFirstChild.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

/**
 * Unlike SpockConfig, it extends SimpleWriteableSectionHandler directly and serializes its fields
 * by hand instead of through SimpleSetting objects.
 */
public class SslCertificateManagerConfig extends SimpleWriteableSectionHandler{

    public static final String CONFIG_SECTION = "ssl-certificate-manager";

    /**
     * Every tag below keeps its value in this same attribute.
     */
    public static final String VALUE_ATT = "value";
    public static final String SSL_CERT_SYNC_ENABLED_TAG = "ssl-cert-sync-enabled";
    public static final String PERIODIC_UPDATE_INTERVAL_SECONDS = "periodic-update-interval-seconds";
    public static final String PERIODIC_EXPIRATION_DATE_CHECK_INTERVAL_SECONDS = "periodic-expiration-date-check-interval-seconds";
    public static final String CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS = "certificate-changed-notification-delay-millis";

    public static final boolean DEFAULT_SSL_CERT_SYNC_ENABLED_TAG = true;
    public static final int DEFAULT_PERIODIC_UPDATE_INTERVAL_SECONDS = 60;
    /**
     * 86400 seconds equals 24 hours.
     */
    public static final int DEFAULT_PERIODIC_CERT_EXPIRATION_CHECK_INTERVAL_SECONDS = 86400;
    /**
     * Three seconds converts to 3000 milliseconds; the long from toMillis is cast to int.
     */
    public static final int DEFAULT_CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS = (int)TimeUnit.SECONDS.toMillis(3);

    private boolean sslCertSyncEnabled;
    private int periodicUpdateIntervalSeconds;
    private int periodicExpirationCheckIntervalSeconds;
    private int certificateChangedNotificationDelayMillis;

    public SslCertificateManagerConfig() {
        // Defaults are applied here so that loadElement, which passes each current field as the
        // last argument, starts from them.
        setSslCertSyncEnabled(DEFAULT_SSL_CERT_SYNC_ENABLED_TAG);
        setPeriodicUpdateIntervalSeconds(DEFAULT_PERIODIC_UPDATE_INTERVAL_SECONDS);
        setPeriodicExpirationCheckIntervalSeconds(DEFAULT_PERIODIC_CERT_EXPIRATION_CHECK_INTERVAL_SECONDS);
        setCertificateChangedNotificationDelayMillis(DEFAULT_CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS);
    }
    @Override
    protected void loadElement(Element elmt) {
        // The four tags are read in a different order from generateVisibleRoot, but each read sets
        // its own field from its own tag, so the order does not change the result.
        setPeriodicUpdateIntervalSeconds(XmlConfigReader.readIntAttribute(elmt, PERIODIC_UPDATE_INTERVAL_SECONDS, VALUE_ATT, periodicUpdateIntervalSeconds));
        setPeriodicExpirationCheckIntervalSeconds(XmlConfigReader.readIntAttribute(elmt, PERIODIC_EXPIRATION_DATE_CHECK_INTERVAL_SECONDS , VALUE_ATT, periodicExpirationCheckIntervalSeconds));
        setSslCertSyncEnabled(XmlConfigReader.readBooleanAttribute(elmt, SSL_CERT_SYNC_ENABLED_TAG, VALUE_ATT, sslCertSyncEnabled));
        setCertificateChangedNotificationDelayMillis(XmlConfigReader.readIntAttribute(elmt, CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS , VALUE_ATT, certificateChangedNotificationDelayMillis));
    }

    public boolean isSslCertSyncEnabled() {
        return sslCertSyncEnabled;
    }

    /**
     * The setters store values as given, with no range check, so zero or negative intervals are
     * kept.
     */
    public void setSslCertSyncEnabled(boolean sslCertSyncEnabled) {
        this.sslCertSyncEnabled = sslCertSyncEnabled;
    }

    public int getPeriodicUpdateIntervalSeconds() {
        return periodicUpdateIntervalSeconds;
    }

    public int getPeriodicExpirationCheckIntervalSeconds() {
        return periodicExpirationCheckIntervalSeconds;
    }

    public void setPeriodicUpdateIntervalSeconds(int periodicUpdateIntervalSeconds) {
        this.periodicUpdateIntervalSeconds = periodicUpdateIntervalSeconds;
    }

    public void setPeriodicExpirationCheckIntervalSeconds(int periodicExpirationCheckIntervalSeconds) {
        this.periodicExpirationCheckIntervalSeconds = periodicExpirationCheckIntervalSeconds;
    }

    public int getCertificateChangedNotificationDelayMillis() {
        return certificateChangedNotificationDelayMillis;
    }

    public void setCertificateChangedNotificationDelayMillis(int certificateChangedNotificationDelayMillis) {
        this.certificateChangedNotificationDelayMillis = certificateChangedNotificationDelayMillis;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean leaveOutDefaults) {
        // The leaveOutDefaults argument is not used here: each tag goes through
        // setAttributeValueIfNotDefault with the current and default values as strings, for
        // example "60" and "60" for an unchanged update interval.
        Element elmt = new Element(CONFIG_SECTION);
        XmlConfigSetter.setAttributeValueIfNotDefault(elmt, PERIODIC_UPDATE_INTERVAL_SECONDS , VALUE_ATT, String.valueOf(periodicUpdateIntervalSeconds),
                String.valueOf(DEFAULT_PERIODIC_UPDATE_INTERVAL_SECONDS));

        XmlConfigSetter.setAttributeValueIfNotDefault(elmt, PERIODIC_EXPIRATION_DATE_CHECK_INTERVAL_SECONDS , VALUE_ATT,
                String.valueOf(periodicExpirationCheckIntervalSeconds),  String.valueOf(DEFAULT_PERIODIC_CERT_EXPIRATION_CHECK_INTERVAL_SECONDS));

        XmlConfigSetter.setAttributeValueIfNotDefault(elmt,  SSL_CERT_SYNC_ENABLED_TAG, VALUE_ATT,
                String.valueOf(sslCertSyncEnabled), String.valueOf(DEFAULT_SSL_CERT_SYNC_ENABLED_TAG));

        XmlConfigSetter.setAttributeValueIfNotDefault(elmt, CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS, VALUE_ATT,
                String.valueOf(certificateChangedNotificationDelayMillis), String.valueOf(DEFAULT_CERTIFICATE_CHANGED_NOTIFICATION_DELAY_MILLIS));

        return elmt;
    }

    /**
     * Two instances are equal when update interval, expiration check interval, sync flag and
     * notification delay match. The instanceof check also admits subclasses.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        if(!(obj instanceof SslCertificateManagerConfig)) {
            return false;
        }

        if(obj == this) {
            return true;
        }

        SslCertificateManagerConfig config = (SslCertificateManagerConfig)obj;

        // EqualsBuilder compares the primitive values with == and skips later appends once a pair
        // differs; the getters are called on both sides, so a subclass that overrides them changes
        // the comparison.
        return new EqualsBuilder()
                .append(this.getPeriodicUpdateIntervalSeconds(), config.getPeriodicUpdateIntervalSeconds())
                .append(this.getPeriodicExpirationCheckIntervalSeconds(), config.getPeriodicExpirationCheckIntervalSeconds())
                .append(this.isSslCertSyncEnabled(), config.isSslCertSyncEnabled())
                .append(this.getCertificateChangedNotificationDelayMillis(), config.getCertificateChangedNotificationDelayMillis())
                .isEquals();
    }

    /**
     * Delegates to mergeFirstChild of the parent handler, the same as SpockConfig.
     */
    @Override
    public void merge(Element elmt) throws Exception {
        super.mergeFirstChild(elmt);
    }
}
