/*
 * Holds the "authentication" configuration section: one sub-config per login method (default,
 * Active Directory, VIDM, VIDB) plus DoD consent-banner and password-policy settings. loadElement
 * rebuilds the method list from the section's child elements and then back-fills any method the
 * XML lacked, so each kind normally appears once. generateVisibleRoot writes the same structure
 * back out, asking each sub-config for its own element. The typed getters and setters find entries
 * by runtime class rather than by position, because loading and replacement both change the list
 * order. Static helpers encrypt stored text, join and split server lists, and parse the AD query
 * protocol setting.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DodLoginMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class AuthenticationConfig extends SimpleWriteableSectionHandler {

    /**
     * Used by both getServersToString and getServersFromString, so the two must agree with values
     * already stored in the config.
     */
    public static final String SERVER_SEPARATOR = ":";

    /**
     * Transport choices for AD queries, matched case-insensitively by name in parseProtocols.
     */
    public enum LdapProtocol {
        LDAP,
        LDAPS
    }

    public static final String CONFIG_SECTION = "authentication";

    public static final String METHOD_SECTION = "auth-method";

    public static final String ENABLED = "enabled";
    /**
     * Each DoD setting is a child element whose data sits in this attribute; loadElement also
     * reads the method of each auth-method child from the same attribute.
     */
    public static final String VALUE_ATTRIBUTE = "value";

    public static final String DOD_CONSENT_AGREEMENT_ENABLED = "dod-consent-agreement-enabled";
    public static final String DOD_CONSENT_TITLE = "dod-consent-title";
    public static final String DOD_CONSENT_LOGIN_MESSAGE_TYPE = "dod-consent-login-message-type";
    public static final String DOD_CONSENT_DESCRIPTION = "dod-consent-description";
    public static final String DOD_PASSwORD_POLICY_RESTRICTION_ENABLED = "dod-password-policy-restriction-enabled";

    /**
     * The constructor applies these defaults. With outputDefaults false, generateVisibleRoot hands
     * them to XmlConfigSetter together with the current values.
     */
    public static final boolean DEFAULT_DOD_CONSENT_AGREEMENT_ENABLED = false;
    public static final String DEFAULT_DOD_CONSENT_TITLE = "";
    public static final DodLoginMessageType DEFAULT_DOD_LOGIN_MESSAGE_TYPE = DodLoginMessageType.SIMPLE_LOGIN_MESSAGE;
    public static final String DEFAULT_DOD_CONSENT_DESCRIPTION = "";
    public static final boolean DEFAULT_DOD_PASSwORD_POLICY_RESTRICTION_ENABLED = false;

    private boolean dodConsentEnabled;
    private String dodConsentTitle;
    private DodLoginMessageType dodLoginMessageType;
    private String dodConsentDescription;
    private boolean dodPasswordPolicyEnabled;

    /**
     * The typed getters return the first entry of a matching class, so if a list holds two of one
     * kind, the later one is invisible to them.
     */
    private List<BaseAuthenticationConfig> authConfigs = new ArrayList<>();

    /**
     * Seeds one instance of each method in a fixed order (default, AD, VIDM, VIDB) so the typed
     * getters find an entry on a fresh object, then applies the DoD defaults.
     */
    public AuthenticationConfig() {
      this.authConfigs.add(new DefaultAuthenticationConfig());
      this.authConfigs.add(new ADAuthenticationConfig());
      this.authConfigs.add(new VIDMAuthenticationConfig());
      this.authConfigs.add(new VIDBAuthenticationConfig());
      setDodConsentEnabled(DEFAULT_DOD_CONSENT_AGREEMENT_ENABLED);
      setDodConsentTitle(DEFAULT_DOD_CONSENT_TITLE);
      setDodLoginMessageType(DEFAULT_DOD_LOGIN_MESSAGE_TYPE);
      setDodConsentDescription(DEFAULT_DOD_CONSENT_DESCRIPTION);
      setDodPasswordPolicyEnabled(DEFAULT_DOD_PASSwORD_POLICY_RESTRICTION_ENABLED);
    }

    /**
     * Linear scan using instanceof, which also matches subclasses. Returns null only when the list
     * has no AD entry, for example after setAuthConfigs with a list that omits one.
     */
    public ADAuthenticationConfig getADAuthConfig() {
        for (BaseAuthenticationConfig authConfig : this.authConfigs) {
          if (authConfig instanceof ADAuthenticationConfig) {
              return (ADAuthenticationConfig) authConfig;
          }
        }
        return null;
    }

    /**
     * Removes only the first AD entry (the break stops the scan), then appends the new one at the
     * end. The AD element therefore moves to last place in generateVisibleRoot's output. A null
     * argument still removes the old entry and appends null.
     */
    public void setADAuthConfig(ADAuthenticationConfig adAuthConfig) {
        Iterator<BaseAuthenticationConfig> iter = this.authConfigs.iterator();
        while(iter.hasNext()) {
          BaseAuthenticationConfig oldAuthConfig = iter.next();
          if (oldAuthConfig instanceof ADAuthenticationConfig) {
              iter.remove(); break;
          }
        }
        this.authConfigs.add(adAuthConfig);
    }

    /**
     * Same first-match-by-class lookup as getADAuthConfig; null when no VIDM entry is present.
     */
    public VIDMAuthenticationConfig getVIDMAuthConfig() {
        for (BaseAuthenticationConfig authConfig : this.authConfigs) {
            if (authConfig instanceof VIDMAuthenticationConfig) {
                return (VIDMAuthenticationConfig) authConfig;
            }
        }
        return null;
    }

    /**
     * Same replace-then-append pattern as setADAuthConfig, so the VIDM entry moves to the end of
     * the list.
     */
    public void setVIDMAuthConfig(VIDMAuthenticationConfig vIDMAuthConfig) {
        Iterator<BaseAuthenticationConfig> iter = this.authConfigs.iterator();
        while(iter.hasNext()) {
            BaseAuthenticationConfig oldAuthConfig = iter.next();
            if (oldAuthConfig instanceof VIDMAuthenticationConfig) {
                iter.remove(); break;
            }
        }
        this.authConfigs.add(vIDMAuthConfig);
    }

    /**
     * Stream form of the first-match lookup. There is no VIDB setter, so replacing it means
     * editing the list from getAuthConfigs or calling setAuthConfigs.
     */
    public VIDBAuthenticationConfig getVIDBAuthConfig() {
        return this.authConfigs.stream()
            .filter(authConfig -> authConfig instanceof VIDBAuthenticationConfig)
            .map(authConfig -> (VIDBAuthenticationConfig) authConfig)
            .findFirst()
            .orElse(null);
    }

    /**
     * First-match lookup for the default-method entry; null when absent.
     */
    public DefaultAuthenticationConfig getDefaultAuthConfig() {
        for (BaseAuthenticationConfig authConfig : this.authConfigs) {
            if (authConfig instanceof DefaultAuthenticationConfig) {
                return (DefaultAuthenticationConfig) authConfig;
            }
        }
        return null;
    }

    /**
     * Replace-then-append like the other setters; the default entry ends up last in the list.
     */
    public void setDefaultAuthConfig(DefaultAuthenticationConfig defaultAuthConfig) {
        Iterator<BaseAuthenticationConfig> iter = this.authConfigs.iterator();
        while(iter.hasNext()) {
            BaseAuthenticationConfig oldAuthConfig = iter.next();
            if (oldAuthConfig instanceof DefaultAuthenticationConfig) {
                iter.remove(); break;
            }
        }
        this.authConfigs.add(defaultAuthConfig);
    }

    /**
     * Runs SecurityUtil.encryptAES and passes the result through StringUtils.safeString. Any
     * exception is logged without the text and becomes null, so callers must check for null rather
     * than catch an exception.
     */
    public static String encrypt(String plaintext) {
        try {
            return StringUtils.safeString(SecurityUtil.encryptAES(plaintext));
        } catch (Exception e) {
            logger.error("Failed to encrypt text");
            return null;
        }
    }

    /**
     * Inverse of encrypt. On failure it logs the exception, not the input, and returns null.
     */
    public static String decrypt(String encryptedText) {
        try {
            return StringUtils.safeString(SecurityUtil.decryptAES(encryptedText));
        } catch (Exception e) {
            logger.error("Failed to decrypt:" + e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadElement(Element element) throws Exception {
        // Assigns a new list instead of clearing the old one, so a list obtained earlier from
        // getAuthConfigs keeps the old entries and no longer reflects this object.
        this.authConfigs = new ArrayList<>();
        List<Element> authConfigs = element.getChildren();
        // Starts with every handled method and removes each one found, leaving exactly the methods
        // the XML lacked. Example: a section with only DEFAULT and AD children leaves [VIDM,
        // VIDB], which are then added as fresh instances.
        List<AuthenticationMethod> missingAuthMethods = new ArrayList<>();
        missingAuthMethods.add(AuthenticationMethod.DEFAULT);
        missingAuthMethods.add(AuthenticationMethod.ACTIVE_DIRECTORY);
        missingAuthMethods.add(AuthenticationMethod.VIDM);
        missingAuthMethods.add(AuthenticationMethod.VIDB);

        for (Element authConfig : authConfigs) {
            // The method name comes from the child's value attribute, with null given as the
            // fallback. Children matching none of the four branches below are skipped.
            String authMethodString = authConfig.getAttributeValue(AuthenticationConfig.VALUE_ATTRIBUTE);
            AuthenticationMethod authMethod = AuthenticationMethod.fromAttributeString(authMethodString, null);
            // If two children name the same method, both are loaded and appended. The second
            // remove has no effect, and the typed getters see only the first.
            if (authMethod == AuthenticationMethod.ACTIVE_DIRECTORY) {
                ADAuthenticationConfig adConfig = new ADAuthenticationConfig();
                adConfig.load(authConfig);
                this.authConfigs.add(adConfig);
                missingAuthMethods.remove(AuthenticationMethod.ACTIVE_DIRECTORY);
            } else if (authMethod == AuthenticationMethod.VIDM) {
                VIDMAuthenticationConfig vidmConfig = new VIDMAuthenticationConfig();
                vidmConfig.load(authConfig);
                this.authConfigs.add(vidmConfig);
                missingAuthMethods.remove(AuthenticationMethod.VIDM);
            } else if (authMethod == AuthenticationMethod.VIDB) {
                VIDBAuthenticationConfig vidbAuthenticationConfig = new VIDBAuthenticationConfig();
                vidbAuthenticationConfig.load(authConfig);
                this.authConfigs.add(vidbAuthenticationConfig);
                missingAuthMethods.remove(AuthenticationMethod.VIDB);
            } else if (authMethod == AuthenticationMethod.DEFAULT) {
                DefaultAuthenticationConfig defaultConfig = new DefaultAuthenticationConfig();
                defaultConfig.load(authConfig);
                this.authConfigs.add(defaultConfig);
                missingAuthMethods.remove(AuthenticationMethod.DEFAULT);
            }
        }
        // Back-filled entries go after the loaded ones, in the order DEFAULT, AD, VIDM, VIDB.
        addMissingAuthMethodsToAuthConfigs(missingAuthMethods);

        // Each DoD read uses the current field value as its fallback. A missing element therefore
        // keeps the value already held, the constructor default on a fresh instance, rather than
        // resetting to the constants.
        setDodConsentEnabled(XmlConfigReader.readBooleanAttribute(element, DOD_CONSENT_AGREEMENT_ENABLED,
            VALUE_ATTRIBUTE, dodConsentEnabled));
        setDodConsentTitle(XmlConfigReader.readStringAttribute(element, DOD_CONSENT_TITLE,
            VALUE_ATTRIBUTE, dodConsentTitle));
        // The message type is read as text and converted, with the current type passed as the
        // fallback for the conversion.
        String dodLoginMessageTypeString = XmlConfigReader.readStringAttribute(element, DOD_CONSENT_LOGIN_MESSAGE_TYPE,
            VALUE_ATTRIBUTE, dodLoginMessageType.getAttributeString());
        setDodLoginMessageType(DodLoginMessageType.fromAttributeString(dodLoginMessageTypeString, dodLoginMessageType));
        setDodConsentDescription(XmlConfigReader.readStringAttribute(element, DOD_CONSENT_DESCRIPTION,
            VALUE_ATTRIBUTE, dodConsentDescription));
        setDodPasswordPolicyEnabled(XmlConfigReader.readBooleanAttribute(element, DOD_PASSwORD_POLICY_RESTRICTION_ENABLED,
            VALUE_ATTRIBUTE, dodPasswordPolicyEnabled));
    }

    /**
     * Only the four handled methods are ever put in the list by loadElement, its sole caller, so
     * the default branch just logs.
     */
    private void addMissingAuthMethodsToAuthConfigs(List<AuthenticationMethod> missingAuthMethods) {
        for (AuthenticationMethod authMethod : missingAuthMethods) {
            switch (authMethod) {
                case DEFAULT:
                    this.authConfigs.add(new DefaultAuthenticationConfig());
                    break;
                case ACTIVE_DIRECTORY:
                    this.authConfigs.add(new ADAuthenticationConfig());
                    break;
                case VIDM:
                    this.authConfigs.add(new VIDMAuthenticationConfig());
                    break;
                case VIDB:
                    this.authConfigs.add(new VIDBAuthenticationConfig());
                    break;
                default:
                    logger.info("Auth config is not implemented for {}", authMethod);
            }
        }
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Creates a string representation of multiple servers
     * @param servers list of servers to add to the string
     * @return the servers as a string separated by ":" to be parsed when reading the config
     */
    public static String getServersToString(String[] servers) {
        // Joins with no leading or trailing separator. ["a","b","c"] gives "a:b:c", ["a"] gives
        // "a", and an empty array gives "". A null array throws NullPointerException.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String krbServer : servers) {
            if (first == false) {
                sb.append(SERVER_SEPARATOR);
            } else {
                first = false;
            }
            sb.append(krbServer);
        }
        return sb.toString();
    }

    /**
     * Builds a string array of the servers from the given string using the separator defined in AuthenticationConfig
     * @param servers the string containing the servers
     * @return a string-array of the servers
     */
    public static String[] getServersFromString(String servers) {
        // An empty string must return a zero-length array because "".split(":") would return [""].
        // "a:b" gives ["a","b"]. An entry that itself contains ':' comes back as two entries, and
        // a null argument throws NullPointerException.
        if (servers.isEmpty()) {
            return new String[0];
        }
        return servers.split(SERVER_SEPARATOR);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // Sub-config elements are written in list order first, then the five DoD elements. Each
        // DoD call also receives !outputDefaults and the default value for XmlConfigSetter.
        Element configElement = new Element(CONFIG_SECTION);
        for(BaseAuthenticationConfig config: authConfigs) {
            Element configChild = config.generateVisibleRoot(outputDefaults);
            configElement.addContent(configChild);
        }
        XmlConfigSetter.setAttributeValue(configElement, DOD_CONSENT_AGREEMENT_ENABLED, VALUE_ATTRIBUTE,
            String.valueOf(dodConsentEnabled), !outputDefaults, String.valueOf(DEFAULT_DOD_CONSENT_AGREEMENT_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, DOD_CONSENT_TITLE, VALUE_ATTRIBUTE,
            String.valueOf(dodConsentTitle), !outputDefaults, String.valueOf(DEFAULT_DOD_CONSENT_TITLE));
        XmlConfigSetter.setAttributeValue(configElement, DOD_CONSENT_LOGIN_MESSAGE_TYPE, VALUE_ATTRIBUTE,
            dodLoginMessageType.getAttributeString(), !outputDefaults, DEFAULT_DOD_LOGIN_MESSAGE_TYPE.getAttributeString());
        XmlConfigSetter.setAttributeValue(configElement, DOD_CONSENT_DESCRIPTION, VALUE_ATTRIBUTE,
            String.valueOf(dodConsentDescription), !outputDefaults, String.valueOf(DEFAULT_DOD_CONSENT_DESCRIPTION));
        XmlConfigSetter.setAttributeValue(configElement, DOD_PASSwORD_POLICY_RESTRICTION_ENABLED, VALUE_ATTRIBUTE,
            String.valueOf(dodPasswordPolicyEnabled), !outputDefaults, String.valueOf(DEFAULT_DOD_PASSwORD_POLICY_RESTRICTION_ENABLED));
        return configElement;
    }

    @Override
    public AuthenticationConfig clone() {
        // The new instance seeds four default entries; clearing them first makes the clone's list
        // match this one's order and count. Each entry is copied through its own clone method.
        AuthenticationConfig clone  = new AuthenticationConfig();
        clone.authConfigs.clear();
        for (BaseAuthenticationConfig config : this.authConfigs) {
            clone.authConfigs.add(config.clone());
        }
        clone.setDodConsentEnabled(this.getDodConsentEnabled());
        clone.setDodConsentTitle(this.getDodConsentTitle());
        clone.setDodLoginMessageType(this.getDodLoginMessageType());
        clone.setDodConsentDescription(this.getDodConsentDescription());
        clone.setDodPasswordPolicyEnabled(this.getDodPasswordPolicyEnabled());
        return clone;
    }

    /**
     * Parse AD queries protocols configurations. Currently, only allows to specify one protocol.
     */
    public static List<LdapProtocol> parseProtocols(String configStr) {
        // Examples: "ldaps" gives [LDAPS]; " LDAP " is trimmed and gives [LDAP]; "ldap,ldaps" has
        // two entries and falls back to [LDAP]; "tls" is unrecognized and also falls back.
        List<String> strs = StringUtils.splitToList(configStr, ",");
        if (strs.isEmpty()) {
            logger.warn("No AD query protocols specified. Using default protocols " + DEFAULT_PROTOCOLS);
            return DEFAULT_PROTOCOLS;
        }
        if (strs.size() > 1) {
            logger.warn("Only one protocol can be specified for AD but " + strs.size() + " are given. Using default protocol " + DEFAULT_PROTOCOLS);
            return DEFAULT_PROTOCOLS;
        }
        // Names are trimmed and compared case-insensitively against the enum constant names.
        List<LdapProtocol> protocols = new ArrayList<>(strs.size());
        for (String s : strs) {
            String p = s.trim();
            if (LdapProtocol.LDAP.name().equalsIgnoreCase(p)) {
                protocols.add(LdapProtocol.LDAP);
            } else if (LdapProtocol.LDAPS.name().equalsIgnoreCase(p)) {
                protocols.add(LdapProtocol.LDAPS);
            } else {
                logger.warn("Unrecognized AD query protocol [" + p + "]. Using default protocols " + DEFAULT_PROTOCOLS);
                return DEFAULT_PROTOCOLS;
            }
        }
        if (protocols.size() == 2 && protocols.get(0).equals(protocols.get(1))) {
            logger.warn("Cannot specify the same AD query protocol [" + configStr + "]. Using default protocols " + DEFAULT_PROTOCOLS);
            return DEFAULT_PROTOCOLS;
        }
        // The caller gets either this new modifiable list or the shared immutable
        // DEFAULT_PROTOCOLS, so it should not modify the result.
        return protocols;
    }

    /**
     * Returns the live list, so changes made through it act directly on this config.
     */
    public List<BaseAuthenticationConfig> getAuthConfigs() {
        return authConfigs;
    }

    /**
     * Stores the list as given, with no back-fill of missing methods, so the typed getters may
     * return null afterwards.
     */
    public void setAuthConfigs(List<BaseAuthenticationConfig> authConfigs) {
        this.authConfigs = authConfigs;
    }

    public boolean getDodConsentEnabled() {
        return dodConsentEnabled;
    }

    public void setDodConsentEnabled(boolean dodConsentEnabled) {
        this.dodConsentEnabled = dodConsentEnabled;
    }

    public String getDodConsentTitle() {
        return dodConsentTitle;
    }

    public void setDodConsentTitle(String dodConsentTitle) {
        this.dodConsentTitle = dodConsentTitle;
    }

    public DodLoginMessageType getDodLoginMessageType() {
        return dodLoginMessageType;
    }

    public void setDodLoginMessageType(DodLoginMessageType dodLoginMessageType) {
        this.dodLoginMessageType = dodLoginMessageType;
    }

    public String getDodConsentDescription() {
        return dodConsentDescription;
    }

    public void setDodConsentDescription(String dodConsentDescription) {
        this.dodConsentDescription = dodConsentDescription;
    }

    public boolean getDodPasswordPolicyEnabled() {
        return dodPasswordPolicyEnabled;
    }

    public void setDodPasswordPolicyEnabled(boolean dodPasswordPolicyEnabled) {
        this.dodPasswordPolicyEnabled = dodPasswordPolicyEnabled;
    }

    /**
     * True only when a non-null element has an "ad-domain" child.
     */
    private boolean oldStyleConfigExists(Element element) {
        if (element == null) {
            return false;
        }
        Element adDomainChildElement = element.getChild("ad-domain");
        if (adDomainChildElement != null) {
            return true;
        }
        return false;
    }

    /**
     * Collections.singletonList is immutable, so adding to the list returned from parseProtocols
     * in the fallback cases throws UnsupportedOperationException.
     */
    private static final List<LdapProtocol> DEFAULT_PROTOCOLS = Collections.singletonList(LdapProtocol.LDAP);

    /**
     * Merging is delegated to the base handler's mergeFirstChild; there is no per-method merge
     * logic in this class.
     */
    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
