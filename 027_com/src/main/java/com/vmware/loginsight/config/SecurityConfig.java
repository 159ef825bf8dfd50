/*
 * Holds the "security" section: the current and old encryption keys and four boolean flags. The
 * no-arg constructor seeds the defaults through the setters, loadElement replaces them from a JDOM
 * element, and generateVisibleRoot writes them back to a new element. The copy constructor and
 * equals let callers take a snapshot of a configuration and compare two of them.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

public class SecurityConfig extends SimpleWriteableSectionHandler
{
    public static final String CONFIG_SECTION="security";
    public static final String VALUE_ATT = "value";
    public static final String ENCRYPTION_KEY = "encryption-key";
    public static final String OLD_ENCRYPTION_KEY = "old-encryption-key";
    public static final String FIPS_ENABLED = "fips-enabled";
    public static final String SECURE_RPC = "secure-rpc";
    public static final String ALLOW_LEGACY_JOIN = "allow-legacy-join";
    public static final String AUTHENTICATED_RPC = "authenticated-rpc";


    // Default encryption key, randomly generated
    public final static String DEFAULT_ENCRYPTION_KEY = SecurityUtil.generateRandomString(32);

    public final static boolean DEFAULT_FIPS_ENABLED = false;
    public final static boolean DEFAULT_SECURE_RPC = true;
    public final static boolean DEFAULT_AUTHENTICATED_RPC = true;
    public final static boolean DEFAULT_ALLOW_LEGACY_JOIN = false;

    /**
     * Starts as DEFAULT_ENCRYPTION_KEY, which is generated once when the class initializes. Every
     * instance built with the no-arg constructor in one process therefore shares the same random
     * key, and a new process gets a different one.
     */
    private String encryptionKey;
    private String oldEncryptionKey;
    private boolean fipsEnabled;
    private boolean secureRpc;
    private boolean allowLegacyJoin;
    private boolean authRpc;

    /**
     * The defaults go through the setters, so any logic later added to a setter also applies at
     * construction.
     */
    public SecurityConfig()
    {
        setEncryptionKey(DEFAULT_ENCRYPTION_KEY);
        setOldEncryptionKey("");
        setFipsEnabled(DEFAULT_FIPS_ENABLED);
        setSecureRpc(DEFAULT_SECURE_RPC);
        setAllowLegacyJoin(DEFAULT_ALLOW_LEGACY_JOIN);
        setAuthRpc(DEFAULT_AUTHENTICATED_RPC);
    }

    /**
     * Copies all six fields directly; Strings are immutable, so the shared key references keep the
     * copy independent of later setter calls on the source.
     */
    public SecurityConfig(SecurityConfig that)
    {
        this.encryptionKey = that.encryptionKey;
        this.oldEncryptionKey = that.oldEncryptionKey;
        this.fipsEnabled = that.fipsEnabled;
        this.secureRpc = that.secureRpc;
        this.allowLegacyJoin = that.allowLegacyJoin;
        this.authRpc = that.authRpc;
    }

    public String getEncryptionKey()
    {
        return this.encryptionKey;
    }

    public String getOldEncryptionKey()
    {
        return this.oldEncryptionKey;
    }

    public void setEncryptionKey(String encryptionKey)
    {
        this.encryptionKey = encryptionKey;
    }

    public void setOldEncryptionKey(String oldEncryptionKey)
    {
        this.oldEncryptionKey = oldEncryptionKey;
    }

    public boolean getFipsEnabled()
    {
        return this.fipsEnabled;
    }

    public void setFipsEnabled(boolean fipsEnabled)
    {
        this.fipsEnabled = fipsEnabled;
    }

    public boolean getAllowLegacyJoin()
    {
        return allowLegacyJoin;
    }

    public void setAllowLegacyJoin(boolean allowLegacyJoin)
    {
        this.allowLegacyJoin = allowLegacyJoin;
    }

   public boolean getSecureRpc()
   {
       return this.secureRpc;
   }

   public void setSecureRpc(boolean secureRpc)
   {
       this.secureRpc = secureRpc;
   }

   public boolean getAuthRpc()
   {
       return this.authRpc;
   }

   public void setAuthRpc(boolean authenticatedRpc)
   {
       this.authRpc = authenticatedRpc;
   }

    /**
     * Both encryption keys pass their current field value as the fallback argument, while the four
     * flags pass their DEFAULT_ constants instead.
     */
    @Override
    protected void loadElement(Element elmt) {
        setEncryptionKey(XmlConfigReader.readStringAttribute(elmt, ENCRYPTION_KEY, VALUE_ATT, this.encryptionKey));
        setOldEncryptionKey(XmlConfigReader.readStringAttribute(elmt, OLD_ENCRYPTION_KEY, VALUE_ATT, this.oldEncryptionKey));
        setFipsEnabled(XmlConfigReader.readBooleanAttribute(elmt, FIPS_ENABLED, VALUE_ATT, DEFAULT_FIPS_ENABLED));
        setSecureRpc(XmlConfigReader.readBooleanAttribute(elmt, SECURE_RPC, VALUE_ATT, DEFAULT_SECURE_RPC));
        setAllowLegacyJoin(XmlConfigReader.readBooleanAttribute(elmt, ALLOW_LEGACY_JOIN, VALUE_ATT, DEFAULT_ALLOW_LEGACY_JOIN));
        setAuthRpc(XmlConfigReader.readBooleanAttribute(elmt, AUTHENTICATED_RPC, VALUE_ATT, DEFAULT_AUTHENTICATED_RPC));
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * The encryption key is always written, as its default is random. FIPS and legacy join
     * pass !outputDefaults as the flag argument, while secure-rpc and authenticated-rpc always
     * pass false, so only the first two change with outputDefaults.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, ENCRYPTION_KEY, VALUE_ATT, encryptionKey, "");
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, OLD_ENCRYPTION_KEY, VALUE_ATT, oldEncryptionKey, "");
        XmlConfigSetter.setAttributeValue(configElement, FIPS_ENABLED, VALUE_ATT, String.valueOf(fipsEnabled), !outputDefaults, String.valueOf(DEFAULT_FIPS_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, SECURE_RPC, VALUE_ATT, String.valueOf(secureRpc), false, String.valueOf(DEFAULT_SECURE_RPC));
        XmlConfigSetter.setAttributeValue(configElement, AUTHENTICATED_RPC, VALUE_ATT, String.valueOf(authRpc), false, String.valueOf(DEFAULT_AUTHENTICATED_RPC));
        XmlConfigSetter.setAttributeValue(configElement, ALLOW_LEGACY_JOIN, VALUE_ATT, String.valueOf(allowLegacyJoin), !outputDefaults, String.valueOf(DEFAULT_ALLOW_LEGACY_JOIN));
        return configElement;
    }

    /**
     * Uses EqualsBuilder on the current key and the four flags; oldEncryptionKey is not compared,
     * so two configs that differ only in it are equal. The null and instanceof checks come before
     * the cast, so other types return false instead of throwing.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if ( null == obj )
        {
            return false;
        }

        if ( !(obj instanceof SecurityConfig) )
        {
            return false;
        }

        if ( obj == this )
        {
            return true;
        }

        final SecurityConfig aThat = (SecurityConfig)obj;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        final boolean isEquals = equalsBuilder.append( this.getEncryptionKey(), aThat.getEncryptionKey() )
                .append( this.getFipsEnabled(), aThat.getFipsEnabled() )
                .append( this.getSecureRpc(), aThat.getSecureRpc() )
                .append( this.getAllowLegacyJoin(), aThat.getAllowLegacyJoin() )
                .append( this.getAuthRpc(), aThat.getAuthRpc() )
                .isEquals();
        return isEquals;
    }

    /**
     * Hands the element to the superclass's mergeFirstChild; no security-specific merging happens
     * here.
     */
    @Override
    public void merge(final Element element) throws Exception
    {
        super.mergeFirstChild(element);
    }
}
