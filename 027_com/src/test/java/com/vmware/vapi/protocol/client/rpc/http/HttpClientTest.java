package com.vmware.vapi.protocol.client.rpc.http;

import static org.junit.Assert.assertEquals;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.server.Server;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The HTTP client against the vAPI server over HTTP on loopback.
 */
public class HttpClientTest {

    @Test(timeout = 60000)
    public void callAfterCallerThreadEndedIsAnswered() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/api";
        Properties props = new Properties();
        props.setProperty("provider.type", "com.vmware.vapi.provider.local.LocalProvider");
        props.setProperty("local.interfaces", "com.vmware.admin.SessionApiInterface");
        props.setProperty("protocols", "h");
        props.setProperty("protocol.h.rpc", "http");
        props.setProperty("protocol.h.rpc.http.args", url);
        Server server = new Server(props);
        Thread loop = new Thread(server);
        loop.start();
        HttpClient client = new HttpClient(url);
        try {
            client.connect();
            ApiProvider provider = client.getApiProvider();
            AtomicReference<String> first = new AtomicReference<String>();
            // The first call is made from a thread that ends once it has its answer.
            Thread caller = new Thread(() -> first.set(provider.getDefinition().toString()));
            caller.start();
            caller.join();
            // Long enough for the request handler to notice, while idle, that the caller is gone.
            Thread.sleep(3000);
            assertEquals(first.get(), provider.getDefinition().toString());
        } finally {
            client.disconnect();
            server.stop();
            server.waitForShutdown(10000);
        }
    }
}
