/*
 * Runs the session service end to end inside one JVM. The first test writes CLI metadata and a
 * user file to a temporary directory and points JVM-wide system properties at them. It starts the
 * server on its own thread and polls its port until it accepts. It redirects the standard streams
 * around each Main.invoke call, restores them in finally and only then asserts on the captured
 * text. The second test sends the CLI to a port nothing listens on. The third skips the network
 * and invokes the session interface directly.
 */
package com.vmware.vapi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.admin.SessionApiInterface;
import com.vmware.vapi.clients.cli.Main;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.StructValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

/**
 * The vAPI server with the session service over the vmware protocol on loopback; the CLI signs in
 * and lists the sessions, following the CLI metadata the server reads, and a wrong password is
 * refused with a readable message. Over HTTP, a server that does not answer is reported rather than
 * waited for. A session whose token has expired fails validation.
 */
public class ServerTest {

    @Test
    public void cliLogsInAndListsSessions() throws Exception {
        Path dir = Files.createTempDirectory("vapi");
        // There are two commands under admin.session. Login maps the CLI options user, type and
        // password onto the method fields user_name, type and password. List takes no inputs. Both
        // print through SimpleFormatter.
        Files.write(dir.resolve("session.json"), ("{\"commands\": ["
                + "{\"path\": \"admin.session\", \"name\": \"login\", \"description\": \"Log in\", \"interface\": \"admin.session\", \"method\": \"login\","
                + " \"formatter\": \"com.vmware.vapi.clients.cli.SimpleFormatter\", \"inputs\": ["
                + "{\"name\": \"user\", \"field\": \"user_name\", \"description\": \"user\"}, {\"name\": \"type\", \"field\": \"type\", \"description\": \"password\"},"
                + " {\"name\": \"password\", \"field\": \"password\", \"description\": \"secret\"}]},"
                + "{\"path\": \"admin.session\", \"name\": \"list\", \"description\": \"List sessions\", \"interface\": \"admin.session\", \"method\": \"list\","
                + " \"formatter\": \"com.vmware.vapi.clients.cli.SimpleFormatter\", \"inputs\": []}]}")
                .getBytes(StandardCharsets.UTF_8));
        // This is the only account, and its password matches the one the successful login below
        // passes.
        Files.write(dir.resolve("users.properties"), "operator=secret\n".getBytes(StandardCharsets.UTF_8));
        // Nothing clears these system properties, so they stay set for the rest of the JVM and
        // reach both the server and the CLI running in it.
        System.setProperty("VCLI_METADATA_DIR", dir.toString());
        System.setProperty("sso.users", dir.resolve("users.properties").toString());

        Properties props = new Properties();
        props.setProperty("provider.type", "com.vmware.vapi.provider.local.LocalProvider");
        // Besides the session service, the CLI metadata interface is registered so the CLI can
        // look up the commands written above.
        props.setProperty("local.interfaces", "com.vmware.admin.SessionApiInterface,com.vmware.vapi.services.cli.CliInterface");
        // The protocol named pb uses the vmware RPC on port 18913, the same port every --endpoint
        // below targets.
        props.setProperty("protocols", "pb");
        props.setProperty("protocol.pb.rpc", "vmware");
        props.setProperty("protocol.pb.rpc.vmware.args", "18913");
        Server server = new Server(props);
        Thread loop = new Thread(server);
        loop.start();
        // The loop tries up to 50 connects 200 ms apart, about 10 seconds in all. If none succeeds
        // the loop simply ends, and the CLI calls then fail instead.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 18913)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        // The original streams are kept so finally can put them back even when an invoke throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        ByteArrayOutputStream refused = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true, "UTF-8"));
            Main.invoke(new String[] {"--endpoint", "127.0.0.1:18913", "admin", "session", "login",
                    "--user", "operator", "--type", "password", "--password", "secret"});
            Main.invoke(new String[] {"--endpoint", "127.0.0.1:18913", "admin", "session", "list"});
            // Stderr is captured only from here on, so only the wrong-password login's refusal
            // lands in its own buffer, apart from the earlier output.
            System.setErr(new PrintStream(refused, true, "UTF-8"));
            Main.invoke(new String[] {"--endpoint", "127.0.0.1:18913", "admin", "session", "login",
                    "--user", "operator", "--type", "password", "--password", "wrong"});
        } finally {
            System.setOut(out);
            System.setErr(err);
            server.stop();
            // The wait is bounded, so a shutdown that never finishes cannot hold the test forever.
            server.waitForShutdown(10000);
        }
        String printed = captured.toString("UTF-8");
        assertTrue(printed, printed.contains("<Subject>operator</Subject>"));
        // Splitting into three pieces means the type name occurs exactly twice in the captured
        // stdout, and not at its very end.
        assertTrue(printed, printed.split("admin.session.user_session").length == 3);
        String refusal = refused.toString("UTF-8");
        assertTrue(refusal, refusal.contains("[Invalid user name, password or token]"));
    }

    /**
     * The 60000 ms timeout fails the test rather than letting it hang if the client keeps waiting.
     */
    @Test(timeout = 60000)
    public void cliOverHttpReportsServerThatDoesNotAnswer() throws Exception {
        int port;
        // Binding port 0 yields a free port, and closing it straight away leaves nothing listening
        // there.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PrintStream err = System.err;
        ByteArrayOutputStream refused = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(refused, true, "UTF-8"));
            // This call selects HTTP with --rpcProtocol and gives the endpoint as a full URL,
            // where the vmware call above used host:port.
            Main.invoke(new String[] {"--rpcProtocol", "http", "--endpoint", "http://127.0.0.1:" + port + "/api",
                    "admin", "session", "list"});
        } finally {
            System.setErr(err);
        }
        // Only checks that something non-blank reached stderr; the wording is not checked.
        assertTrue(refused.toString("UTF-8").trim().length() > 0);
    }

    @Test
    public void validateRefusesExpiredSessionToken() {
        // The validate input names the interface and method to check and carries an empty list
        // input.
        StructValue input = new StructValue("admin.session.validate_input");
        input.setField("interface_name", "admin.session");
        input.setField("method_name", "list");
        input.setField("method_input", new StructValue("admin.session.list_input"));
        // The assertion's NotOnOrAfter of 0 lies in the past, so the token counts as expired.
        ExecutionContext ctx = new ExecutionContext("op", new UserSession(
                "<Assertion ID=\"old\"><Subject>operator</Subject><NotOnOrAfter>0</NotOnOrAfter></Assertion>", "operator", ""));
        // The interface is invoked directly with the expired-token context, and its output must be
        // FALSE.
        assertEquals(BooleanValue.FALSE, new SessionApiInterface()
                .invoke(ctx, new MethodIdentifier("admin.session.validate"), input).getOutput());
    }
}
