/*
 * Both tests run their polls through withMonitor. It serves a VCenterServer over TLS with the key
 * from VimVsphereConfigurerTest.standInSsl, and runs a Thrift server on a free port whose handler
 * is a Mockito mock of the log importer. It then registers a client pool for that port and builds
 * a VimEventMonitor for the server. The first test checks that one poll sends both events in a
 * single importMessages call, carrying the vCenter address, user and event type, and that a second
 * poll sends nothing. The second test makes the importer fail once and checks that the failed
 * event is sent again on the next poll.
 */
package com.vmware.loginsight.vsphere.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.ImportMessagesResponse;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.standin.VCenterServer;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;
import com.vmware.vim25.VmEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.datatype.DatatypeFactory;

import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * vCenter event collection: the monitor fetches the stand-in vCenter's events (on 443) and sends them,
 * converted, to the local log importer (a Thrift server of this test), and a second poll sends none of
 * them again.
 */
public class VimEventMonitorTest {

    @Test
    public void sendsFetchedEventsToImporter() throws Exception {
        VCenterServer vcenter = new VCenterServer("admin", "secret");
        VmEvent event = new VmEvent();
        // Created now, while the next event is a minute older, so the server holds two events with
        // different times.
        event.setCreatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        event.setUserName("alice");
        event.setFullFormattedMessage("Virtual machine web01 powered on");
        vcenter.events.add(event);
        VmEvent older = new VmEvent();
        GregorianCalendar minuteAgo = new GregorianCalendar();
        minuteAgo.add(GregorianCalendar.MINUTE, -1);
        older.setCreatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(minuteAgo));
        older.setFullFormattedMessage("Virtual machine web01 powered off");
        vcenter.events.add(older);

        LogImporterService.Iface importer = mock(LogImporterService.Iface.class);
        // An empty response makes every import call succeed.
        when(importer.importMessages(any())).thenReturn(new ImportMessagesResponse());
        // Captured before the monitor runs, for the assertSame checks inside the polls.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        withMonitor(vcenter, importer, monitor -> {
            assertEquals(VimEventMonitor.vSphereCollectionExitCode.COLLECTION_SUCCESS, monitor.collectEvents());
            // The self-signed vCenter is not verified, and the other HTTPS connections of the process
            // keep their checks.
            assertSame(defaultSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultHostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
            // The second poll asks for the events after the last one collected: none.
            assertEquals(VimEventMonitor.vSphereCollectionExitCode.COLLECTION_SUCCESS, monitor.collectEvents());
        });

        ArgumentCaptor<ImportMessagesRequest> request = ArgumentCaptor.forClass(ImportMessagesRequest.class);
        // verify without a count means exactly one call, so the second poll sent no request at all
        // and the single request carries both events.
        verify(importer).importMessages(request.capture());
        assertEquals(2, request.getValue().getMessages().size());
        UnparsedMessage message = request.getValue().getMessages().get(0);
        // Only the end of the text is fixed: the vCenter address, the vcenter-server tag and the
        // event's message; the part before it is not checked.
        assertTrue(message.getText(), message.getText().endsWith(" 127.0.0.1 vcenter-server: Virtual machine web01 powered on"));
        // Field names map to their contents; a repeated name would keep its last content.
        Map<String, String> fields = new HashMap<>();
        for (MessageField field : message.getFields()) {
            fields.put(field.getName(), field.getContent());
        }
        assertEquals("alice", fields.get("vc_username"));
        assertEquals(VmEvent.class.getName(), fields.get("vc_event_type"));
        // vc_details joins the event's simple class name with a fixed suffix, as expected here for
        // VmEvent.
        assertEquals("VmEvent reported by vCenter", fields.get("vc_details"));
    }

    @Test
    public void resendsEventsWhoseIndexingFailed() throws Exception {
        VCenterServer vcenter = new VCenterServer("admin", "secret");
        VmEvent event = new VmEvent();
        event.setCreatedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        event.setFullFormattedMessage("Virtual machine web01 powered on");
        vcenter.events.add(event);

        // The importer is down at the first poll and back at the second.
        LogImporterService.Iface importer = mock(LogImporterService.Iface.class);
        // Stubs apply in order: the first call throws TException, and every later call returns an
        // empty response.
        when(importer.importMessages(any())).thenThrow(new TException("importer down"))
                .thenReturn(new ImportMessagesResponse());
        withMonitor(vcenter, importer, monitor -> {
            assertEquals(VimEventMonitor.vSphereCollectionExitCode.COLLECTION_FAILURE, monitor.collectEvents());
            // The event that failed to be indexed is sent again.
            assertEquals(VimEventMonitor.vSphereCollectionExitCode.COLLECTION_SUCCESS, monitor.collectEvents());
        });

        ArgumentCaptor<ImportMessagesRequest> request = ArgumentCaptor.forClass(ImportMessagesRequest.class);
        // Two calls, one per poll; getValue gives the last captured request, the retry, which
        // holds the one event again.
        verify(importer, times(2)).importMessages(request.capture());
        assertEquals(1, request.getValue().getMessages().size());
    }

    /**
     * Starts the stand-in vCenter on 443 and the importer on a Thrift port of this test, hands a
     * new monitor of that vCenter to polls, and stops both afterwards.
     */
    private static void withMonitor(VCenterServer vcenter, LogImporterService.Iface importer,
            Consumer<VimEventMonitor> polls) throws Exception {
        // Points the installation root at the 027_com directory under the working directory,
        // resolved to an absolute path.
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        // The search worker configures the repository settings the indexer reads.
        RepositoryAccessUtils.configure(new RepositoryConfig());
        File keystore = File.createTempFile("vcenter", ".p12");
        // Same self-signed key setup as the configurer test; the temporary keystore is deleted in
        // the finally block.
        SSLContext ssl = VimVsphereConfigurerTest.standInSsl(keystore);
        vcenter.start(443, ssl);

        // Port 0 lets the system choose a free port, which is read back on the next line for the
        // client pool.
        TServerSocket socket = new TServerSocket(0);
        int port = socket.getServerSocket().getLocalPort();
        // The server uses framed transport, so the client side must frame its messages the same
        // way to be understood.
        TServer server = new TSimpleServer(new TServer.Args(socket).transportFactory(new TFramedTransport.Factory())
                .processor(new LogImporterService.Processor<>(importer)));
        // serve blocks until stop is called, so it runs on its own thread.
        new Thread(server::serve).start();
        // Registered before the monitor is built, so its imports can reach this server at
        // 127.0.0.1.
        LogImporterServiceClientPools.getInstance().create("127.0.0.1", port, true);
        try {
            VimEventMonitor monitor = new VimEventMonitor("127.0.0.1", "admin",
                    Files.createTempDirectory("vsphere").toString(), false);
            // The password is set apart from the constructor, before any poll.
            monitor.setPassword("secret");
            polls.accept(monitor);
        } finally {
            // Runs even when a poll's assertion fails: the pool is dropped, then the Thrift server
            // and the vCenter are stopped and the keystore is removed.
            LogImporterServiceClientPools.getInstance().dismiss("127.0.0.1", port);
            server.stop();
            vcenter.stop();
            keystore.delete();
        }
    }
}
