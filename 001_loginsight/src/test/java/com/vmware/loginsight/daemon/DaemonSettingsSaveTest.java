/*
 * Prepares the Cassandra schema and seeds the cluster's settings. It saves them as the node's user
 * settings and configures a handler from them. A mocked EmbeddedService is then attached, a
 * vSphere-only change is set, and the test captures the sections the service was told to
 * reconfigure.
 */
package com.vmware.loginsight.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.vmware.loginsight.config.CassandraConfigurationProvider;
import com.vmware.loginsight.config.ConfigPullerConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.services.EmbeddedService;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class DaemonSettingsSaveTest {

    /**
     * A saved vSphere change reaches the services as that section alone: with every section, the
     * ingestion server saw its importer and indexer among them and asked for a restart instead.
     */
    @Test
    public void savedSettingsReconfigureOnlyTheChangedSections() throws Exception {
        // Reuses another test's migrate step so the tables exist before the configuration provider
        // touches Cassandra.
        RBACUserDAOCassandraTest.migrate();
        // The node starts from the cluster's latest settings, as one that pulled them (these, if none).
        CassandraConfigurationProvider cluster = new CassandraConfigurationProvider(new ConfigPullerConfig());
        cluster.insertMyConfigIfTheirsEmptyOrOlder(
                "<config><security><encryption-key value=\"0123456789abcdef0123456789abcdef\"/></security></config>", 1);
        GetConfigResult latest = cluster.getConfig(new GetConfigRequest());
        // The file is named after the cluster's generation, so the node's saved settings and the
        // cluster's latest settings match.
        File saved = ConfigReader.userConfigWithVersion(latest.getConfigGeneration());
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), latest.getConfigBlob().getBytes("UTF-8"));
        DaemonCommandsHandler handler = new DaemonCommandsHandler(() -> { });
        // Configures the handler from the same blob, so its starting settings equal both the
        // cluster's and the saved file's.
        handler.configure(ConfigReader.getConfigSections(
                new ConfigReader.ConfigSections(ConfigurationName.getAllClassNames()), new StringReader(latest.getConfigBlob())));
        EmbeddedService service = mock(EmbeddedService.class);
        // The services must be set before the change, because the mock only records calls made
        // once it is attached.
        handler.setServices(Collections.singletonList(service));
        handler.onCassandraInitialized();

        // Uses one past the handler's current generation, so the request comes in as the next one.
        int generation = handler.getConfig(new GetConfigRequest()).getConfigGeneration() + 1;
        // The frequency moves with the generation, so each run writes a value different from the
        // stored one; generation 5 gives 3600005.
        assertFalse(handler.setConfig(new SetConfigRequest().setConfigGeneration(generation).setConfigBlob(
                "<config><vsphere><inventory-update-frequency-millis value=\"" + (3600000 + generation) + "\"/></vsphere></config>"))
                .isSetError());

        @SuppressWarnings("unchecked")
        ArgumentCaptor<Collection<IConfigSectionHandler>> sections = ArgumentCaptor.forClass(Collection.class);
        // atLeastOnce allows several reconfigure calls, and getValue returns the sections of the
        // last one.
        verify(service, atLeastOnce()).reconfigure(sections.capture(), eq(false));
        // The names are sorted before printing, so "[vsphere]" means the last call carried that
        // one section and nothing else.
        assertEquals("[vsphere]", sections.getValue().stream().map(IConfigSectionHandler::getConfigSectionName)
                .sorted().collect(Collectors.toList()).toString());
    }
}
