// Stand-in for com.vmware.vapi.clients.cli.Cli, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.clients.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.bindings.exception.MethodException;
import com.vmware.vapi.protocol.ProtocolConnection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Runs one CLI invocation over a connection: reuses the session saved for the endpoint in the
 * properties file, signs in first when the dispatcher option "login" is given (and saves the
 * session), then hands the command to {@link CliHandler}.
 */
public class Cli {
    private final OptionParser parser;
    private final String propFilePath;
    private final ProtocolConnection conn;
    private final String endpoint;

    public Cli(OptionParser parser, String propFilePath, ProtocolConnection conn, String endpoint) {
        this.parser = parser;
        this.propFilePath = propFilePath;
        this.conn = conn;
        this.endpoint = endpoint;
    }

    public void invoke() {
        if (!parser.isParsed()) {
            for (String error : parser.getParseErrors()) {
                System.err.println(error);
            }
            return;
        }
        Properties props = load();
        SessionValidator sessions = new SessionValidator(conn, System.out, props);
        try {
            if (endpoint != null) {
                if (parser.hasDispatcherOption("login")) {
                    if (sessions.login(endpoint) != null) {
                        save(props);
                    }
                } else {
                    sessions.validateSession(endpoint, props);
                }
            }
            new CliHandler(conn, System.out).handleRequest(parser);
        } catch (CoreException e) {
            System.err.println(e.getExceptionMessages());
        } catch (MethodException e) {
            System.err.println(e.getName() + ": " + e.getMessages());
        }
    }

    private Properties load() {
        Properties props = new Properties();
        File file = new File(propFilePath);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                System.err.println("Error reading " + propFilePath + ": " + e.getMessage());
            }
        }
        return props;
    }

    private void save(Properties props) {
        try (OutputStream out = new FileOutputStream(propFilePath)) {
            props.store(out, null);
        } catch (IOException e) {
            System.err.println("Error writing " + propFilePath + ": " + e.getMessage());
        }
    }
}
