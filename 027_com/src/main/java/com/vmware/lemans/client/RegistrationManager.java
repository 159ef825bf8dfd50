/*
 * Registers an agent once with the platform and keeps its identity on disk between runs. Callers
 * set fields through the chained setters and then call register(). register() checks the settings,
 * makes the directory sandbox/agentType-agentVersion, and reads or creates a JSON properties file
 * holding the agent ID and a completion flag. The same ID is the password of a keystore holding a
 * self-signed RSA key under the agentType alias; register() loads or creates that keystore and
 * exposes its private key. If the flag is still false, it POSTs the agent with its certificate,
 * retrying on failure, then sets and saves the flag.
 */
package com.vmware.lemans.client;

import com.vmware.lemans.commons.base.model.Agent;
import com.vmware.lemans.commons.base.utils.UriUtils;
import com.vmware.lemans.commons.base.utils.Utils;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class RegistrationManager {

    public static final String LEMANS_CLIENT_PROPERTIES_FILE_NAME = "le-mans-client.properties";
    public static final String LEMANS_CLIENT_KEYSTORE_FILE_NAME = "le-mans-client.keystore";
    /**
     * Passed to sendWithRetry as the first count; because attempts continue while the count is at
     * least zero, a value of 3 allows up to five requests in total.
     */
    public static final int DEFAULT_REGISTRATION_RETRY_ATTEMPTS = 3;

    private URI lemansServiceUri;
    private String accessKey;
    private String cspToken;
    private String sandbox;
    private String agentType;
    private double agentVersion;
    private HashMap<String, String> agentProperties;
    /**
     * Null until register() reads it from the properties file; it is also both the keystore
     * password and the key entry password.
     */
    private String agentId;
    /**
     * Null until register() loads it from the keystore entry stored under the agentType alias.
     */
    private PrivateKey privateKey;
    private WebClient webClient;

    /**
     * Persisted as JSON in the properties file; a new file starts with a random UUID and
     * registrationComplete false.
     */
    public static class Properties {
        public String agentId;
        /**
         * Should be set to true once the agent registration workflow completes successfully.
         */
        public boolean registrationComplete;
    }

    private RegistrationManager() {

    }

    public static RegistrationManager create() {
        return new RegistrationManager();
    }

    public RegistrationManager setLemansServiceUri(URI lemansServiceUri) {
        this.lemansServiceUri = lemansServiceUri;
        return this;
    }

    public RegistrationManager setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public RegistrationManager setCspToken(String cspToken) {
        this.cspToken = cspToken;
        return this;
    }

    public RegistrationManager setWebClient(WebClient webClient) {
        this.webClient = webClient;
        return this;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public RegistrationManager setAgentType(String agentType) {
        this.agentType = agentType;
        return this;
    }

    public String getAgentType() {
        return this.agentType;
    }

    public RegistrationManager setAgentVersion(double agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    public double getAgentVersion() {
        return this.agentVersion;
    }

    public RegistrationManager setSandbox(String sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    public String getSandbox() {
        return this.sandbox;
    }

    public RegistrationManager setAgentProperties(HashMap<String, String> agentProperties) {
        this.agentProperties = agentProperties;
        return this;
    }

    public HashMap<String, String> getAgentProperties() {
        return this.agentProperties;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Execute registration workflow.
     */
    public RegistrationManager register() throws Throwable {
        // Throws IllegalArgumentException before any file is touched if a required setting is
        // missing.
        this.verifyRegistrationProperties();

        Path sandboxPath = getSandboxPath(this.sandbox, this.agentType, this.agentVersion);

        if (!Files.exists(sandboxPath)) {
            Files.createDirectories(sandboxPath);
        }

        Path propertiesFilePath = sandboxPath.resolve(LEMANS_CLIENT_PROPERTIES_FILE_NAME);
        Properties properties;
        // Only the first run creates an ID; later runs reuse the stored one, so the agent keeps
        // one identity across restarts.
        if (!Files.exists(propertiesFilePath)) {
            properties = new Properties();

            // Initialize: use a random ID as the agent ID at the first time it initializes
            properties.agentId = UUID.randomUUID().toString();
            properties.registrationComplete = false;
            saveProperties(properties, propertiesFilePath);
        } else {
            properties = readProperties(propertiesFilePath);
        }

        // Must be set before the keystore step, which uses the ID as its password; if the
        // properties file is removed while the keystore remains, the newly generated ID will not
        // match the password the keystore was saved with, so loading it fails.
        this.agentId = properties.agentId;

        // Load or create the key store
        Path keyStoreFilePath = sandboxPath.resolve(LEMANS_CLIENT_KEYSTORE_FILE_NAME);
        KeyStore keyStore;
        if (!Files.exists(keyStoreFilePath)) {
            // store agent ID as the keystore password
            keyStore = createSelfSignedCertificate(this.agentType, this.agentId);
            saveKeyStore(keyStore, keyStoreFilePath, this.agentId);
        } else {
            keyStore = loadKeyStore(keyStoreFilePath, this.agentId);
        }

        // The entry password equals the keystore password because createSelfSignedCertificate
        // stored the key with the same agent ID.
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(this.agentId.toCharArray());
        this.privateKey =
                ((KeyStore.PrivateKeyEntry)keyStore.getEntry(this.agentType, password)).getPrivateKey();

        // The flag is saved only after registerLemansAgent returns without throwing, so a failed
        // registration is attempted again on the next register() call with the same ID and key.
        if (!properties.registrationComplete) {
            // agent registration
            registerLemansAgent(properties.agentId, keyStore);
            properties.registrationComplete = true;
            saveProperties(properties, propertiesFilePath);
        }

        return this;
    }

    /**
     * Checks run in a fixed order and only the first missing setting is reported; either accessKey
     * or cspToken suffices, and an agentVersion of 0, the field's default, counts as unset.
     */
    private void verifyRegistrationProperties() {
        final String errorMsgFmt = "%s should be set before registration";
        if (this.accessKey == null && this.cspToken == null) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "accessKey or cspToken"));
        }

        if (this.agentType == null) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "agentType"));
        }

        if (this.agentVersion == 0) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "agentVersion"));
        }

        if (this.lemansServiceUri == null) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "lemansServiceUri"));
        }

        if (this.sandbox == null) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "sandbox"));
        }

        if (this.webClient == null) {
            throw new IllegalArgumentException(String.format(errorMsgFmt, "webclient"));
        }
    }

    /**
     * Serializes with Utils.toJsonHtml as UTF-8 and overwrites any existing file in full, creating
     * it if absent.
     */
    private static void saveProperties(Properties properties, Path propertiesFilePath)
            throws Throwable {

        byte[] serializedState = Utils.toJsonHtml(properties).getBytes("UTF-8");
        File propertiesFile = new File(propertiesFilePath.toString());

        Files.write(propertiesFile.toPath(), serializedState,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Newlines are stripped before parsing with Utils.fromJson; the bytes are decoded with the
     * platform default charset.
     */
    public static Properties readProperties(Path propertiesFilePath) throws Throwable {
        byte[] propertiesContentBytes = Files.readAllBytes(propertiesFilePath);
        String propertiesContent = new String(propertiesContentBytes).replace("\n", "");
        return Utils.fromJson(propertiesContent, Properties.class);
    }

    /**
     * Builds an in-memory keystore of the default type with one entry: a 2048-bit RSA key and a
     * one-certificate chain, self-signed as CN=LEMANS-CLIENT with SHA512withRSA and valid 365 days
     * (365 * 24 * 3600 = 31,536,000 seconds). The alias is agentType and the entry password is the
     * given password.
     */
    private static KeyStore createSelfSignedCertificate(String agentType, String password)
            throws Throwable {
        KeyStore keyStore = getKeyStoreInstance();
        // Loading with a null stream initializes an empty keystore, which is required before
        // entries can be added.
        keyStore.load(null, null);

        CertAndKeyGen keyGen = new CertAndKeyGen("RSA", "SHA512WithRSA", null);
        keyGen.generate(2048);
        PrivateKey privateKey = keyGen.getPrivateKey();

        X509Certificate[] selfSignedCert = new X509Certificate[1];
        selfSignedCert[0] = keyGen.getSelfCertificate(new X500Name("CN=LEMANS-CLIENT"), (long) 365 * 24 * 3600);

        // Save the private key
        keyStore.setKeyEntry(agentType, privateKey, password.toCharArray(), selfSignedCert);
        return keyStore;
    }

    private static void saveKeyStore(KeyStore keyStore, Path keyStoreFilePath, String password) throws Throwable {
        File f = new File(keyStoreFilePath.toString());
        // The stream is closed by try-with-resources; an existing file is overwritten.
        try (FileOutputStream stream = new FileOutputStream(f)) {
            keyStore.store(stream, password.toCharArray());
        }
    }

    public static KeyStore loadKeyStore(Path keyStoreFilePath, String password) throws Throwable {
        File f = new File(keyStoreFilePath.toString());
        try (FileInputStream stream = new FileInputStream(f)) {
            KeyStore keyStore = getKeyStoreInstance();
            keyStore.load(stream, password.toCharArray());
            return keyStore;
        }
    }

    private static KeyStore getKeyStoreInstance() throws Throwable {
        // Creation and loading both use the default type, so a saved keystore is read back in the
        // format it was written in as long as the default type is unchanged.
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    /**
     * Registers this agent with the le mans platform.
     */
    private void registerLemansAgent(String agentId, KeyStore keyStore) throws Throwable
    {
        // The certificate stored under the agentType alias is DER-encoded, then Base64-encoded
        // into certEnc.
        byte[] encodedCertBytes = keyStore.getCertificate(this.agentType).getEncoded();

        // send a POST request to create agent
        Agent agent = new Agent();
        agent.id = agentId;
        agent.certEnc = Base64.getEncoder().encodeToString(encodedCertBytes);
        agent.type = this.agentType;
        agent.version = this.agentVersion;
        agent.customProperties = this.agentProperties;
        // The asynchronous handler reports its outcome through this one-slot array and the latch,
        // because a lambda can only capture effectively final variables; await blocks the caller
        // until the handler counts down once, then any stored error is rethrown.
        Throwable[] exceptions = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        sendWithRetry(DEFAULT_REGISTRATION_RETRY_ATTEMPTS, exceptions, latch, agent);
        latch.await();

        if (exceptions[0] != null) {
            throw exceptions[0];
        }
    }

    /**
     * Each attempt builds a fresh POST to /le-mans/v1/agents under lemansServiceUri; accessKey is
     * sent as a Bearer authorization header and takes precedence, and cspToken is used only when
     * accessKey is null.
     */
    private void sendWithRetry(int retriesRemaining, Throwable[] exceptions, CountDownLatch latch, Agent agent) {
        HttpRequest<Buffer> request = this.webClient.requestAbs(HttpMethod.POST,
                UriUtils.buildUri(lemansServiceUri, "/le-mans/v1/agents").toString());
        if (this.accessKey != null) {
            request.putHeader("authorization", "Bearer " + this.accessKey);
        }
        else if (this.cspToken != null) {
            request.putHeader("x-xenon-auth-token", this.cspToken);
        }

        Handler<AsyncResult<HttpResponse<Buffer>>> handler = res -> {
            // A transport failure or any status other than 200 triggers another attempt while
            // retriesRemaining is at least zero; from 3 the counts go 3, 2, 1, 0, -1, so the
            // request is sent at most five times and only a success or the attempt made with -1
            // falls through to record the outcome.
            if (retriesRemaining >= 0 &&
                    (res.failed() || (res.result() != null && res.result().statusCode() != 200))) {
                sendWithRetry(retriesRemaining-1, exceptions, latch, agent);
                return;
            }

            // Every final outcome counts the latch down exactly once, since retried attempts
            // return early without touching it.
            if (res.failed()) {
                Logger.getAnonymousLogger().log(Level.WARNING, String.format("Agent registration failed. Exception:%s", Utils.toString(res.cause())));
                exceptions[0] = res.cause();
                latch.countDown();
                return;
            }

            HttpResponse<Buffer> result = res.result();
            if (result.statusCode() != 200) {
                Logger.getAnonymousLogger().log(Level.WARNING, String.format("Agent registration failed. StatusCode:%d, ResponseBody:%s", result.statusCode(), result.bodyAsString()));
                // The response body becomes the message of the exception rethrown by
                // registerLemansAgent.
                exceptions[0] = new Exception(result.bodyAsString());
                latch.countDown();
            }
            else {
                Logger.getAnonymousLogger().log(Level.INFO, "Agent registration succeeded.");
                latch.countDown();
            }
        };

        request.sendJson(agent, handler);
    }

    /**
     * Joins sandbox with agentType-agentVersion; for example, sandbox /tmp/s, type probe and
     * version 1.5 give /tmp/s/probe-1.5, and since the version prints as a double, 2 becomes 2.0.
     */
    public static Path getSandboxPath(String sandbox, String agentType, double agentVersion) {
        return Paths.get(sandbox, agentType + "-" + agentVersion);
    }
}
