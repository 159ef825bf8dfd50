/*
 * Builds a temporary install root that holds only the base settings file, then configures a
 * handler from settings that carry an encryption key. It checks that the shared AES instance
 * encrypts and decrypts the same way as the static calls that take that key directly.
 */
package com.vmware.loginsight.daemon;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationName;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class DaemonSecretsKeyTest {

    @Test
    public void storedSecretsUseTheSettingsKey() throws Exception {
        Path installRoot = Files.createTempDirectory("install");
        Path etc = Files.createDirectories(installRoot.resolve(Paths.get("application", "etc")));
        Files.copy(Paths.get("027_com", "application", "etc", "loginsight-config-base.xml"),
                etc.resolve("loginsight-config-base.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Points FileManager at the temporary root, so the configuration read below finds the
        // copied base file.
        FileManager.resetInstallationRootDirLocation(installRoot.toString());
        String key = "0123456789abcdef0123456789abcdef";
        // The settings an install writes: its own encryption key in the security section.
        String settings = "<config><security><encryption-key value=\"" + key + "\"/></security></config>";

        // The handler is built with an empty runnable and is used only for its configure step,
        // which parses the XML string against all configuration class names.
        new DaemonCommandsHandler(() -> { }).configure(ConfigReader.getConfigSections(
                new ConfigReader.ConfigSections(ConfigurationName.getAllClassNames()), new StringReader(settings)));

        // Another process with the same settings encrypts with the same key.
        String secret = AES.getInstance().encrypt("client-secret");
        // This comparison holds only if AES gives the same ciphertext for the same text and key on
        // every call.
        assertEquals(AES.encrypt("client-secret", key), secret);
        // Text encrypted with the raw key must decrypt through the shared instance, which shows
        // both use the same key.
        assertEquals("client-secret", AES.getInstance().decrypt(AES.encrypt("client-secret", key)));
    }
}
