/*
 * Exercises log export end to end inside one JVM. A proxy search master and the LogExport handler
 * are served as Thrift processors on loopback ports and registered in the client pools, a task is
 * ordered through LogExportMaster, and a single LogExportScheduler run carries it out. The tests
 * then read the tar.gz the export wrote and, where a mail listener exists, the SMTP transcript.
 * The last test checks how ExportTaskDAO settles the claim on a queued task.
 */
package com.vmware.loginsight.logexport.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogExportServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.database.dao.ExportTaskDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTasksRequest;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.logexport.OrderExportTaskRequest;
import com.vmware.loginsight.logexport.exporter.EventsExporter;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.scheduled.ScheduledQueryServiceAlertTest;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

/**
 * A queued RAW export task runs once through LogExportScheduler: the search master's answer (given in place of
 * a running one) lands as a tar.gz in the task's nfs: folder (a local temp folder) and the mail is sent. Two nodes
 * that read the same queued task claim it once.
 */
public class LogExportArchiveTest {

    /** A Thrift service on a free loopback port, framed as the client pools connect. */
    public static int serve(TProcessor processor) throws Exception {
        // Port 0 on the loopback address lets the OS choose a free port, which is read back after
        // binding.
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // serve() blocks, so it runs on its own thread; 67108864 bytes (64 MiB) is the largest
        // frame the framed transport accepts.
        new Thread(new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor)
                .transportFactory(new TFramedTransport.Factory(67108864)))::serve).start();
        return socket.getServerSocket().getLocalPort();
    }

    @Test
    public void exportWritesArchiveAndMails() throws Exception {
        // The install root holds the shipped base config too, which the Thrift client pools read.
        RBACUserDAOCassandraTest.migrate();
        // A name made unique with System.nanoTime keeps repeated runs from colliding with users
        // stored earlier, and the new user's id becomes the task owner.
        String owner = new RBACUserDAO().createLocalUser("exporter-" + System.nanoTime(), new TinySet<RBACGroup>(),
                "exporter@localhost", "Secret-123!", UserAuthStatus.ACTIVE).getId().toString();
        // This is the upper end of the query window; the hits are stamped to, to - 1 and to - 2,
        // which all lie inside [to - 1000, to].
        long to = System.currentTimeMillis();
        List<MessageIdTimestamp> hits = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            hits.add(new MessageIdTimestamp().setTimestamp(to - i)
                    .setMsgContent(new LogMessage().setTimestamp(to - i).setOriginalText("disk /var is full " + i)));
        }
        // One answer serves both the count query (a day group holding 3) and the events query.
        SearchResults answer = new SearchResults()
                .setMessageResults(new MessageSearchResults().setMsgIds(hits).setTotalHits(hits.size()))
                .setGroupResults(new GroupSearchResults().setGroupSelectResults(
                        List.of(List.of(new SelectResult().setIntValue(hits.size())))));
        // The handler returns the same answer for every method called through the proxy, so the
        // count query and the events query get identical results.
        LogSearchMaster.Iface searchMaster = (LogSearchMaster.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LogSearchMaster.Iface.class}, (proxy, method, args) -> answer);
        LogSearchMasterClientPools.getInstance().create("127.0.0.1", serve(new LogSearchMaster.Processor<>(searchMaster)), true);
        // The listener binds to loopback with a backlog of 1, and only one SMTP session is
        // expected on it.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The session is started in the background before the export runs, and its transcript
            // is collected after the scheduler pass.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> ScheduledQueryServiceAlertTest.smtpSession(listener));
            SmtpConfig smtp = new SmtpConfig();
            smtp.setServer("127.0.0.1");
            smtp.setPort(listener.getLocalPort());
            // One standalone daemon, node-1, makes up the whole cluster given to both the
            // dispatcher and the scheduler.
            DistributedConfig cluster = new DistributedConfig();
            cluster.setDaemons(new ArrayList<>(List.of(new DaemonInfo("localhost", 16520, "node-1",
                    new ArrayList<>(List.of(ServiceGroup.STANDALONE))))));
            ConfigurationHolder configs = new ConfigurationHolder();
            configs.configure(List.of(new LogUiConfig(), new LoadBalancerConfig(), cluster, smtp));
            LogExportMaster master = new LogExportMaster(configs);
            // The handler wraps a dispatcher over the same master; it is served over Thrift and is
            // also passed directly to the scheduler below.
            LogExportThriftHandler exportServer = new LogExportThriftHandler(new LogExportDispatcher(cluster, master));
            LogExportServiceClientPools.getInstance().create("127.0.0.1", serve(new LogExport.Processor<>(exportServer)), true);
            var folder = Files.createTempDirectory("export").toFile();
            // The window [to - 1000, to] covers all three hits.
            String taskId = master.orderExportTask(new OrderExportTaskRequest("Disk events", "nfs:/" + folder,
                    ExportFormat.RAW.getValue(), "SELECT item0 FROM timestamp >= " + (to - 1000) + " AND timestamp <= " + to
                    + " as item0 ORDER BY item0.timestamp DESC", owner, "ops@example.com", true)).getId();
            // One scheduling pass runs on this thread, and then the mail session is awaited for up
            // to 60 seconds.
            new LogExportScheduler(exportServer, cluster).run();
            String received = session.get(60, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<ops@example.com>") && received.contains("Completed"));
            // This is checked only after the mail carrying Completed has arrived, so the task is
            // expected to be finished by now.
            assertEquals(ExportTaskStatus.FINISHED, master.getExportTask(new GetExportTaskRequest(taskId)).getTask().getStatus());
            // Only files ending in .txt.tar.gz count, and exactly one must exist.
            var archives = folder.listFiles((dir, name) -> name.endsWith(".txt.tar.gz"));
            assertEquals(1, archives.length);
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archives[0])))) {
                // The first entry is export1.txt, and it holds the three messages one per line,
                // newest first.
                assertEquals("export1.txt", tar.getNextTarEntry().getName());
                assertEquals("disk /var is full 0\ndisk /var is full 1\ndisk /var is full 2\n",
                        new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void rawExportKeepsEventsAtTheTimestampWhereABatchIsCut() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        String owner = new RBACUserDAO().createLocalUser("exporter-" + System.nanoTime(), new TinySet<RBACGroup>(),
                "exporter@localhost", "Secret-123!", UserAuthStatus.ACTIVE).getId().toString();
        long to = System.currentTimeMillis();
        // 19999 events at "to", then two a millisecond older: the first full batch of 20000 ends
        // with "older 0".
        List<MessageIdTimestamp> events = new ArrayList<>();
        // Indexes 0 to 19998 get to and the text new, and indexes 19999 and 20000 get to - 1 as
        // older 0 and older 1. Every event has its own msgId in one bucket, so events that share a
        // timestamp still differ.
        for (int i = 0; i < 20001; i++) {
            long ts = i < 19999 ? to : to - 1;
            events.add(new MessageIdTimestamp().setBucketId(new BucketId("b", 0)).setMsgId(i).setTimestamp(ts)
                    .setMsgContent(new LogMessage().setTimestamp(ts).setOriginalText(i < 19999 ? "new" : "older " + (i - 19999))));
        }
        LogSearchMaster.Iface searchMaster = (LogSearchMaster.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LogSearchMaster.Iface.class}, (proxy, method, args) -> {
                    // Groups 1 and 2 of EventsExporter.PATTERN are read as the query's lower and
                    // upper timestamp bounds. Each query is answered with the events inside that
                    // window, capped at 20000 like one batch.
                    Matcher window = Pattern.compile(EventsExporter.PATTERN).matcher(((MasterSearchRequest) args[0]).getQuery());
                    window.find();
                    List<MessageIdTimestamp> hits = events.stream().filter(e -> e.getTimestamp() >= Long.parseLong(window.group(1))
                            && e.getTimestamp() <= Long.parseLong(window.group(2))).limit(20000).collect(Collectors.toList());
                    // The count part reports all 20001 events whatever the window is.
                    return new SearchResults().setMessageResults(new MessageSearchResults().setMsgIds(hits).setTotalHits(hits.size()))
                            .setGroupResults(new GroupSearchResults().setGroupSelectResults(
                                    List.of(List.of(new SelectResult().setIntValue(events.size())))));
                });
        LogSearchMasterClientPools.getInstance().create("127.0.0.1", serve(new LogSearchMaster.Processor<>(searchMaster)), true);
        DistributedConfig cluster = new DistributedConfig();
        cluster.setDaemons(new ArrayList<>(List.of(new DaemonInfo("localhost", 16520, "node-1",
                new ArrayList<>(List.of(ServiceGroup.STANDALONE))))));
        ConfigurationHolder configs = new ConfigurationHolder();
        configs.configure(List.of(new LogUiConfig(), new LoadBalancerConfig(), cluster, new SmtpConfig()));
        LogExportMaster master = new LogExportMaster(configs);
        LogExportThriftHandler exportServer = new LogExportThriftHandler(new LogExportDispatcher(cluster, master));
        LogExportServiceClientPools.getInstance().create("127.0.0.1", serve(new LogExport.Processor<>(exportServer)), true);
        var folder = Files.createTempDirectory("export").toFile();
        // No mail address is given and no SMTP listener exists here, so completion is detected by
        // polling the in-progress flag instead.
        String taskId = master.orderExportTask(new OrderExportTaskRequest("Cut events", "nfs:/" + folder,
                ExportFormat.RAW.getValue(), "SELECT item0 FROM timestamp >= " + (to - 1000) + " AND timestamp <= " + to
                + " as item0 ORDER BY item0.timestamp DESC", owner, "", false)).getId();
        new LogExportScheduler(exportServer, cluster).run();
        // The export thread clears the in-progress flag as its last step.
        for (int i = 0; i < 600 && ((LogExportService) LogExportService.getServiceInstance()).isExportInProgress(); i++) {
            // The loop allows up to 600 sleeps of 100 ms, about 60 seconds, before the status is
            // checked anyway.
            Thread.sleep(100);
        }
        assertEquals(ExportTaskStatus.FINISHED, master.getExportTask(new GetExportTaskRequest(taskId)).getTask().getStatus());
        var archives = folder.listFiles((dir, name) -> name.endsWith(".txt.tar.gz"));
        assertEquals(1, archives.length);
        // The export may be split over several tar entries, so all of them are joined in order.
        StringBuilder exported = new StringBuilder();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archives[0])))) {
            while (tar.getNextTarEntry() != null) {
                exported.append(new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The first batch of 20000 ends after older 0, inside the to - 1 group, so the following
        // query must still bring older 1. Together with the line count, this ending also shows
        // that older 0 is not repeated.
        assertTrue(exported.toString().endsWith("new\nolder 0\nolder 1\n"));
        // String.split drops the empty string after the final newline, so 20001 lines give a
        // length of 20001.
        assertEquals(20001, exported.toString().split("\n").length);
    }

    @Test
    public void twoNodesThatReadTheSameQueuedTaskClaimItOnce() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        String owner = new RBACUserDAO().createLocalUser("exporter-" + System.nanoTime(), new TinySet<RBACGroup>(),
                "exporter@localhost", "Secret-123!", UserAuthStatus.ACTIVE).getId().toString();
        // The task is only claimed here and never run, so its storage path, query and e-mail are
        // left empty.
        UUID id = new ExportTaskDAO().AddNewTask(new ExportTask().setOwner(owner).setName("Claimed once").setStoragePath("")
                .setExportFormat(ExportFormat.RAW).setQuery("").setEmail(""));
        // Both nodes read the task while it is still queued, then each tries to claim it.
        List<ExportTask> queued = List.of(new ExportTaskDAO().GetTaskById(id));
        // GetAllTasks is pinned to the single earlier snapshot, so both claims see the task as
        // queued even after node-a has claimed it.
        ExportTaskDAO sameRead = new ExportTaskDAO() {
            @Override
            public List<ExportTask> GetAllTasks(GetExportTasksRequest request) {
                return queued;
            }
        };
        assertNotNull(sameRead.GetFirstQueuedTask("node-a"));
        // node-b loses the claim although its read still showed the task queued, so the claim is
        // settled in the store and not by the read.
        assertNull(sameRead.GetFirstQueuedTask("node-b"));
        // A fresh DAO reads the stored task, and its node token is the winner's.
        assertEquals("node-a", new ExportTaskDAO().GetTaskById(id).getNodeToken());
    }
}
