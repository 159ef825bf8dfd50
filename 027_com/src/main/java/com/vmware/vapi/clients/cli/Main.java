/*
 * Entry point for the vcli client. It parses the command line, opens a connection to an API
 * provider, runs the CLI over it and disconnects afterwards, even if the run throws. A
 * --properties dispatcher option selects an in-process provider created by reflection from that
 * file; otherwise --rpcProtocol, --endpoint, --ssl and the keystore options configure a remote
 * connection from ProtocolFactory. Bad or missing arguments exit with status 2, while keystore
 * loading failures and a missing provider after connecting exit with status 1.
 */
package com.vmware.vapi.clients.cli;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.ProtocolFactory;
import com.vmware.vapi.protocol.local.LocalConnection;
import com.vmware.vapi.protocol.local.LocalProtocol;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Main {
    static private String PROPERTIES_FILE = "vcli.properties";
    static private String HOME_PATH = System.getProperty("user.home");
    /**
     * Per-user properties path under the home directory, passed to Cli. It is separate from the
     * --properties file read in invoke.
     */
    static private String PROP_FILE_PATH = HOME_PATH + "/" + PROPERTIES_FILE;
    static private String KEYSTOREPATH = "keystorepath";
    static private String KEYSTOREPASSWORD = "keystorepassword";
    private static final int INTERNAL_ERROR_STATUS = 1;
    private static final int INVALID_ARGUMENTS_STATUS = 2;


    public static void invoke(String[] args) {
        // log4j logs to the console at WARN level and above, and this is set up before anything
        // else runs.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        OptionParser parser = new OptionParser();

        parser.parse(args);
        String propertiesFile = null;

        // When a dispatcher option is given more than once, only its first value is used; the same
        // holds for every option read below.
        if (parser.hasDispatcherOption("properties")) {
            propertiesFile = parser.getDispatcherOption("properties").get(0).getValue();
        }
        if (parser.hasDispatcherOption("target")) {
            System.err.println("'target' option not supported");
            System.exit(INVALID_ARGUMENTS_STATUS);
        }

        String endpoint = null;

        ProtocolConnection conn = null;
        if (propertiesFile != null) {
            Properties props = new Properties();
            // try-with-resources closes the file whether or not loading succeeds.
            try (InputStream propsStream = new FileInputStream(propertiesFile)) {
                props.load(propsStream);
            } catch (IOException e) {
                System.err.println("Error reading properties file '" + propertiesFile + "':" + e);
                System.exit(INVALID_ARGUMENTS_STATUS);
            }
            ApiProvider prov = null;
            try {
                // provider.type must name an ApiProvider class with a public constructor taking
                // Properties. A missing key, a wrong type or a constructor failure all end in exit
                // status 2.
                Class<?> clazz = Class.forName(props.getProperty("provider.type"));
                Class<? extends ApiProvider> providerClass = clazz.asSubclass(ApiProvider.class);
                Constructor<? extends ApiProvider> con = providerClass.getConstructor(
                        Properties.class);
                prov = con.newInstance(props);
            } catch (Exception e) {
                System.err.println("Error creating ApiProvider: " + e);
                System.exit(INVALID_ARGUMENTS_STATUS);
            }
            // The local provider is wrapped in a local protocol, so the rest of invoke treats it
            // like any other connection.
            LocalProtocol protocol = new LocalProtocol(prov);
            conn = new LocalConnection(protocol);
        } else {
            ProtocolFactory pFac = new ProtocolFactory();
            // Without options, the protocol defaults to vmware and SSL to off.
            String rpcProtocol = "vmware";

            if (parser.hasDispatcherOption("rpcProtocol")) {
                rpcProtocol = parser.getDispatcherOption("rpcProtocol").get(0).getValue();
            }
            String ssl = "false";
            if (parser.hasDispatcherOption("ssl")) {
                ssl = parser.getDispatcherOption("ssl").get(0).getValue();
            }

            String keyStorePath = null;
            if (parser.hasDispatcherOption(KEYSTOREPATH)) {
                keyStorePath = parser.getDispatcherOption(KEYSTOREPATH).get(0).getValue();
            }

            String keyStorePwd = null;
            if (parser.hasDispatcherOption(KEYSTOREPASSWORD)) {
                keyStorePwd = parser.getDispatcherOption(KEYSTOREPASSWORD).get(0).getValue();
            }

            if (parser.hasDispatcherOption("endpoint")) {
                endpoint = parser.getDispatcherOption("endpoint").get(0).getValue();
            }

            // An endpoint is required for every protocol, and only the message differs by
            // protocol. An unrecognised protocol name is reported as invalid here only when no
            // endpoint was given.
            if (endpoint == null) {
                if (rpcProtocol.equals("vmware")) {
                    System.err.println("Missing dispatcher option --endpoint <host>:<port> --ssl <true/false>");
                    System.exit(INVALID_ARGUMENTS_STATUS );
                } else if (rpcProtocol.equals("amqp")) {
                    System.err.println("Missing dispatcher option --endpoint amqp://<userName>:<password>@<host>:<port>/<virtualHost>?queueName=<queueName> --ssl <true/false>");
                    System.exit(INVALID_ARGUMENTS_STATUS );
                } else if (rpcProtocol.equals("stdio")) {
                    System.err.println("Missing dispatcher option --endpoint <ProcessName>");
                    System.exit(INVALID_ARGUMENTS_STATUS );
                } else {
                    System.err.println("Invalid rpcProtocol option '"
                            + rpcProtocol + "' -- " + "must be one of [vmware, amqp]");
                    System.exit(INVALID_ARGUMENTS_STATUS );
                }
            }

            // ssl is compared case-insensitively, and 'true' needs a loaded keystore. 'false', or
            // the stdio protocol with any ssl value other than true, gives an insecure connection;
            // for example, '--rpcProtocol stdio --ssl maybe' connects insecurely.
            if (ssl.equalsIgnoreCase("true")) {
                KeyStore keystore = loadSSLKeystore(keyStorePath, keyStorePwd);
                if (null != keystore) {
                    conn = pFac.getConnection(rpcProtocol, endpoint, keystore);
                } else {
                    System.err.println("Unable to load SSL keystore");
                    System.exit(INTERNAL_ERROR_STATUS);
                }
            } else if (ssl.equalsIgnoreCase("false")
                    || rpcProtocol.equals("stdio")) {
                conn = pFac.getInsecureConnection(rpcProtocol, endpoint);
            } else {
                System.err.println("Invalid ssl option '" + ssl + "' -- " + "must be one of [true, false]");
                System.exit(INVALID_ARGUMENTS_STATUS );
            }
        }

        // Every branch that fails to set conn exits the process first, so conn is assigned when
        // this line runs.
        conn.connect();
        ApiProvider prov = conn.getApiProvider();

        // A null provider after connect is treated as a failed connection.
        if (null == prov) {
            System.err.println("Unable to connect to server");
            System.exit(INTERNAL_ERROR_STATUS);
        }

        try {
            Cli cli = new Cli(parser, PROP_FILE_PATH, conn, endpoint);
            cli.invoke();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Main method for CLI.
     */
    public static void main(String[] args) {
        invoke(args);
    }

    /*
     * This method creates and loads the keystore.
     */
    private static KeyStore loadSSLKeystore(String keyStorePath, String keyStorePwd) {
        KeyStore keystore = null;
        FileInputStream keyStoreStream = null;

        if (null == keyStorePath) {
            System.err.println("Missing dispatcher option --keystorepath <keyStorePath>");
            return null;
        }

        if (null == keyStorePwd) {
            System.err.println("Missing dispatcher option --keystorepassword <keyStorePassword>");
            return null;
        }

        try {
            keystore = KeyStore.getInstance(
                    KeyStore.getDefaultType());
            keyStoreStream = new FileInputStream(keyStorePath);

            keystore.load(keyStoreStream, keyStorePwd.toCharArray());
        } catch (KeyStoreException e) {
            System.err.println("Error getting instance of KeyStore" +
                    ": " + e);
            return null;
        } catch (FileNotFoundException e) {
            System.err.println("KeyStore file not found" +
                    ": " + e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            System.err.println("Unknown algorithm specified for keyStore" +
                    ": " + e);
            return null;
        } catch (CertificateException e) {
            System.err.println("Certificate error while loading keyStore" +
                    ": " + e);
            return null;
        } catch (IOException e) {
            System.err.println("Error while creating and loading keyStore" +
                    ": " + e);
            return null;
        } finally {
            closeInputStream(keyStoreStream);
        }
        return keystore;
    }

    private static void closeInputStream(InputStream inputStream)
            throws IllegalArgumentException {
        // The stream is still null when KeyStore.getInstance fails or the file cannot be opened,
        // so this note is printed instead of closing anything.
        if (null == inputStream) {
            System.err.println("InputStream to be closed was null");
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            // A close failure is only reported; the keystore that was loaded is still returned.
            System.err.println("Failed to close inputStream");
        }
    }
}
