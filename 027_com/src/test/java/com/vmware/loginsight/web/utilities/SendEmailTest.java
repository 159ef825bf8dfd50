/*
 * Runs SendEmail.main against a temporary install tree and checks what it sends to a loopback SMTP
 * listener. smtpSession answers one connection and records the client's lines. The test opens the
 * listener first, because its port goes into the configuration file. It copies the base
 * configuration into the tree and writes a project configuration that holds only the SMTP server
 * and port. It then repoints both FileManager roots before calling main, which is where the
 * command reads its settings.
 */
package com.vmware.loginsight.web.utilities;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.environment.FileManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The send-email command reads the SMTP settings from the install's configuration and delivers the
 * mail to that server, here a listener on loopback.
 */
public class SendEmailTest {

    /** Answers one SMTP session and returns what the client sent. */
    private static String smtpSession(ServerSocket listener) {
        // Gathers every client line and the text of any exception, so the assertion message shows
        // what happened.
        StringBuilder received = new StringBuilder();
        try (Socket s = listener.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // The client waits for this 220 greeting before sending its first command.
            out.print("220 localhost\r\n");
            out.flush();
            // Set from DATA until the "." line; lines in between are message text and get no
            // reply.
            boolean data = false;
            for (String line; (line = in.readLine()) != null; ) {
                received.append(line).append('\n');
                // Inside the body, only "." is answered, with 250. Otherwise DATA gets 354, QUIT
                // gets 221 and all else gets 250. For example, "MAIL FROM:<x>" gets "250 ok".
                String reply = data ? (line.equals(".") ? "250 queued" : null)
                        : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                // Changed only after the reply is chosen, so DATA itself gets 354 and the body
                // starts on the following line.
                data = data ? !line.equals(".") : line.startsWith("DATA");
                if (reply != null) {
                    out.print(reply + "\r\n");
                    out.flush();
                }
                // Returns right after answering QUIT instead of waiting for the client to close
                // the socket.
                if (line.startsWith("QUIT")) {
                    break;
                }
            }
        } catch (Exception e) {
            received.append(e);
        }
        return received.toString();
    }

    @Test
    public void mailGoesToConfiguredServer() throws Exception {
        // Binds a free loopback port with a backlog of 1.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Started before SendEmail runs, so the listener is accepting when the command
            // connects.
            CompletableFuture<String> session = CompletableFuture.supplyAsync(() -> smtpSession(listener));
            Path root = Files.createTempDirectory("install");
            Files.createDirectories(root.resolve("application/etc"));
            // The path is relative to the working directory, so the test expects to run from the
            // directory that holds 027_com.
            Files.copy(Paths.get("027_com/application/etc/loginsight-config-base.xml"),
                    root.resolve("application/etc/loginsight-config-base.xml"));
            Files.createDirectories(root.resolve("projects/config"));
            // The project configuration file carries only the SMTP server and the listener's port.
            Files.write(root.resolve("projects/config/loginsight-config.xml#1"), ("<config><smtp><server value=\"127.0.0.1\"/>"
                    + "<port value=\"" + listener.getLocalPort() + "\"/></smtp></config>").getBytes(StandardCharsets.UTF_8));
            // Both roots are reset before main so that it reads this tree's configuration files.
            FileManager.resetInstallationRootDirLocation(root.toString());
            FileManager.resetProjectsRootDirLocation(root.resolve("projects").toString());

            // Arguments: the recipient, the subject, then the -s and -m options with the message
            // text.
            SendEmail.main(new String[] {"ops@example.com", "Nightly check", "-s", "-m", "all services up"});

            // Waits at most 30 seconds for the session to end.
            String received = session.get(30, TimeUnit.SECONDS);
            assertTrue(received, received.contains("RCPT TO:<ops@example.com>"));
            // The subject line comes from the second argument.
            assertTrue(received, received.contains("Subject: Nightly check"));
            assertTrue(received, received.contains("all services up"));
        }
    }
}
