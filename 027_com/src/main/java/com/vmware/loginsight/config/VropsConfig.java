/*
 * Holds the settings for the vRealize Operations Manager integration and turns them into and out
 * of a vcops element. loadElement reads each setting from the value attribute of a child section,
 * passing the field's current value as the fallback, so an element with only some sections updates
 * only those settings. generateVisibleRoot writes the persisted settings back in the same shape.
 * The password is stored only in encrypted form: encrypt is applied on the way in and
 * unencryptedPassword decrypts on demand. resetPassword and toBeDeleted are in-memory flags that
 * neither loadElement nor generateVisibleRoot reads or writes.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Class representing the container for the vRealize Operations Manager configuration stored as part of Log Insight
 * configuration.
 */
public class VropsConfig extends SimpleWriteableSectionHandler {

    //----------------------------------------------------------------------------------------------------------------//
    // STATIC FIELDS                                                                                                  //
    //----------------------------------------------------------------------------------------------------------------//

    private static final Logger logger = CustomLogger.getLogger(VropsConfig.class);

	/**
	 * The root element name written by generateVisibleRoot, also returned by getConfigSectionName.
	 */
	public static final String CONFIG_SECTION = "vcops";

	/**
	 * Every setting is stored in the value attribute of its own child section.
	 */
	private static final String ATT_VALUE = "value";

	private static final String ENABLED_TAG = "enabled";
	private static final String POLL_SECONDS_TAG = "poll-seconds";
	private static final String MATCHING_POLICY_TAG = "matching-policy";
	private static final String METRIC_CALCULATION_INTERVAL_TAG = "metric-calculation-interval";
	private static final String ENABLE_METRIC_CALCULATION_TAG = "enable-metric-calculation";
	private static final String SERVER_TAG = "location";
	private static final String USERNAME_TAG = "username";
	private static final String PASSWORD_TAG = "password";
	private static final String TARGET_TAG = "target";
	private static final String TIMEOUT_SECONDS_TAG = "timeout-seconds";
	private static final String VERIFY_SSL_CERTIFICATE = "verify-ssl-certificate";

	protected static final boolean DEFAULT_ENABLED = false;
	/**
	 * 15 * 60 = 900 seconds.
	 */
	protected static final int DEFAULT_POLL_SECONDS = 15 * 60;
	protected static final String DEFAULT_MATCHING_POLICY = "smart";
	/**
	 * 5 * 60 = 300 seconds, the same number as DEFAULT_TIMEOUT_SECONDS.
	 */
	protected static final int DEFAULT_METRIC_CALCULATION_INTERVAL = 5 * 60;
    protected static final boolean DEFAULT_ENABLE_METRIC_CALCULATION = false;
    protected static final int DEFAULT_TIMEOUT_SECONDS = 300;
	protected static final String DEFAULT_SERVER = "";
	protected static final String DEFAULT_USERNAME = "";
	protected static final String DEFAULT_PLAINTEXT_PASSWORD = "";
	/**
	 * Both password defaults hold the same value. So encrypt gives the same unset result for empty
	 * input and for an encryption failure, and getPasswordIsSet cannot tell the two cases apart.
	 */
	protected static final String DEFAULT_ENCRYPTED_PASSWORD = "";
	protected static final String DEFAULT_TARGET = "";
	protected static final boolean DEFAULT_VERIFY_SSL_CERTIFICATE = true;

	//----------------------------------------------------------------------------------------------------------------//
	// INSTANCE FIELDS                                                                                                //
	//----------------------------------------------------------------------------------------------------------------//

	private boolean enabled = DEFAULT_ENABLED;
	private int pollSeconds = DEFAULT_POLL_SECONDS;
	private String matchingPolicy = DEFAULT_MATCHING_POLICY;
    private int metricCalculationInterval = DEFAULT_METRIC_CALCULATION_INTERVAL;
    private boolean enableMetricCalculation = DEFAULT_ENABLE_METRIC_CALCULATION;
    private int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

    private String location = DEFAULT_SERVER;
    private String encryptedPassword = DEFAULT_ENCRYPTED_PASSWORD;

    private String username = DEFAULT_USERNAME;
	/**
	 * Not persisted: only its accessors read or write it.
	 */
	private boolean resetPassword = false;
    private String target = DEFAULT_TARGET;
    
    // Whether this instance is to be removed
	private boolean toBeDeleted = false;

	/**
	 * Persisted under verify-ssl-certificate and true by default, so verification stays on unless
	 * the config turns it off.
	 */
	private boolean verifySslCertificate = DEFAULT_VERIFY_SSL_CERTIFICATE;

    //----------------------------------------------------------------------------------------------------------------//
    // INSTANCE METHODS                                                                                               //
    //----------------------------------------------------------------------------------------------------------------//

    @Override
    protected void loadElement(Element element) throws InvalidConfigException {
        // Each read passes the getter's current value as the fallback. Calling loadElement on an
        // instance that is already configured therefore keeps any value whose section is absent.
        this.setEnabled(
                XmlConfigReader.readBooleanAttribute(element, ENABLED_TAG, ATT_VALUE, this.getEnabled())
        );
        // Assigned directly rather than through setLocation, so the string from config is stored
        // without passing through NetUtils.assembleHostname.
        this.location =
                XmlConfigReader.readStringAttribute(element, SERVER_TAG, ATT_VALUE, this.getLocation());
        this.setUsername(
                XmlConfigReader.readStringAttribute(element, USERNAME_TAG, ATT_VALUE, this.getUsername())
        );
        this.setEncryptedPassword(
                XmlConfigReader.readStringAttribute(element, PASSWORD_TAG, ATT_VALUE, this.getEncryptedPassword())
        );
        // Like the other settings, target falls back to its current value. An element with no
        // target section therefore keeps a target loaded earlier.
        this.setTarget(XmlConfigReader.readStringAttribute(element, TARGET_TAG, ATT_VALUE, this.getTarget()));
        this.setPollSeconds(XmlConfigReader.readIntAttribute(element, POLL_SECONDS_TAG, ATT_VALUE, this.getPollSeconds()));
        this.setMatchingPolicy(XmlConfigReader.readStringAttribute(element, MATCHING_POLICY_TAG, ATT_VALUE, this.getMatchingPolicy()));
        this.setMetricCalculationInterval(XmlConfigReader.readIntAttribute(element, METRIC_CALCULATION_INTERVAL_TAG, ATT_VALUE, this.getMetricCalculationInterval()));
        this.setEnableMetricCalculation(XmlConfigReader.readBooleanAttribute(element, ENABLE_METRIC_CALCULATION_TAG, ATT_VALUE, this.getEnableMetricCalculation()));
        this.setTimeoutSeconds(XmlConfigReader.readIntAttribute(element, TIMEOUT_SECONDS_TAG, ATT_VALUE, this.getTimeoutSeconds()));
        this.setVerifySslCertificate(XmlConfigReader.readBooleanAttribute(element, VERIFY_SSL_CERTIFICATE,
                ATT_VALUE, this.isVerifySslCertificate()));
    }

    /**
     * Whether vRealize Operations Manager integration is enabled.
     */
    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Sets whether vRealize Operations Manager integration should be enabled.
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Returns the location of the vRealize Operations Manager server.
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Sets the location of the vRealize Operations Manager server.
     */
    public void setLocation(String location) {
        // Passes the input through NetUtils.assembleHostname, so values set in code are
        // transformed by it while loadElement stores the raw config string.
        this.location = NetUtils.assembleHostname(location);
    }

	/**
	 * Returns the username used for authenticating with the vRealize Operations Manager server.
	 */
	public String getUsername() {
        return this.username;
    }

    /**
     * Sets the username used for authenticating with the vRealize Operations Manager server.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the encrypted password used for authenticating with the vRealize Operations Manager server.
     */
    public String getEncryptedPassword() {
        return this.encryptedPassword;
    }

    /**
     * Sets the encrypted password used for authenticating with the vRealize Operations Manager server.
     */
    public void setEncryptedPassword(String encryptedPassword) {
        // Stores ciphertext exactly as given. loadElement uses it for the value read from config.
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Sets the unencrypted password for authenticating with the vRealize Operations Manager server.
     * The password is encrypted before storing.
     */
    public void setPassword(String plainTextPassword) {
        // Goes through encrypt, so a null argument throws at isEmpty and an empty argument stores
        // the unset default.
        this.encryptedPassword = encrypt(plainTextPassword);
    }

	/** Whether to reset the password */
	public boolean getResetPassword() {
		return this.resetPassword;
	}

	public void setResetPassword(boolean value) {
		this.resetPassword = value;
	}

    /**
     * Returns the target used for retrieval of data from the vRealize Operations Manager server.
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * Sets the target used for retrieval of data from the vRealize Operations Manager server.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Returns the interval for polling the vRealize Operations Manager server.
     */
    public int getPollSeconds() {
        return this.pollSeconds;
    }

	public String getMatchingPolicy() {
		return matchingPolicy;
	}

	/**
	 * Sets the interval for polling the vRealize Operations Manager server.
	 */
	public void setPollSeconds(int value) {
		// Not range-checked: zero or negative values are stored as given.
		this.pollSeconds = value;
	}

	/**
	 * Set policy used to match server resources to vRealize Operations Manager identifiers.
	 */
	public void setMatchingPolicy(String value) {
		this.matchingPolicy = value;
	}

    /**
     * Returns the interval for metric calculation.
     */
    public int getMetricCalculationInterval() {
        return this.metricCalculationInterval;
    }

    /**
     * Sets the interval for calculation.
     */
    public void setMetricCalculationInterval(int value) {
        this.metricCalculationInterval = value;
    }

	/** Whether this instance is to be removed */
	public boolean getToBeDeleted() {
		return toBeDeleted;
	}

	/**
	 * Like resetPassword, this flag lives only in memory and is never written out.
	 */
	public void setToBeDeleted(boolean value) {
		this.toBeDeleted = value;
	}

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }

    public boolean getEnableMetricCalculation() {
        return this.enableMetricCalculation;
    }

    public void setEnableMetricCalculation(boolean value) {
        this.enableMetricCalculation = value;
    }

    /**
     * Returns the unencrypted password for authenticating with the vRealize Operations Manager server.
     */
    public String unencryptedPassword() {
        try {
            // Decrypts with SecurityUtil.decryptAES. On any exception the error and its cause are
            // logged and an empty string is returned, so callers see a failed decrypt the same way
            // as an empty password.
            return StringUtils.safeString(SecurityUtil.decryptAES(encryptedPassword));
        } catch (Exception e) {
            logger.error("Failed to decrypt password", e);
            return "";
        }
    }

    /**
     * Returns whether the password for authenticating with the vRealize Operations Manager server has been set.
     */
    public boolean getPasswordIsSet() {
        // Checks only that ciphertext is present, not that it decrypts.
        return StringUtils.notEmpty(encryptedPassword);
    }

    protected static String encrypt(String plainTextPassword) {
        // Empty input skips encryption and returns the unset default, so an empty password still
        // reads as not set. Null input is not handled and throws a NullPointerException here.
        if (plainTextPassword.isEmpty()) {
            return DEFAULT_PLAINTEXT_PASSWORD;
        }

        // On failure the error is logged and the unset default is returned, so the stored password
        // becomes unset rather than the exception reaching the caller.
        try {
            return StringUtils.safeString(SecurityUtil.encryptAES(plainTextPassword));
        } catch (Exception e) {
            logger.error("Failed to encrypt text", e);
            return DEFAULT_ENCRYPTED_PASSWORD;
        }
    }

	/**
	 * Indicator whether SSL certificates of vROPS endpoints should be verified.
	 * @return true if certificate must be verified, false if certificate should not be verified. 
	 */
	public boolean isVerifySslCertificate() {
		return verifySslCertificate;
	}

	public void setVerifySslCertificate(boolean verifySslCertificate) {
		this.verifySslCertificate = verifySslCertificate;
	}

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);

        // Each call passes !outputDefaults and the default string the setter compares against.
        // Values are turned into strings first; for example, pollSeconds 900 is written as "900".
        XmlConfigSetter.setAttributeValue(
                configElement, ENABLED_TAG, ATT_VALUE, String.valueOf(this.getEnabled()),
                !outputDefaults, String.valueOf(DEFAULT_ENABLED)
        );

		XmlConfigSetter.setAttributeValue(
				configElement, VERIFY_SSL_CERTIFICATE, ATT_VALUE, String.valueOf(this.isVerifySslCertificate()),
				!outputDefaults, String.valueOf(DEFAULT_VERIFY_SSL_CERTIFICATE)
		);

		XmlConfigSetter.setAttributeValue(
                configElement, POLL_SECONDS_TAG, ATT_VALUE, String.valueOf(this.getPollSeconds()),
                !outputDefaults, String.valueOf(DEFAULT_POLL_SECONDS)
        );

		XmlConfigSetter.setAttributeValue(
				configElement,
                MATCHING_POLICY_TAG,
				ATT_VALUE,
                StringUtils.safeString(this.getMatchingPolicy()),
				! outputDefaults,
                DEFAULT_MATCHING_POLICY);

        XmlConfigSetter.setAttributeValue(
                configElement, METRIC_CALCULATION_INTERVAL_TAG, ATT_VALUE, String.valueOf(this.getMetricCalculationInterval()),
                !outputDefaults, String.valueOf(DEFAULT_METRIC_CALCULATION_INTERVAL)
        );

        XmlConfigSetter.setAttributeValue(
                configElement, ENABLE_METRIC_CALCULATION_TAG, ATT_VALUE, String.valueOf(this.getEnableMetricCalculation()),
                !outputDefaults, String.valueOf(DEFAULT_ENABLE_METRIC_CALCULATION)
        );

        XmlConfigSetter.setAttributeValue(
                configElement, TIMEOUT_SECONDS_TAG, ATT_VALUE, String.valueOf(this.getTimeoutSeconds()),
                !outputDefaults, String.valueOf(DEFAULT_TIMEOUT_SECONDS)
        );

        XmlConfigSetter.setAttributeValue(
                configElement, SERVER_TAG, ATT_VALUE, StringUtils.safeString(this.getLocation()),
                !outputDefaults, DEFAULT_SERVER
        );

        XmlConfigSetter.setAttributeValue(
                configElement, USERNAME_TAG, ATT_VALUE, StringUtils.safeString(this.getUsername()),
                !outputDefaults, DEFAULT_USERNAME
        );

        // Writes the ciphertext only; the plain password never appears in the output element.
        XmlConfigSetter.setAttributeValue(
                configElement, PASSWORD_TAG, ATT_VALUE, StringUtils.safeString(this.getEncryptedPassword()),
                !outputDefaults, DEFAULT_ENCRYPTED_PASSWORD
        );

        XmlConfigSetter.setAttributeValue(
                configElement, TARGET_TAG, ATT_VALUE, StringUtils.safeString(this.getTarget()),
                !outputDefaults, DEFAULT_TARGET
        );

        return configElement;
    }

    @Override
    public String getConfigSectionName() {
        // The same name as the root element that generateVisibleRoot creates.
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        // Hands the whole element to the base class's mergeFirstChild; no vcops-specific merging
        // is done here.
        super.mergeFirstChild(element);
    }
}
