package com.vmware.loginsight.config;

import org.jdom.Element;
import org.junit.Assert;
import org.junit.Test;

public class SecurityConfigTest {

    @Test
    public void testDefaultEncryptionKeyIsStored() {
        // The default key is random per process, so a restart can decrypt only with a stored key.
        SecurityConfig config = new SecurityConfig();
        Element key = config.generateVisibleRoot(false).getChild(SecurityConfig.ENCRYPTION_KEY);
        Assert.assertNotNull(key);
        Assert.assertEquals(config.getEncryptionKey(), key.getAttributeValue(SecurityConfig.VALUE_ATT));
    }
}
