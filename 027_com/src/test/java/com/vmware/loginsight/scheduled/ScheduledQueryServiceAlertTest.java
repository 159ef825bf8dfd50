/*
 * Runs stored alerts once with the search step replaced, so no search master is needed.
 * smtpSession acts as an SMTP server for one accepted loopback connection and records what the
 * client sends; the report mail test calls it too. The first test saves a rate-based alert for a
 * new user through AlertDAO. It configures AlertNotifier and ScheduledQueryService with an SMTP
 * section that points at the listener, then checks that running the alert mails it. The second
 * test calls alertSearch directly. Its search answers both the grouped lookback query and the
 * window query, and it expects no trigger because the window's only event type was already seen.
 */
package com.vmware.loginsight.scheduled;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.InMemoryNotificationQueue;
import com.vmware.loginsight.rbac.RBACGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A rate-based alert stored in Cassandra runs once through ScheduledQueryService: three matching
 * events against a threshold of more than two fire it, and its email reaches an SMTP listener on
 * loopback. The search master's answer is given in place of a running one.
 */
public class ScheduledQueryServiceAlertTest {

    /** Answers one SMTP session and returns what the client sent. */
    public static String smtpSession(ServerSocket listener) {
        // Collects each line the client sends, plus the text of any exception, so a broken session
        // shows up in the assertion message instead of as a bare failure.
        StringBuilder received = new StringBuilder();
        // accept blocks until the mail client connects; the listener's backlog of 1 allows one
        // waiting connection.
        try (Socket s = listener.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // The server sends the 220 greeting first, and the client waits for it before its
            // first command.
            out.print("220 localhost\r\n");
            out.flush();
            // True from the DATA command up to the lone "." that ends the message body; body lines
            // get no reply.
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                received.append(line).append('\n');
                // In body mode, only "." gets "250 queued". Outside it, DATA gets 354, QUIT gets
                // 221 and any other command gets "250 ok". For example, "RCPT TO:<...>" gets "250
                // ok", and "Subject: x" inside the body gets nothing.
                String reply = data ? (line.equals(".") ? "250 queued" : null)
                        : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // Updated after the reply is chosen, so the DATA line itself is answered as a
                // command and only the lines after it count as body.
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null) {
                    out.print(reply + "\r\n");
                    out.flush();
                }
                // Stops at QUIT so the method returns after replying 221 instead of waiting for
                // the client to close.
                if (line.startsWith("QUIT")) {
                    break;
                }
            }
        } catch (Exception e) {
            // The exception text becomes part of the returned transcript, so the caller still gets
            // a string.
            received.append(e);
        }
        return received.toString();
    }

    /**
     * Three hits against "more than two" must send one email that names the recipient, the alert
     * and the event text.
     */
    @Test
    public void alertOverThresholdIsMailed() throws Exception {
        // Called before the first DAO below reads or writes the database.
        RBACUserDAOCassandraTest.migrate();
        // The random suffix gives each run a new user name, so createLocalUser never meets a name
        // from an earlier run.
        String userName = "owner-" + UUID.randomUUID();
        // The DAO returns an RBACUser, and setOwner takes a User, hence the conversion.
        User owner = User.fromRBACUser(new RBACUserDAO().createLocalUser(userName, new TinySet<RBACGroup>(),
                userName + "@localhost", "Secret-123!", UserAuthStatus.ACTIVE));
        Alert alert = new Alert();
        alert.setName("Disk full");
        alert.setEnabled(true);
        alert.setAlertType(AlertType.RATE_BASED);
        // The query is never read, because the overridden doSearch ignores it.
        alert.setChartQuery("{}");
        alert.setHitOperator(HitOperator.GREATER_THAN);
        // With GREATER_THAN and a count of 2, three hits fire the alert (3 > 2); two hits would
        // not.
        alert.setHitCount(2);
        alert.setEmailEnabled(true);
        alert.setEmails("ops@example.com");
        alert.setOwner(owner);
        // The returned id is how the service finds the alert later.
        UUID alertId = new AlertDAO().saveAlert(alert);

        // Port 0 lets the system pick a free port, and binding to loopback keeps the listener
        // local.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The session starts on another thread before anything sends mail, so accept is
            // already waiting when the notifier connects.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> smtpSession(listener));
            SmtpConfig smtp = new SmtpConfig();
            smtp.setServer("127.0.0.1");
            smtp.setPort(listener.getLocalPort());
            // This node alone, so it is the leader and delivers the notification itself.
            DistributedConfig cluster = new DistributedConfig();
            // The list is wrapped in an ArrayList so that setDaemons receives a modifiable list.
            cluster.setDaemons(new ArrayList<>(Arrays.asList(new DaemonInfo("localhost", 16520, "node-1", new ArrayList<>()))));
            // The same sections configure both the notifier and the service, so both see the same
            // SMTP host and port.
            List<IConfigSectionHandler> configs = Arrays.asList(new AlertsConfig(), new VropsConfig(), new LogUiConfig(),
                    new LoadBalancerConfig(), new AuthenticationConfig(), new ApiServerConfig(), cluster, smtp);
            AlertNotifier notifier = new AlertNotifier(new InMemoryNotificationQueue(), null);
            notifier.configure(configs);
            // Code that reaches AlertNotifier through its shared instance gets this configured
            // notifier, not another one.
            AlertNotifier.setSharedInstance(notifier);
            // The override replaces only how the search object is made; the rest of the service
            // runs as written.
            ScheduledQueryService service = new ScheduledQueryService() {
                @Override
                protected ScheduledQuerySearch getScheduledQuerySearch() {
                    // The overridden doSearch never touches the two null constructor arguments.
                    return new ScheduledQuerySearch(null, null, new AlertsConfig()) {
                        @Override
                        protected ProcessResult doSearch(Alert alert, MasterSearchRequest req) {
                            List<MessageIdTimestamp> hits = new ArrayList<>();
                            // Three events with timestamps now, now-1 and now-2 ms, and texts
                            // ending in 0, 1 and 2.
                            for (int i = 0; i < 3; i++) {
                                LogMessage event = new LogMessage().setTimestamp(System.currentTimeMillis() - i)
                                        .setOriginalText("disk /var is full " + i);
                                hits.add(new MessageIdTimestamp().setTimestamp(event.getTimestamp()).setMsgContent(event));
                            }
                            ProcessResult result = new ProcessResult();
                            // Both the hit list and the total are 3, so either count exceeds the
                            // threshold of 2.
                            result.searchResults = new SearchResults().setMessageResults(
                                    new MessageSearchResults().setMsgIds(hits).setTotalHits(hits.size()));
                            return result;
                        }
                    };
                }
            };
            // Configured with the same sections as the notifier before the alert is run.
            service.configure(configs);

            // The alert is looked up by the id the DAO returned.
            service.runAlertByUuid(alertId.toString());

            // Waits at most 30 seconds for the SMTP session to end. If no mail arrives, get throws
            // a TimeoutException and the test fails.
            String received = session.get(30, TimeUnit.SECONDS);
            // The transcript is the assertion message, so a failure shows the whole session.
            assertTrue(received, received.contains("RCPT TO:<ops@example.com>"));
            assertTrue(received, received.contains("Disk full"));
            assertTrue(received, received.contains("disk /var is full"));
        }
    }

    /**
     * A type seen in the lookback before the window must not count as new in the window.
     */
    @Test
    public void newEventTypeAlertIsSeededWithEveryEarlierEventType() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        Alert alert = new Alert();
        alert.setName("New event types");
        // A new-event-type alert with a 5-minute search period, matching the window passed to
        // alertSearch below.
        alert.setAlertType(AlertType.NEW_EVENT_TYPE);
        alert.setChartQuery("{}");
        alert.setSearchPeriod(TimeUnit.MINUTES.toMillis(5));
        long now = System.currentTimeMillis();
        // One override answers both queries alertSearch issues and tells them apart by their text.
        ScheduledQuerySearch search = new ScheduledQuerySearch(null, null, new AlertsConfig()) {
            @Override
            protected ProcessResult doSearch(Alert alert, MasterSearchRequest req) {
                ProcessResult result = new ProcessResult();
                String query = req.getQuery();
                // Only the grouped lookback query contains GROUP BY; any other query is treated as
                // the window search.
                if (query.contains("GROUP BY")) {
                    // The lookback saw 20 event types; as many groups are answered as the LIMIT asks.
                    int limit = Integer.parseInt(query.substring(query.lastIndexOf(',') + 1).trim());
                    List<List<String>> groups = new ArrayList<>();
                    for (int i = 0; i < Math.min(limit, 20); i++) {
                        // Each group holds a type name and a timestamp 6 minutes ago, which falls
                        // before the 5-minute window.
                        groups.add(Arrays.asList("type-" + i, String.valueOf(now - TimeUnit.MINUTES.toMillis(6))));
                    }
                    result.searchResults = new SearchResults().setGroupResults(new GroupSearchResults().setGroupByValues(groups));
                } else {
                    // The window's single event is 2 minutes old, so it falls inside the window.
                    LogMessage event = new LogMessage().setTimestamp(now - TimeUnit.MINUTES.toMillis(2))
                            .setOriginalText("seen before");
                    // type-19 is the last of the 20 types in the lookback, so it counts as seen
                    // only if all 20 groups are asked for.
                    event.putToFields("event_type", new LogField().setValue("type-19"));
                    List<MessageIdTimestamp> hits = Arrays.asList(
                            new MessageIdTimestamp().setTimestamp(event.getTimestamp()).setMsgContent(event));
                    result.searchResults = new SearchResults().setMessageResults(
                            new MessageSearchResults().setMsgIds(hits).setTotalHits(hits.size()));
                }
                return result;
            }
        };

        // The window runs from five minutes ago to now.
        ScheduledQuerySearch.ProcessResult result = search.alertSearch(alert, now - TimeUnit.MINUTES.toMillis(5), now, false);

        // No trigger, because type-19 was among the lookback groups.
        assertFalse(result.triggerAlert);
    }
}
