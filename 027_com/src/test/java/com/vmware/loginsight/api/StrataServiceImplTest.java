/*
 * Serves StrataServiceImpl through a ThriftServer on a free loopback port and calls it through a
 * Thrift client, as a remote caller would. The test first compares getVersion with the process's
 * default Version, then sends settings XML through setConfig and finds them again in getConfig.
 */
package com.vmware.loginsight.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.lib.thrift.ThriftServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

public class StrataServiceImplTest {

    /**
     * Version and settings through the Thrift server, with the install root's settings and a new
     * data root: setConfig writes a user settings generation that getConfig shows.
     */
    @Test
    public void answersVersionAndSetsConfigThroughThriftServer() throws Exception {
        // The install root is set to the absolute path of 027_com under the working directory. The
        // projects root is a new temporary directory, so the user settings written below start
        // from an empty data root.
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toString());
        // Port 0 binds any free port; getInetSocketAddress reports the port that was chosen.
        ThriftServer server = new ThriftServer(new InetSocketAddress("127.0.0.1", 0),
                new StrataCommonsService.Processor<>(new StrataServiceImpl()));
        server.start();
        // The client frames its messages over a plain socket and uses the binary protocol on top
        // of that.
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", server.getInetSocketAddress().getPort()));
        try {
            transport.open();
            StrataCommonsService.Client client = new StrataCommonsService.Client(new TBinaryProtocol(transport));
            StrataVersionInfo info = client.getVersion();
            Version version = Version.getDefaultInstance();
            assertEquals(version.version(), info.getVersion());
            assertEquals(version.build(), info.getBuild());
            assertEquals(version.timestamp(), info.getTimestamp());

            client.setConfig("<config><repository><max-bucket-size value=\"268435456\" /></repository></config>");
            // A current user config file must exist after setConfig, showing the settings were
            // written out as a file.
            assertNotNull(ConfigReader.currentUserConfigFile());
            assertTrue(client.getConfig().contains("<max-bucket-size value=\"268435456\" />"));
        } finally {
            // The transport is closed before the server shuts down, on success and on failure
            // alike.
            transport.close();
            server.shutdown();
        }
    }
}
