/*
 * Configuration section named "security" that carries the encryption key string read by AES and
 * SHA256. It loads the key from the value attribute of an encryption-key child and writes it back
 * the same way. merge fills in user XML from the element that was first loaded.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

public class SecurityConfig extends SimpleWriteableSectionHandler
{

	public static final String CONFIG_SECTION = "security";

	public static final String VALUE_ATT = "value";

	public static final String ENCRYPTION_KEY = "encryption-key";
	
	/**
	 * Computed once when the class loads, so every SecurityConfig created in this JVM starts with
	 * the same default key.
	 */
	public static final String DEFAULT_ENCRYPTION_KEY = SecurityUtil.generateRandomString(32);

	private String encryptionKey;

	public SecurityConfig()
	{
		setEncryptionKey(DEFAULT_ENCRYPTION_KEY);
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}
	
	public void setEncryptionKey(String encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}


	@Override
	protected void loadElement(Element elmt)
	{
		// The current key is passed as the fallback value for the attribute read.
		this.setEncryptionKey(XmlConfigReader.readStringAttribute(elmt, ENCRYPTION_KEY, VALUE_ATT, this.encryptionKey));
	}

	@Override
	public String getConfigSectionName()
	{
		return CONFIG_SECTION;
	}

	@Override
	public Element generateVisibleRoot(boolean outputDefaults)
	{
		Element configElement = new Element(CONFIG_SECTION);

		XmlConfigSetter.setAttributeValueIfNotDefault(configElement, ENCRYPTION_KEY, VALUE_ATT, this.encryptionKey, "");
		
		return configElement;
	}

	@Override
	public boolean equals(Object obj) {
	    if (null == obj) {
	        return false;
	    }
	    if (!(obj instanceof SecurityConfig)) {
	        return false;
	    } else if (obj == this) {
	        return true;
	    }
	    
        SecurityConfig that =  (SecurityConfig)obj;
        // Equality depends only on the key string.
        return new EqualsBuilder().append(this.getEncryptionKey(), that.getEncryptionKey()).isEquals();
	}
	
      @Override
	public void merge(Element el) throws Exception
    {
        // Adds children that exist in the first loaded element but are absent from el, unless el
        // asks to overwrite its children.
        super.mergeFirstChild(el);
    }
}
