/*
 * Holds the upgrade section as eight SimpleSetting objects, each pairing its XML element name with
 * a default value. Every getter and setter delegates to the matching setting, unboxing or boxing
 * the primitive. getSettings hands the base class the array of all eight settings, and
 * getConfigSectionName supplies the section name "upgrade".
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

public class UpgradeConfig extends SimplerWriteableSectionHandler {
    public static final String CONFIG_SECTION = "upgrade";

    public static final String AUTOMATED_UPGRADE_ENABLED = "automated-upgrade-enabled";
    public static final boolean DEFAULT_AUTOMATED_UPGRADE_ENABLED = true;

    public static final String RESTART_CONFIRMATION_DELAY = "restart-confirmation-delay";
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    public static final long DEFAULT_RESTART_CONFIRMATION_DELAY = TimeUnit.MINUTES.toMillis(30);

    public static final String VERIFICATION_CONFIRMATION_DELAY = "verification-confirmation-delay";
    /**
     * Same 30-minute value, 1,800,000 milliseconds.
     */
    public static final long DEFAULT_VERIFICATION_CONFIRMATION_DELAY = TimeUnit.MINUTES.toMillis(30);

    public static final String AUTOMATED_SNAPSHOT_ENABLED = "automated-snapshot-enabled";
    public static final boolean DEFAULT_AUTOMATED_SNAPSHOT_ENABLED = true;

    public static final String UPGRADE_PREVALIDATION_ENABLED = "upgrade-prevalidation-enabled";
    public static final boolean DEFAULT_UPGRADE_PREVALIDATION_ENABLED = true;

    public static final String FORCE_UPGRADE_ENABLED = "force-upgrade-enabled";
	/**
	 * The only boolean setting here whose default is off.
	 */
	public static final boolean DEFAULT_FORCE_UPGRADE_ENABLED = false;

	public static final String UPGRADE_STATUS_UPDATE_INTERVAL_MILLIS = "upgrade-status-update-interval-millis";
	/**
	 * 5 seconds in milliseconds, 5000.
	 */
	public static final long DEFAULT_UPGRADE_STATUS_UPDATE_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5);

	public static final String UPGRADE_STATUS_UPDATE_RETRY_COUNT = "upgrade-status-update-retry-count";
	/**
	 * A plain attempt count, not a time.
	 */
	public static final int DEFAULT_UPGRADE_STATUS_UPDATE_RETRY_COUNT = 5;

    /**
     * The first constructor argument is the element name, the second the value used until
     * something sets it.
     */
    private final SimpleSetting<Boolean> automatedUpgradeEnabled =
            new SimpleSetting<>(AUTOMATED_UPGRADE_ENABLED, DEFAULT_AUTOMATED_UPGRADE_ENABLED);

    private final SimpleSetting<Boolean> automatedSnapshotEnabled =
            new SimpleSetting<>(AUTOMATED_SNAPSHOT_ENABLED, DEFAULT_AUTOMATED_SNAPSHOT_ENABLED);

    private final SimpleSetting<Boolean> upgradePrevalidationEnabled =
            new SimpleSetting<>(UPGRADE_PREVALIDATION_ENABLED, DEFAULT_UPGRADE_PREVALIDATION_ENABLED);

	private final SimpleSetting<Boolean> forceUpgradeEnabled =
			new SimpleSetting<>(FORCE_UPGRADE_ENABLED, DEFAULT_FORCE_UPGRADE_ENABLED);

    /**
     * defaults to 30 minutes
     */
    private final SimpleSetting<Long> restartConfirmationDelay =
            new SimpleSetting<>(RESTART_CONFIRMATION_DELAY, DEFAULT_RESTART_CONFIRMATION_DELAY);

    /**
     * defaults to 30 minutes
     */
    private final SimpleSetting<Long> verificationConfirmationDelay =
            new SimpleSetting<>(VERIFICATION_CONFIRMATION_DELAY, DEFAULT_VERIFICATION_CONFIRMATION_DELAY);

	private final SimpleSetting<Long> upgradeStatusUpdateIntervalMillis =
			new SimpleSetting<>(UPGRADE_STATUS_UPDATE_INTERVAL_MILLIS,
					DEFAULT_UPGRADE_STATUS_UPDATE_INTERVAL_MILLIS);

	private final SimpleSetting<Integer> upgradeStatusUpdateRetryCount =
			new SimpleSetting<>(UPGRADE_STATUS_UPDATE_RETRY_COUNT,
					DEFAULT_UPGRADE_STATUS_UPDATE_RETRY_COUNT);

    public boolean isAutomatedUpgradeEnabled() {
        return automatedUpgradeEnabled.get();
    }

    public void setAutomatedUpgradeEnabled(boolean automatedUpgradeEnabled) {
        this.automatedUpgradeEnabled.set(automatedUpgradeEnabled);
    }

    public boolean isAutomatedSnapshotEnabled() {
        return automatedSnapshotEnabled.get();
    }

    public void setAutomatedSnapshotEnabled(boolean automatedSnapshotEnabled) {
        this.automatedSnapshotEnabled.set(automatedSnapshotEnabled);
    }

    public boolean isUpgradePrevalidationEnabled() {
        return upgradePrevalidationEnabled.get();
    }

    public void setUpgradePrevalidationEnabled(boolean enabled) {
        this.upgradePrevalidationEnabled.set(enabled);
    }

    public long getRestartConfirmationDelay() {
        return restartConfirmationDelay.get();
    }

    /**
     * Stored as given in milliseconds; no range check is made, so zero or negative values are
     * accepted.
     */
    public void setRestartConfirmationDelay(long restartConfirmationDelay) {
        this.restartConfirmationDelay.set(restartConfirmationDelay);
    }

    public long getVerificationConfirmationDelay() {
        return verificationConfirmationDelay.get();
    }

    public void setVerificationConfirmationDelay(long verificationConfirmationDelay) {
        this.verificationConfirmationDelay.set(verificationConfirmationDelay);
    }

	public void setUpgradeStatusUpdateIntervalMillis(long upgradeStatusUpdateIntervalMillis) {
		this.upgradeStatusUpdateIntervalMillis.set(upgradeStatusUpdateIntervalMillis);
	}

	public long getUpgradeStatusUpdateIntervalMillis() {
		return upgradeStatusUpdateIntervalMillis.get();
	}

	/**
	 * No bound is checked, so zero or negative counts are stored as given.
	 */
	public void setUpgradeStatusUpdateRetryCount(int upgradeStatusUpdateRetryCount) {
		this.upgradeStatusUpdateRetryCount.set(upgradeStatusUpdateRetryCount);
	}

	public int getUpgradeStatusUpdateRetryCount() {
		return upgradeStatusUpdateRetryCount.get();
	}

	public void setForceUpgradeEnabled(boolean enabled) {
    	this.forceUpgradeEnabled.set(enabled);
	}

	public boolean isForceUpgradeEnabled() {
    	return forceUpgradeEnabled.get();
	}

    /**
     * Java runs field initializers in textual order, so this array must stay below the settings it
     * lists; moved above them it would hold nulls. A new setting must be declared above and also
     * added here.
     */
    private final SimpleSetting<?>[] settings = {
            automatedUpgradeEnabled,
            automatedSnapshotEnabled,
            upgradePrevalidationEnabled,
            restartConfirmationDelay,
            verificationConfirmationDelay,
	        upgradeStatusUpdateIntervalMillis,
	        upgradeStatusUpdateRetryCount,
	        forceUpgradeEnabled
    };

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
