/*
 * Each test points FileManager at the 027_com installation tree and at a new, empty temporary
 * projects root, then loads config sections through ConfigReader. Some tests check values from the
 * shipped base file. Others parse a small XML string, and may save it with ConfigWriter and parse
 * the saved text again. The relative "027_com" path holds only when the tests run from the
 * directory above it. ConfigReader sees the roots set just before each read, so every test resets
 * both.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.ServiceGroup;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * Reads the shipped etc/loginsight-config-base.xml (027_com/application) through ConfigReader,
 * with an empty projects root so that no user configuration is merged over it.
 */
public class BaseConfigTest {
    @Test
    public void distributedSectionIsOneStandaloneDaemonOnLoopback() throws Exception {
        // A new, empty directory, so no user configuration applies.
        File projectsRoot = Files.createTempDirectory("projects").toFile();
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(projectsRoot.getAbsolutePath());

        DistributedConfig distributed = ConfigReader.getConfigSection(DistributedConfig.class);

        // The base file's daemon list must resolve to a daemon for this host.
        DaemonInfo daemon = distributed.getDaemonForCurrentHost();
        assertEquals("127.0.0.1", daemon.getHost());
        assertEquals(DistributedConfig.DEFAULT_PORT, daemon.getPort());
        // The first service group of that daemon is STANDALONE.
        assertEquals(ServiceGroup.STANDALONE, daemon.getServiceGroups().get(0));
    }

    @Test
    public void limitsSectionIsSavedAsTheSettingsApiSavesIt() throws Exception {
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toFile().getAbsolutePath());

        LimitsConfig limits = ConfigReader.getConfigSection(LimitsConfig.class);

        // No reader of existing XML is passed, so the output is built from the section alone.
        String xml = ConfigWriter.generateConfigXml(Collections.singletonList(limits), (Reader) null, true);
        // The message shows the whole XML on failure.
        assertTrue(xml, xml.contains("max-log-forwarder-count"));
    }

    @Test
    public void importerParserRefreshIntervalSurvivesASave() throws Exception {
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toFile().getAbsolutePath());
        // A section list holding only the importer, so the read returns that section at index 0.
        ConfigReader.ConfigSections importerSection = new ConfigReader.ConfigSections().add(LogImporterConfig.class);
        String userXml = "<config><importer><parser-config-refresh-interval-seconds value=\"300\"/></importer></config>";

        // The user XML sets the refresh interval to 300 seconds.
        IConfigSectionHandler importer = ConfigReader.getConfigSections(importerSection, new StringReader(userXml)).get(0);
        String saved = ConfigWriter.generateConfigXml(Collections.singletonList(importer), (Reader) null, false);

        // Parsing the saved XML again proves that the value was written in a form the reader
        // accepts.
        LogImporterConfig reread = (LogImporterConfig) ConfigReader.getConfigSections(importerSection, new StringReader(saved)).get(0);
        assertEquals(300, reread.getParserConfigRefreshIntervalSec());
    }

    @Test
    public void maskRuleWithoutNameIsSkippedAndTheOthersLoad() throws Exception {
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toFile().getAbsolutePath());
        // Both rules share this body; only the second one has a name attribute.
        String rule = "<field-name value=\"text\"/><selector value=\"ssn=(\\d+)\"/><mask-value value=\"***\"/>";
        String userXml = "<config><log-mask><mask-rule>" + rule + "</mask-rule>"
                + "<mask-rule name=\"ssn\">" + rule + "</mask-rule></log-mask></config>";

        LogMaskConfig masks = (LogMaskConfig) ConfigReader.getConfigSections(
                new ConfigReader.ConfigSections().add(LogMaskConfig.class), new StringReader(userXml)).get(0);

        // The unnamed first rule is dropped, so one rule is left.
        assertEquals(1, masks.getMaskRules().size());
        // The rule left is the named one.
        assertEquals("ssn", masks.getMaskRules().get(0).getName());
    }

    @Test
    public void partitionWithoutNameIsSkippedAndTheOthersLoad() throws Exception {
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toFile().getAbsolutePath());
        // The first partition has only an enabled attribute and no name.
        String userXml = "<config><log-partitioning><partition enabled=\"true\"/>"
                + "<partition name=\"audit\"/></log-partitioning></config>";

        LogPartitioningConfig partitioning = (LogPartitioningConfig) ConfigReader.getConfigSections(
                new ConfigReader.ConfigSections().add(LogPartitioningConfig.class), new StringReader(userXml)).get(0);

        // "audit" comes first because the unnamed partition before it was skipped.
        assertEquals("audit", partitioning.getPartitions().get(0).getName());
    }
}
