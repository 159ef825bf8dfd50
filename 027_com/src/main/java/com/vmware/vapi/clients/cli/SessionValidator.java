package com.vmware.vapi.clients.cli;

import com.vmware.admin.SessionService;
import com.vmware.admin.SessionStub;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.io.Console;
import java.io.PrintStream;
import java.util.Properties;

/**
 * This class validates the Session information. It also provides a way
 * to launch a Console to get the session information from the User via
 * a prompt.
 */
public class SessionValidator {
    /**
     * Environment variable names read by login() before falling back to an interactive prompt.
     */
    public static final String VAPI_USERNAME = "VAPI_USERNAME";
    public static final String VAPI_PASSWORD = "VAPI_PASSWORD";
    private final ProtocolConnection connector;
    private String username;
    private String password;
    private final PrintStream out;
    private final Properties properties;
    private final SessionService sessionService;

    /**
     * Create a new SessionValidator.
     *
     * @param connector use to make requests to the server
     * @param out       stream used to prompt the user
     * @param prop      properties in which the session data is cached
     */
    public SessionValidator(
            final ProtocolConnection connector,
            final PrintStream out,
            final Properties prop) {
        this.connector = connector;
        this.out = out;
        this.properties = prop;
        // The SessionStub is only used for login()
        this.sessionService = new SessionStub(connector);
    }

    /**
     * Login to the service by getting the UserName and Password from the
     * environment or, failing that, from the console.
     *
     * @param endpoint URI
     */
    public UserSession login(final String endpoint) {
        // get it from env..try to get from console if fail
        username = System.getenv(VAPI_USERNAME);
        // Both values are read on every login call; any value left in the fields by an earlier
        // call is overwritten.
        password = System.getenv(VAPI_PASSWORD);

        // Reset if found in env, but was empty
        if (username != null && username.equals("")) {
            // An empty variable counts as unset, so it cannot supply a blank credential.
            username = null;
        }
        if (password != null && password.equals("")) {
            password = null;
        }

        // If either value is missing, both are prompted for, so a username taken from the
        // environment is discarded when only the password is absent.
        if (username == null || password == null) {
            Console console = System.console();
            if (console == null) {
                out.println("No console available to prompt for username and password");
                return null;
            }
            out.println("Please enter your username and password");
            username = console.readLine("Username: ");
            // readPassword keeps the typed password from being echoed.
            char[] pw = console.readPassword("Password: ");
            password = new String(pw);
        }
        UserSession session = null;
        SessionService.UserSession usrSession =
                sessionService.login(username, "password", password, null);
        if (usrSession != null) {
            session =
                    new UserSession(usrSession.getToken(), usrSession
                            .getUserName(),
                            usrSession.getLoginTime());
            // Sessions are attached to the shared connector, so later requests on it carry this
            // token.
            connector.setSession(session);
        }
        if (session != null) {
            // The token is keyed by endpoint, the same key validateSession reads. The user name
            // uses one shared key, so the last login to any endpoint wins.
            properties.setProperty(endpoint, session.getId());
            properties.setProperty("userName", session.getUserName());
        }
        return session;
    }

    /**
     * Validate the session information by reading the cached session token
     * for the endpoint from the given properties. If session is cached, then
     * just return true
     *
     * @return true when session is valid.
     */
    public boolean validateSession(final String endpoint, final Properties properties) {
        try {
            // get the session id from cache
            String token = properties.getProperty(endpoint);
            username = properties.getProperty("userName");
            if (token == null) {
                return false;
            }

            // Login time is not cached, so a restored session always has an empty login time.
            UserSession usrSession = new UserSession(token, username, "");
            connector.setSession(usrSession);
            // A cached token is accepted without asking the server whether it is still valid.
            return true;
        }
        catch (Exception ex) {
            // Any failure while reading the cache is reported as no valid session.
            return false;
        }
    }
}
