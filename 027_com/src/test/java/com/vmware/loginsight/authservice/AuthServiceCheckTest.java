/*
 * A background future runs smtpSession on a loopback socket while the service starts, so the mail
 * sent during onStart has somewhere to go. The listener's port is the state both sides share: it
 * is read into SmtpConfig before configure and onStart. The order matters: the schema is migrated
 * before the DAO is used, and the listener is bound and the future started before onStart. Once
 * the transcript arrives, the test checks the recipient and reads the user's status back from the
 * database.
 */
package com.vmware.loginsight.authservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The authentication service's password-policy check, started as on the leader, locks a local user
 * who has not logged in for 40 days and mails the lock notice to an SMTP listener on loopback.
 */
public class AuthServiceCheckTest {

    /** Answers one SMTP session and returns what the client sent. */
    private static String smtpSession(ServerSocket listener) {
        // Collects every line the client sent, plus any exception text, so that the assertion
        // message can show the whole conversation.
        StringBuilder received = new StringBuilder();
        try (Socket s = listener.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // An SMTP server speaks first with a 220 greeting, and the client waits for it before
            // sending its own commands.
            out.print("220 localhost\r\n");
            out.flush();
            boolean data = false;
            // readLine strips the CRLF. The loop ends on QUIT or when the client closes the
            // connection and readLine returns null.
            for (String line; (line = in.readLine()) != null; ) {
                received.append(line).append('\n');
                // Outside message data, a DATA line gets 354, QUIT gets 221 and any other line
                // (HELO, MAIL FROM, RCPT TO) gets 250. Inside data, only the lone "." gets "250
                // queued", and body lines get no reply (null).
                String reply = data ? (line.equals(".") ? "250 queued" : null)
                        : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // Updated after the reply is chosen, so the DATA line itself gets 354 and is not
                // treated as body. Data mode then lasts until the "." line.
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null) {
                    out.print(reply + "\r\n");
                    out.flush();
                }
                // The 221 has already been sent when the loop stops here.
                if (line.startsWith("QUIT")) {
                    break;
                }
            }
        } catch (Exception e) {
            // A socket error is written into the transcript instead of being thrown. The future
            // still completes, and the assertion then prints the error.
            received.append(e);
        }
        return received.toString();
    }

    @Test
    public void idleUserIsLockedAndMailed() throws Exception {
        // Creates the schema before the DAO reads or writes users.
        RBACUserDAOCassandraTest.migrate();
        // The random suffix keeps repeated runs against the same database from colliding on the
        // user name.
        String userName = "idle-" + UUID.randomUUID();
        RBACUserDAO dao = new RBACUserDAO();
        RBACUser user = dao.createLocalUser(userName, new TinySet<RBACGroup>(), userName + "@example.com",
                "Secret-123!", UserAuthStatus.ACTIVE);
        long now = System.currentTimeMillis();
        // The history's last timestamp lies 40 days before now; it stands for the user's long idle
        // time.
        user.setAuthHistory(new UserAuthHistory(user.getId(), 0, 0, now, now - TimeUnit.DAYS.toMillis(40)));

        // Port 0 picks a free port, with a backlog of 1 and bound only to loopback. A connection
        // made before accept runs still waits in the queue.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> smtpSession(listener));
            SmtpConfig smtp = new SmtpConfig();
            smtp.setServer("127.0.0.1");
            // Points the service's mail at the listener's actual port.
            smtp.setPort(listener.getLocalPort());
            AuthenticationConfig auth = new AuthenticationConfig();
            auth.setDodPasswordPolicyEnabled(true);
            AuthService service = AuthService.getServiceInstance();
            // The service must be configured before onStart.
            service.configure(Arrays.<IConfigSectionHandler>asList(auth, smtp, new LogUiConfig(), new LoadBalancerConfig()));

            service.onStart();

            // Waits at most 30 seconds for the client to quit; a timeout throws and fails the
            // test.
            String received = session.get(30, TimeUnit.SECONDS);
            service.onStop();
            // The whole transcript is the failure message.
            assertTrue(received, received.contains("RCPT TO:<" + userName + "@example.com>"));
            // Reads the user back through the DAO, not the in-memory object, so the lock must have
            // been stored.
            assertEquals(UserAuthStatus.LOCKED_NO_LOGIN, dao.getUser(user.getId()).getAuthStatus());
        }
    }
}
