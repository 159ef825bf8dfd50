/*
 * Checks mail delivery against a minimal SMTP responder on a loopback socket. One test sends an
 * alert directly through EmailNotificationProvider. The other raises the new-user alert inside
 * RBACUserDAO through the shared AlertNotifier, first with its system alert disabled and then
 * enabled. Each test runs the responder on a background future and searches its transcript
 * afterwards.
 */
package com.vmware.loginsight.notifications;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.database.dao.RBACUserDAO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EmailNotificationProviderTest {

    /** Answers one SMTP session on the socket and returns the commands and message it received. */
    private static String smtpSession(ServerSocket listener) {
        // Every line read is appended with a newline, commands and message body alike, and any
        // exception is appended too, so it shows in the assertion message.
        StringBuilder received = new StringBuilder();
        // Only one connection is accepted, so each listener serves a single SMTP session.
        try (Socket s = listener.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // SMTP lines end in CRLF, so print is used with an explicit \r\n rather than println.
            // Each print is flushed by hand, because PrintWriter's autoflush acts only on println,
            // printf and format.
            out.print("220 localhost\r\n");
            out.flush();
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                received.append(line).append('\n');
                String reply = null;
                // Inside DATA, message lines get no reply until a lone dot ends the message, which
                // is answered with 250 queued.
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        reply = "250 queued";
                    }
                } else if (line.startsWith("DATA")) {
                    data = true;
                    reply = "354 go on";
                } else if (line.startsWith("QUIT")) {
                    // QUIT is answered with 221 and ends the session, so the transcript holds
                    // everything up to and including QUIT.
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else {
                    // Any other command, such as EHLO, MAIL FROM or RCPT TO, is simply accepted.
                    reply = "250 ok";
                }
                if (reply != null) {
                    out.print(reply + "\r\n");
                    out.flush();
                }
            }
        } catch (Exception e) {
            received.append(e);
        }
        return received.toString();
    }

    @Test
    public void alertIsMailedThroughSmtpServer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The responder waits for the connection in the background while the provider connects
            // from this thread.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> smtpSession(listener));
            SmtpConfig smtp = new SmtpConfig();
            smtp.setServer("127.0.0.1");
            smtp.setPort(listener.getLocalPort());
            EmailNotificationProvider provider = new EmailNotificationProvider("Disk full", "ops@example.com");
            // Only the SMTP section is configured, and it points the provider at the loopback
            // responder.
            provider.setConfiguration(Collections.<IConfigSectionHandler>singletonList(smtp));

            NotificationResponse response = new SimpleNotification("disk /var is full", provider).sendNotification();

            assertTrue(response.getErrorMessage(), response.isSuccess());
            // The transcript is read after the send, and the wait is bounded at 10 seconds.
            String received = session.get(10, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<ops@example.com>"));
            assertTrue(received, received.contains("Subject: Disk full"));
            assertTrue(received, received.contains("disk /var is full"));
        }
    }

    /**
     * The new-user alert RBACUserDAO raises is not mailed while its system alert is disabled (the
     * stored pattern of SystemAlertsEnum.NEW_USER_CREATED) and is mailed once enabled again; the
     * sender tells the two sends apart.
     */
    @Test
    public void newUserAlertFollowsItsSystemAlert() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> smtpSession(listener));
            // The notifier is made the shared instance, so the alert raised inside RBACUserDAO
            // goes through it.
            AlertNotifier notifier = new AlertNotifier(new InMemoryNotificationQueue(), null);
            AlertNotifier.setSharedInstance(notifier);
            // The raising method is not public, so it is reached by reflection and invoked with no
            // arguments.
            Method raise = RBACUserDAO.class.getDeclaredMethod("sendUserCreationNotification");
            raise.setAccessible(true);
            // Both rounds use the same listener: the first disables NEW_USER_CREATED by its system
            // alert name, the second disables nothing, and the sender address marks each round.
            for (String sender : new String[] {"disabled@example.com", "enabled@example.com"}) {
                AlertsConfig alerts = new AlertsConfig();
                alerts.setAdminAlertReceivers("ops@example.com");
                alerts.setDisabledNotifications(sender.startsWith("disabled")
                        ? Collections.singleton(SystemAlertsEnum.NEW_USER_CREATED.getSystemAlertName()) : Collections.emptySet());
                SmtpConfig smtp = new SmtpConfig();
                smtp.setServer("127.0.0.1");
                smtp.setPort(listener.getLocalPort());
                smtp.setDefaultSender(sender);
                DistributedConfig cluster = new DistributedConfig();
                cluster.setDaemons(new ArrayList<>(Arrays.asList(new DaemonInfo("localhost", 16520, "node-1", new ArrayList<>()))));
                // The notifier is configured anew each round, so the second round's sections
                // replace the first round's.
                notifier.configure(Arrays.asList(alerts, smtp, cluster, new LogUiConfig(), new LoadBalancerConfig()));
                raise.invoke(new RBACUserDAO());
            }

            // The responder answers only one session, so if the disabled round had mailed, the
            // transcript would hold the disabled sender and the MAIL FROM check would fail.
            String received = session.get(30, TimeUnit.SECONDS);
            assertTrue(received, received.contains("MAIL FROM:<enabled@example.com>"));
            assertTrue(received, received.contains("New user(s) were created"));
        }
    }
}
