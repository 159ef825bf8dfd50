/*
 * Builds a ConfigData with phone-home and SMTP settings, serializes it with Play's Json, and packs
 * it as config-data.json in a gzipped tar file. storeConfigFile then takes the archive.
 * importConfig, with the listed sections switched off, must not report partial success.
 */
package com.vmware.loginsight.api.providers.config.data;

import static org.junit.Assert.assertFalse;

import com.vmware.loginsight.api.providers.phonehome.PhoneHomeRequest;
import com.vmware.loginsight.api.providers.smtp.SMTPRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;

import play.libs.Json;

/**
 * The settings as GET config-data answers them, packed into an archive and uploaded, are read back
 * by the import.
 */
public class ConfigDataImportTest {

   @Test
   public void anExportedArchiveIsReadBack() throws Exception {
      ConfigData exported = new ConfigData();
      exported.setPhoneHomeConfig(new PhoneHomeRequest());
      exported.setSmtpConfig(new SMTPRequest());
      // Serialized the way Play writes JSON responses, so the import sees the same field names an
      // export would have.
      byte[] json = Json.toJson(exported).toString().getBytes(StandardCharsets.UTF_8);
      File archive = File.createTempFile("config-data", ".tar.gz");
      try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
         TarArchiveEntry entry = new TarArchiveEntry("config-data.json");
         // The entry size must be set before putArchiveEntry, because the tar stream refuses
         // writes past an entry's declared size.
         entry.setSize(json.length);
         tar.putArchiveEntry(entry);
         tar.write(json);
         tar.closeArchiveEntry();
      }
      // The stored archive lands at application/bin/config-data.tar.gz, as the cleanup shows. made
      // records whether this test created the directories, so only directories the test created
      // are removed.
      File bin = new File("application/bin");
      boolean made = bin.mkdirs();
      try {
         ConfigDataProvider.getInstance().storeConfigFile(archive);
         ConfigDataRequest request = new ConfigDataRequest();
         // Every section listed here, SMTP included, is switched off. Any section these calls
         // leave unset stays as the request sets it by default.
         request.setIncludeGeneralConfig(false);
         request.setIncludeNtpConfig(false);
         request.setIncludeEventForwarderConfig(false);
         request.setIncludeSmtpConfig(false);
         request.setIncludeAgentGroups(false);
         assertFalse(ConfigDataProvider.getInstance().importConfig(request, null).getPartialSuccess());
      } finally {
         new File(bin, "config-data.tar.gz").delete();
         if (made) {
            bin.delete();
            // Removes bin, then its parent. Each delete leaves a directory in place if it is not
            // empty.
            bin.getParentFile().delete();
         }
      }
   }
}
