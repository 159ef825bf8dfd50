package com.vmware.loginsight.cloud;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.config.CloudChannelConfig;
import com.vmware.loginsight.config.CloudChannelDTO;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/**
 * A cloud channel saved in the settings, read back and handed to the CloudChannelManager the way
 * the ingestion server configures it, starts the log forwarder: its HTTP API answers on the port the
 * ingestion side's cloud forwarders send to.
 */
public class CloudChannelManagerTest {

    @Test
    public void savedChannelStartsForwarder() throws Exception {
        CloudChannelConfig saved = new CloudChannelConfig();
        saved.getChannelDTOs().add(new CloudChannelDTO("ch1", "http://127.0.0.1:18080", "k1"));
        CloudChannelConfig loaded = new CloudChannelConfig();
        loaded.load(saved.generateVisibleRoot(false));

        CloudChannelManager manager = CloudChannelManager.getInstance();
        manager.configure(Collections.singletonList(loaded));
        CloudChannel channel = manager.getChannel(loaded.getChannelDTOs().get(0).getId());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + CloudChannel.DESTINATION_HOST + ":" + channel.destinationPort + "/api/v1/agent/status/").openConnection();
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(body, body.contains("\"status\":\"ok\""));
            }
        } finally {
            channel.stop();
        }
    }
}
