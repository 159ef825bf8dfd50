package com.vmware.loginsight.api;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.lib.thrift.ThriftServer;

import java.net.InetSocketAddress;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

public class StrataServiceImplTest {

    @Test
    public void getVersionAnswersTheProductVersionThroughThriftServer() throws Exception {
        ThriftServer server = new ThriftServer(new InetSocketAddress("127.0.0.1", 0),
                new StrataCommonsService.Processor<>(new StrataServiceImpl()));
        server.start();
        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", server.getInetSocketAddress().getPort()));
        try {
            transport.open();
            StrataVersionInfo info = new StrataCommonsService.Client(new TBinaryProtocol(transport)).getVersion();
            Version version = Version.getDefaultInstance();
            assertEquals(version.version(), info.getVersion());
            assertEquals(version.build(), info.getBuild());
            assertEquals(version.timestamp(), info.getTimestamp());
        } finally {
            transport.close();
            server.shutdown();
        }
    }
}
