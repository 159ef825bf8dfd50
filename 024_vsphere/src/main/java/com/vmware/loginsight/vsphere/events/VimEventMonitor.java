/*
 * Polls a vCenter server for events over its SOAP API and turns each event into a message for the
 * indexer, resuming from a per-host state file. collectEvents reconnects when the session is gone,
 * through setup (metadata directory, security config, password decryption, tag parsing) and then
 * VimAdapter.connect (login, event-detail catalog, API version). It then runs collect, which reads
 * the saved position, fetches events from just after it up to the server's clock, and hands them
 * to processEvents to build size-bounded batches. lastEventTime and lastEventHash are the shared
 * position: fetching reads them, processing advances them and skips the one event already sent,
 * and writeLastEventTime saves them. connectionStatus records progress and the kind of failure for
 * callers.
 */
package com.vmware.loginsight.vsphere.events;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.commons.security.FullTrustHostnameVerifier;
import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vsphere.VsphereURL;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfEventDescriptionEventDetail;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.Logger;

/**
 * One instance serves one vCenter host, named by hostname. The public setters for password,
 * encrypted password, tags and username must be called before collectEvents, because setup reads
 * them while connecting.
 */
public class VimEventMonitor {

    /**
     * Receives each finished batch of messages together with the host name.
     */
    private EventsIndexer eventsIndexer;

    /**
     * Each constant carries a numeric string id from "0" to "8", and toString returns that id
     * rather than the constant name.
     */
    public enum vSphereConnectionStatus {
        UNKNOWN("0"), COLLECTING("1"), ERROR_CONNECTION_FAILURE("2"), ERROR_COLLECTION_INTERRUPTED("3"), ERROR_CONFIG_SETUP_FAILURE(
                "4"), ERROR_INVALID_LOGIN("5"), ERROR_VIMEVENT_COLLECTION_FAILED("6"), ERROR_VSPHERE_TIMEOUT("7"), IDLE(
                        "8");

        private String statusId;
        private static final Map<String, vSphereConnectionStatus> byStatus;
        static {
            // The reverse map from id to constant is filled once, when the enum class is
            // initialised, from values().
            byStatus = new HashMap<>();
            for (vSphereConnectionStatus status : values()) {
                byStatus.put(status.getStatusEnum(), status);
            }
        }

        private vSphereConnectionStatus(String id) {
            this.statusId = id;
        }

        private String getStatusEnum() {
            return statusId;
        }

        @Override
        public String toString() {
            return this.statusId;
        }

        /**
         * Looks a constant up by its string id and falls back to UNKNOWN when the id is not in the
         * map: get("5") gives ERROR_INVALID_LOGIN, while get("9") gives UNKNOWN.
         */
        public static vSphereConnectionStatus get(String st) {
            if (byStatus.containsKey(st)) {
                return byStatus.get(st);
            } else {
                return UNKNOWN;
            }
        }

    }

    /**
     * These are process-style exit codes returned by collectEvents. 13 (COLLECTION_EXIT_EACCES) is
     * the only code that exitStatusDetails maps to specific text.
     */
    public enum vSphereCollectionExitCode {
        COLLECTION_SUCCESS(0), COLLECTION_FAILURE(1), COLLECTION_PASSWORD_DECRYPTION_FAILURE(
                2), COLLECTION_TAG_PARSING_FAILURE(3), COLLECTION_METADATA_FILE_CREATION_FAILURE(
                        4), COLLECTION_THREAD_INTERRUPTED(5), COLLECTION_EXIT_EACCES(13);
        private int exitCode;

        private vSphereCollectionExitCode(int code) {
            this.exitCode = code;
        }

        public int getExitCode() {
            return this.exitCode;
        }
    }

    public static final Logger logger = CustomLogger.getLogger(VimEventMonitor.class);
    /**
     * Captured once when the class loads, so that connect can put this default back when
     * certificate checks are on, even after other code has replaced the process-wide verifier.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private VimAdapter vimAdapter;

    /**
     * Gets type and value "ServiceInstance" in connect. getServerTime also uses it, so the server
     * clock can only be read after a connect.
     */
    private final ManagedObjectReference SVC_INST_REF = new ManagedObjectReference();
    private ManagedObjectReference eventManager;
    private VimPortType vimPort = null;

    private ServiceContent serviceContent = null;
    private final String SVC_INST_NAME = "ServiceInstance";
    private ManagedObjectReference propCollectorRef;
    /**
     * Maps an event type name to its catalog entry. It is filled on each connect and read by
     * processEvents to attach long descriptions.
     */
    private Hashtable<String, EventDescriptionEventDetail> eventDetail = null;
    private String version = null;

    /**
     * Starts as the user-supplied URL string. It also names the state file under metadataDir and
     * fills the __li_source_path field.
     */
    private String hostname; // vCenter IP or DNS name
    private VsphereURL url;
    private String userURL;
    private String username;
    private String password;
    /**
     * Parsed from tags in setup and left null when no tags are given. Each entry becomes one extra
     * field on every message.
     */
    private TreeMap<String, String> tagsMap = null;
    private String encryptedPassword;
    private String tags;
    private boolean verifySslCert = true;
    private String metadataDir = ".";
    /**
     * Hash of the full message of the newest processed event. It is written as the second line of
     * the state file and is used to drop that event if it is fetched again.
     */
    private String lastEventHash = "";
    /**
     * Creation time in epoch milliseconds of the newest processed event. The next fetch starts one
     * millisecond after it.
     */
    private long lastEventTime = 0;

    private vSphereConnectionStatus connectionStatus = vSphereConnectionStatus.UNKNOWN;

    /**
     * Pause in milliseconds between passes when runOnce is false.
     */
    private int fetch_interval = 5000;
    private boolean consoleOnly = false;
    /**
     * When true, collect makes a single pass, plus extra passes only while the server returns full
     * pages.
     */
    private boolean runOnce = true;

    public static final int MAX_MESSAGE_LIST_SIZE = 100;
    /**
     * 5 * 60 * 1000 = 300000 ms, the look-back used when no usable state file exists.
     */
    private final long DEFAULT_LAST_EVENT_TIME = 5 * 60 * 1000; // 5 minutes

    private final int MAX_MESSAGE_LENGTH = 1250;
    /**
     * 100 * 1250 = 125000 characters. This caps the text of one message, that text plus its
     * details, and the running size of a batch.
     */
    private final int MAX_BATCH_SIZE_IN_CHARS = MAX_MESSAGE_LIST_SIZE * MAX_MESSAGE_LENGTH;

    public VimEventMonitor(String userURL, String username, String metadataDir, boolean verifySslCert) {
        eventsIndexer = new EventsIndexer();
        vimAdapter = new VimAdapter();
        this.userURL = userURL;
        this.hostname = this.userURL;
        this.username = username;
        this.metadataDir = metadataDir;
        this.verifySslCert = verifySslCert;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return this.tags;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHostname() {
        return this.hostname;
    }

    public String getLastEventHash() {
        return this.lastEventHash;
    }

    public long getLastEventTime() {
        return this.lastEventTime;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setLastEventHash(String lastEventHash) {
        this.lastEventHash = lastEventHash;
    }

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public String getVersion() {
        return this.version;
    }

    /*
     * Requests and responses to vSphere are managed here.
     */
    private class VimAdapter {

        private boolean loggedIn = false;

        /**
         * Order matters: the endpoint and session properties go into the request context before
         * the first call; the service content gives the session manager for login; and only after
         * login are the event manager and property collector queried. When certificate checks are
         * off, the full-trust verifier and socket factory are set on this port alone. When they
         * are on, the process-wide defaults are reset instead.
         */
        private void connect() throws Exception {
            logger.info("[" + hostname + "] Connecting to vCenter at " + url);

            if (!verifySslCert) {
                logger.info("verifySslCertificate is set to false, trusting all https certificates");
            } else {
                logger.info("verifySslCertificate is set to true, check for https certificates to be trusted.");
                HttpsURLConnection.setDefaultHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
                UrlConnectionManager.enableDefaultCertificateVerifier();
            }

            SVC_INST_REF.setType(SVC_INST_NAME);
            SVC_INST_REF.setValue(SVC_INST_NAME);
            VimService vimService = new VimService();
            vimPort = vimService.getVimPort();

            Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
            ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toExternalForm());
            // Keeps the HTTP session cookie across calls, so the login below carries over to every
            // later call made on vimPort.
            ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            if (!verifySslCert) {
                ctxt.put(JAXWSProperties.HOSTNAME_VERIFIER, new FullTrustHostnameVerifier());
                ctxt.put(JAXWSProperties.SSL_SOCKET_FACTORY, SSLFullTrustManager.getSSLSocketFactory());
            }
            // Returns references to the session manager, event manager, property collector and
            // About data that the rest of the class works with.
            serviceContent = vimPort.retrieveServiceContent(SVC_INST_REF);

            vimPort.login(serviceContent.getSessionManager(), username, password, null);
            loggedIn = true;

            if (serviceContent != null) {
                eventManager = serviceContent.getEventManager();
                propCollectorRef = serviceContent.getPropertyCollector();
                // The catalog is loaded once per connection, not once per fetch.
                eventDetail = getArrayofEventDescriptionEventDetail();

                AboutInfo about = serviceContent.getAbout();
                if (about != null) {
                    version = about.getApiVersion();
                }
            }

            // IDLE until collect sees a non-empty fetch, at which point the status becomes
            // COLLECTING.
            connectionStatus = vSphereConnectionStatus.IDLE;
            logger.info("[" + hostname + "] Connected to vCenter successfully at " + url);

        }

        /**
         * loggedIn is cleared before logout, so a logout that throws still leaves the flag false.
         * Status is reset to UNKNOWN and version to null only when logout succeeds or no login was
         * active.
         */
        private void disconnect() throws Exception {
            logger.info("[" + hostname + "] Disconnecting from vCenter at " + url);
            if (loggedIn) {
                loggedIn = false;
                vimPort.logout(serviceContent.getSessionManager());
            }
            connectionStatus = vSphereConnectionStatus.UNKNOWN;
            logger.info("[" + hostname + "] Disconnected from vCenter successfully at " + url);
            version = null;
        }

        /**
         * Builds a time filter from one millisecond after lastEventTime up to the server's current
         * time. For example, a lastEventTime of 1000 gives a begin time of 1001. A
         * RuntimeFaultFaultMsg from reading the clock or from the query reaches collectEvents.
         */
        protected List<Event> fetchEvents() throws RuntimeFaultFaultMsg, DatatypeConfigurationException {

            // Define filter
            logger.info("[" + hostname + "] Fetch events created since the last event at "
                    + DateTimeUtils.toSimpleFormattedDate(lastEventTime));
            EventFilterSpecByTime efsbt = new EventFilterSpecByTime();

            // Set filter start time right after the last event
            long startTime = lastEventTime + 1;
            Calendar cals = Calendar.getInstance();
            cals.setTimeInMillis(startTime);
            efsbt.setBeginTime(toXMLGregorianCalendar(cals));

            // Set filter end time
            logger.info("[" + hostname + "] Query VC time to get End Time of events."
                    + " Don't use local time because of possible skew between VC and adapter.");
            // Reading the server clock needs a live session on vimPort, which is why connect must
            // have run first.
            long vcTime = getServerTime();
            Calendar cale = Calendar.getInstance();
            cale.setTimeInMillis(vcTime);
            efsbt.setEndTime(toXMLGregorianCalendar(cale));

            // The message text in events is full unless parameter DisableFullMessage is true.
            EventFilterSpec efs = new EventFilterSpec();
            efs.setDisableFullMessage(false);
            efs.setTime(efsbt);

            // Fetch messages using built filter
            List<Event> events = vimPort.queryEvents(eventManager, efs);
            logger.info("[" + hostname + "] Fetched " + events.size() + " events in total. Period "
                    + DateTimeUtils.toSimpleFormattedDate(startTime) + " " + DateTimeUtils.toSimpleFormattedDate(vcTime));
            return events;
        }

        /**
         * Builds a spec for one property path on one object. all=false limits the result to that
         * path, and skip=false includes the object itself rather than only objects reached by
         * traversal.
         */
        private PropertyFilterSpec createPropertyFilterSpec(ManagedObjectReference objRef, String name) {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setAll(new Boolean(false));
            propSpec.getPathSet().add(name);
            propSpec.setType(objRef.getType());

            ObjectSpec objSpec = new ObjectSpec();
            objSpec.setObj(objRef);
            objSpec.setSkip(new Boolean(false));

            PropertyFilterSpec spec = new PropertyFilterSpec();
            spec.getPropSet().add(propSpec);
            spec.getObjectSet().add(objSpec);
            return spec;
        }

        /**
         * Collects all pages of a property retrieval. The first call may return a token, and each
         * continue call returns the next page and possibly a new token. The loop stops on a null
         * or empty token. The result list is never null and is empty when nothing matched. SOAP
         * faults are logged and rethrown as a plain Exception carrying only the message, while
         * other exceptions are logged and rethrown unchanged.
         */
        private List<ObjectContent> retrievePropertiesAllObjects(List<PropertyFilterSpec> listpfs) throws Exception {
            List<ObjectContent> listobjcontent = new ArrayList<>();

            try {
                RetrieveResult retrieveResult = vimPort.retrievePropertiesEx(propCollectorRef, listpfs, new RetrieveOptions());
                if (retrieveResult != null && retrieveResult.getObjects() != null && !retrieveResult.getObjects().isEmpty()) {
                    listobjcontent.addAll(retrieveResult.getObjects());
                }

                String token = null;
                if (retrieveResult != null && retrieveResult.getToken() != null) {
                    token = retrieveResult.getToken();
                }
                while (token != null && !token.isEmpty()) {
                    retrieveResult = vimPort.continueRetrievePropertiesEx(propCollectorRef, token);
                    // The token is cleared before it is read back, so a null result ends the loop
                    // instead of repeating the old token.
                    token = null;
                    if (retrieveResult != null) {
                        token = retrieveResult.getToken();
                        if (retrieveResult.getObjects() != null && !retrieveResult.getObjects().isEmpty()) {
                            listobjcontent.addAll(retrieveResult.getObjects());
                        }
                    }
                }
            } catch (SOAPFaultException sfe) {
                printSoapFaultException(sfe);
                throw new Exception(sfe.getMessage());
            } catch (Exception e) {
                logger.error("[" + hostname + "] Failed Getting Contents", e);
                throw e;
            }

            return listobjcontent;
        }

        /**
         * Reads the event manager's description.eventInfo property and indexes each detail by its
         * key. A later entry with the same key replaces an earlier one. The value is taken from
         * the first property of the first returned object.
         */
        private Hashtable<String, EventDescriptionEventDetail> getArrayofEventDescriptionEventDetail() throws Exception {
            ArrayList<PropertyFilterSpec> listpfs = new ArrayList<>();
            listpfs.add(createPropertyFilterSpec(eventManager, "description.eventInfo"));
            List<ObjectContent> listobjcont = retrievePropertiesAllObjects(listpfs);

            if (listobjcont != null) {
                ArrayOfEventDescriptionEventDetail arrayEventDetails;
                arrayEventDetails = (ArrayOfEventDescriptionEventDetail) listobjcont.get(0).getPropSet().get(0)
                        .getVal();
                List<EventDescriptionEventDetail> eventDetails = arrayEventDetails.getEventDescriptionEventDetail();
                Hashtable<String, EventDescriptionEventDetail> eventDetail = new Hashtable<>();
                for (EventDescriptionEventDetail ed : eventDetails) {
                    String key = ed.getKey();
                    String fullFormat = ed.getFullFormat();
                    // Extended events share the generic keys EventEx or ExtendedEvent, so their
                    // own type id is taken from fullFormat before the first "|". For example, a
                    // fullFormat of "a.b.c|text" gives the key "a.b.c".
                    if ((key.equals("EventEx")) || (key.equals("ExtendedEvent"))) {
                        key = fullFormat.substring(0, fullFormat.indexOf("|"));
                    }
                    eventDetail.put(key, ed);
                }
                return eventDetail;
            }
            return null;
        }
    }

    /**
     * Copies the instant in milliseconds into a new GregorianCalendar and converts it for the SOAP
     * filter. A new DatatypeFactory is created on every call.
     */
    private XMLGregorianCalendar toXMLGregorianCalendar(Calendar c) throws DatatypeConfigurationException {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(c.getTimeInMillis());
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
    }

    /**
     * Logs the local name of the first detail element, when a detail exists, and the fault string,
     * when present. Either or both may be missing.
     */
    private void printSoapFaultException(SOAPFaultException sfe) {
        if (sfe.getFault().hasDetail()) {
            logger.error("[" + hostname + "] " + sfe.getFault().getDetail().getFirstChild().getLocalName(), sfe);
        }
        if (sfe.getFault().getFaultString() != null) {
            logger.error("[" + hostname + "] Message: " + sfe.getFault().getFaultString(), sfe);
        }
    }

    /**
     * Hashes the default-charset bytes of s with MD5 and turns the digest bytes back into a String
     * with the default charset. CR, LF and the Unicode line and paragraph separators are replaced
     * with spaces, because Scanner.nextLine breaks on them and the hash must read back as a single
     * second line of the state file. If MD5 is unavailable, s itself is returned.
     */
    private String hashString(String s) {
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(s.getBytes());
        } catch (NoSuchAlgorithmException e) {
            logger.warn("[" + hostname + "] No such hash algorithm. Use String value as hash " + s, e);
        }
        return hash != null ? new String(hash).replaceAll("[\\r\\n\\u2028\\u2029\\u0085]", " ") : s;
    }

    /**
     * Loads only the SecurityConfig section and hands it to the AES singleton. setup calls this
     * before decrypting the password, so decryption uses the loaded configuration.
     */
    private void executeSecurityConfig() throws Exception {
        logger.info("[" + hostname + "] Loading SecurityConfig to read VC credentials");
        ConfigurationHolder configHolder = new ConfigurationHolder();
        ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
        sections.add(SecurityConfig.class);
        configHolder.addSectionInterestedByItself(SecurityConfig.class);
        configHolder.configure(ConfigReader.getConfigSections(sections));
        AES.getInstance().setSecurityConfig(configHolder.getConfiguration(SecurityConfig.class));
    }

    /**
     * Runs on every connect. It creates the metadata directory unless it is ".", rebuilds url from
     * hostname and reloads security config. The password is decrypted only while it is still null,
     * so a plain or already-decrypted password is kept. Tags are reparsed on each call. Known
     * failures return their own exit code, and other exceptions propagate to connect.
     */
    private vSphereCollectionExitCode setup() throws Exception {
        if (!metadataDir.equals(".")) {
            File f = new File(metadataDir);
            if (!f.exists()) {
                logger.info("Creating metadata directory: " + metadataDir);
                if (!f.mkdirs()) {
                    logger.error("Failed to create metadata directory : " + metadataDir);
                    return vSphereCollectionExitCode.COLLECTION_METADATA_FILE_CREATION_FAILURE;
                }
            }
        }

        logger.info("Monitoring " + hostname);
        url = new VsphereURL(hostname);

        executeSecurityConfig();

        // Check password and tags
        if (password == null) {
            try {
                password = unencryptedPassword(encryptedPassword);
            } catch (Exception e) {
                logger.error("[" + hostname + "] Could not decrypt password", e);
                return vSphereCollectionExitCode.COLLECTION_PASSWORD_DECRYPTION_FAILURE;
            }
        }

        if (!StringUtils.empty(tags)) {
            try {
                tagsMap = TagUtils.tagsStringToTagsMap(tags);
            } catch (Exception e) {
                logger.error("[" + hostname + "] Could not parse tags", e);
                return vSphereCollectionExitCode.COLLECTION_TAG_PARSING_FAILURE;
            }
        }

        return vSphereCollectionExitCode.COLLECTION_SUCCESS;
    }

    /*
     * Converts VC password from encrypted form
     */
    public String unencryptedPassword(String encryptedPassword) throws Exception {
        return StringUtils.safeString(SecurityUtil.decryptAES(encryptedPassword));
    }

    /**
     * The list is expected in creation order. lastEventTime and lastEventHash first take the first
     * event's values, then each later non-skipped event with a time at or after the current value
     * moves them forward. For events at 10, 20 and 20 after a previous 5, the position ends at 20
     * with the hash of the third event.
     */
    private void processEvents(List<Event> events) throws InternalServerError {
        // Remember the time and the hash
        long prevLastEventTime = lastEventTime;
        String prevLastEventHash = lastEventHash;

        // Updating the time
        if (!events.isEmpty()) {
            Event e = events.get(0);
            lastEventTime = e.getCreatedTime().toGregorianCalendar().getTimeInMillis();
            lastEventHash = hashString(e.getFullFormattedMessage());
        }

        List<StrataService.StrataMessage> messages = new ArrayList<>();
        int batchSize = 0;
        int duplicateMsgCount = 0;
        boolean isFirstEvent = true;

        for (Event event : events) {
            long timeStamp = event.getCreatedTime().toGregorianCalendar().getTimeInMillis();

            String rawMessage = event.getFullFormattedMessage();

            // Skip the event that was already processed as the last event of the previous run
            if (((timeStamp == prevLastEventTime) && prevLastEventHash.equals(hashString(rawMessage)))) {
                duplicateMsgCount++;
                continue;
            }

            // We use >= because last event time is based on fetch of events which is already sorted
            // Get time and hash of last event to store them into file
            if (!isFirstEvent && ((timeStamp >= lastEventTime))) {
                lastEventTime = timeStamp;
                lastEventHash = hashString(rawMessage);
            }
            isFirstEvent = false;

            String userName = event.getUserName();

            // Some often used constants we put into the index
            String eventType = event.getClass().getName();
            String eventHost = hostname;

            if (event instanceof EventEx) {
                eventType = ((EventEx) event).getEventTypeId();
            }

            // Get the hostname of the host
            if (event.getHost() != null && event.getHost().getName() != null && !event.getHost().getName().isEmpty()) {
                eventHost = event.getHost().getName();
            }

            logger.debug("Event dump: " + DateTimeUtils.toSimpleFormattedDate(timeStamp) + " [" + eventType + "] " + rawMessage);

            // Console mode prints each event and builds no messages. The state file is still
            // written at the end.
            if (consoleOnly) {
                System.out.println(DateTimeUtils.toSimpleFormattedDate(timeStamp) + " [" + eventType + "] " + rawMessage);
                continue;
            }

            // Build the text of the message
            StringBuilder messageText = BuildMessageText(timeStamp, eventHost, rawMessage);
            int messageLen = messageText.length();

            // Build list of fields of the message
            List<StrataService.StrataField> fields = new ArrayList<>();

            if (userName != null && !userName.isEmpty()) {
                addMetadataField(fields, "vc_username", userName);
            }
            addMetadataField(fields, "vc_event_type", eventType);
            // Always the monitored host, even when the event names a different ESX host in its
            // text prefix.
            addMetadataField(fields, "__li_source_path", hostname);
            if (event.getVm() != null && event.getVm().getName() != null && !event.getVm().getName().isEmpty()) {
                addMetadataField(fields, "vc_vm_name", event.getVm().getName());
            }

            if (tagsMap != null) {
                for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
                    addMetadataField(fields, entry.getKey(), entry.getValue());
                }
            }

            // Get details of the event and add them as a field
            EventDescriptionEventDetail detail = eventDetail.get(eventType);
            if (detail == null) {
                int lastDot = eventType.lastIndexOf('.');
                if (lastDot != -1) {
                    detail = eventDetail.get(eventType.substring(lastDot + 1));
                }
            }

            if (detail != null) {
                String longDescription = detail.getLongDescription();
                // Details are added only when the text has not reached the cap, and text plus
                // details stays at or below 125000. For example, 124000 characters of text and
                // 2000 of details cut the details to 1000.
                if (!longDescription.isEmpty() && messageLen < MAX_BATCH_SIZE_IN_CHARS) {
                    // Delete all multiple spaces and newline characters
                    longDescription = longDescription.replaceAll("\\s+", " ");
                    if (messageLen + longDescription.length() > MAX_BATCH_SIZE_IN_CHARS) {
                        logger.warn("[" + hostname + "] The following event details were truncated to "
                                + (MAX_BATCH_SIZE_IN_CHARS - messageLen) + ". Size " + longDescription.length() + " chars: "
                                + longDescription);
                        longDescription = longDescription.substring(0, MAX_BATCH_SIZE_IN_CHARS - messageLen);
                    }
                    addMetadataField(fields, "vc_details", longDescription);
                    messageLen += longDescription.length();
                }
            }

            StrataService.StrataMessage message = new StrataService.StrataMessage();
            message.setFields(fields);
            message.setMessageText(messageText.toString());
            message.setMessageTimestamp(timeStamp);

            // If the message doesn't fit into the current batch, send the current batch first
            if (!consoleOnly && batchSize + messageLen > MAX_BATCH_SIZE_IN_CHARS) {
                eventsIndexer.indexMessages(messages, hostname);
                messages.clear();
                batchSize = 0;
            }
            batchSize += messageLen;

            messages.add(message);
        }

        if (duplicateMsgCount != 0) {
            logger.info("[" + hostname + "] Dropped " + duplicateMsgCount + " duplicate message(s)");
        }

        // Send out the last batch
        if (!consoleOnly && messages.size() != 0) {
            eventsIndexer.indexMessages(messages, hostname);
        }

        // The position is saved only after every batch has been handed over. If indexing throws,
        // the file keeps the old position, and the next collect, which rereads the file, fetches
        // those events again.
        writeLastEventTime();

        // Reads the first and last elements, which relies on collect calling this only for
        // non-empty lists.
        logger.info("[" + hostname + "] Finished processing of events for period "
                + DateTimeUtils.toSimpleFormattedDate(events.get(0).getCreatedTime().toGregorianCalendar().getTimeInMillis()) + " "
                + DateTimeUtils.toSimpleFormattedDate(
                        events.get(events.size() - 1).getCreatedTime().toGregorianCalendar().getTimeInMillis()));
    }

    /**
     * Produces "<formatted time> <eventHost> vcenter-server: <raw message>". Text longer than
     * 125000 characters is logged and cut to exactly 125000.
     */
    private StringBuilder BuildMessageText(long timeStamp, String eventHost, String rawMessage) {
        StringBuilder messageText = new StringBuilder();
        messageText.append(DateTimeUtils.toSimpleFormattedDate(timeStamp));
        messageText.append(" ");
        messageText.append(eventHost);
        messageText.append(" ");
        messageText.append("vcenter-server: ");
        messageText.append(rawMessage);

        int messageLen = messageText.length();
        if (messageLen > MAX_BATCH_SIZE_IN_CHARS) {
            logger.warn("[" + hostname + "] The following event was truncated to " + MAX_BATCH_SIZE_IN_CHARS + ". Size " + messageLen
                    + " chars: " + messageText);
            messageText = messageText.delete(MAX_BATCH_SIZE_IN_CHARS, messageLen);
        }

        return messageText;
    }

    /**
     * Every field is a STRING value, flagged as not extracted from the message text, with a start
     * offset of -1.
     */
    public static void addMetadataField(List<StrataService.StrataField> fields, String name, String val) {
        StrataService.StrataValue eventTypeVal = new StrataService.StrataValue();
        eventTypeVal.setType(StrataService.StrataType.STRING);
        eventTypeVal.setValue(val);
        StrataService.StrataField eventTypeField = new StrataService.StrataField();
        eventTypeField.setName(name);
        eventTypeField.setValue(eventTypeVal);
        eventTypeField.setIsExtracted(false);
        eventTypeField.setStartOffset(-1L);
        fields.add(eventTypeField);
    }

    /**
     * Expects the time on the first line and the hash on the second. The hash is read before the
     * time is parsed, so a file such as "abc\nh" returns (Long.MIN_VALUE, "h"). An empty file
     * returns (Long.MIN_VALUE, ""), and "1000\nh" returns (1000, "h"). Long.MIN_VALUE marks a
     * missing or unparseable time. The scanner is closed in every case.
     */
    public Pair<Long, String> scanLastEventValue(Scanner scanner) {
        String hash = "";
        long time = Long.MIN_VALUE;
        try {
            // Get the last event time from the state file
            if (scanner.hasNextLine()) {
                String timeString = scanner.nextLine();
                if (scanner.hasNextLine()) {
                    hash = scanner.nextLine();
                }
                time = Long.parseLong(timeString);
            } else {
                logger.info("[" + hostname
                        + "] There is no last event value to scan. First run or state was deleted. Use default values.");
            }
        } catch (Exception e) {
            logger.error("[" + hostname + "] Failed to read last event time", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return new Pair<Long, String>(time, hash);
    }

    /**
     * Reads the state file at metadataDir/hostname and also sets lastEventHash from it. A missing
     * file, or a time that cannot be read, falls back to server time minus 300000 ms. Because it
     * calls the server, it needs a connected vimPort.
     */
    public long readLastEventTime() throws RuntimeFaultFaultMsg {
        File lastTime = new File(metadataDir + File.separator + hostname);
        if (!lastTime.exists()) {
            logger.info("[" + hostname
                    + "] Service state file is unavailable. Query current VC time to calculate Last Read Time of events.");
            // 5 minutes
            return getServerTime() - DEFAULT_LAST_EVENT_TIME;
        }

        long time = Long.MIN_VALUE;
        try {
            Pair<Long, String> value = scanLastEventValue(new Scanner(lastTime));
            time = value.getFirst();
            lastEventHash = value.getSecond();
        } catch (Exception e) {
            logger.error("[" + hostname + "] Failed to read last event time from " + lastTime.getAbsolutePath(), e);
        }

        if (time == Long.MIN_VALUE) {
            logger.info("[" + hostname
                    + "] Service state file is invalid. Query current VC time to calculate Last Read Time of events.");
            // 5 minutes
            time = getServerTime() - DEFAULT_LAST_EVENT_TIME;
        }
        return time;
    }

    /**
     * Returns the server clock in epoch milliseconds. Failures are logged and rethrown.
     */
    private long getServerTime() throws RuntimeFaultFaultMsg {
        try {
            return vimPort.currentTime(SVC_INST_REF).toGregorianCalendar().getTimeInMillis();
        } catch (RuntimeFaultFaultMsg e) {
            logger.error("[" + url + "] Caught exception while querying for VC time : ", e);
            throw e;
        }
    }

    /**
     * Returns false without a network call when no connect has happened. Otherwise it probes the
     * session by reading the server clock. Any failure tears the session down through disconnect,
     * with logout errors only logged, so collectEvents will log in again.
     */
    public boolean sessionIsActive() {
        if (vimPort == null || serviceContent == null) {
            return false;
        }

        try {
            // Query server time to check whether the session is active
            getServerTime();
            return true;
        } catch (Exception e) {
            logger.info("[" + url + "] The session has been expired: " + e);
            try {
                disconnect();
            } catch (Exception disconnectingException) {
                logger.error("[" + url + "] Failed to disconnect from " + hostname, disconnectingException);
            }
            return false;
        }
    }

    /**
     * Overwrites the state file with two lines, the time in milliseconds and the hash, which is
     * the format scanLastEventValue reads.
     */
    public void writeLastEventTime() {
        logger.info("[" + hostname + "] last event time: [" + lastEventTime + "] "
                + DateTimeUtils.toSimpleFormattedDate(lastEventTime));
        String content = Long.toString(lastEventTime) + "\n" + lastEventHash;
        String filePath = metadataDir + File.separator + hostname;
        FileUtils.writeContentToFile(filePath, content);
    }

    /**
     * Setup failures set ERROR_CONFIG_SETUP_FAILURE and return setup's exit code. A rejected login
     * sets ERROR_INVALID_LOGIN and returns COLLECTION_EXIT_EACCES (13). Any other exception sets
     * ERROR_CONNECTION_FAILURE and is rethrown to collectEvents.
     */
    private vSphereCollectionExitCode connect() throws Exception {
        try {
            vSphereCollectionExitCode succeed = setup();

            if (succeed != vSphereCollectionExitCode.COLLECTION_SUCCESS) {
                connectionStatus = vSphereConnectionStatus.ERROR_CONFIG_SETUP_FAILURE;
                return succeed;
            }
            vimAdapter.connect();
        } catch (InvalidLoginFaultMsg e) {
            logger.error("[" + url + "] Invalid Login: " + e.getMessage(), e);
            connectionStatus = vSphereConnectionStatus.ERROR_INVALID_LOGIN;
            return vSphereCollectionExitCode.COLLECTION_EXIT_EACCES;
        } catch (Exception e) {
            connectionStatus = vSphereConnectionStatus.ERROR_CONNECTION_FAILURE;
            logger.error("[" + url + "] Exception: '" + e.getMessage()
            + "' was thrown while trying to establish connection. Rethrowing exception.");
            throw e;

        }
        return vSphereCollectionExitCode.COLLECTION_SUCCESS;
    }

    /**
     * The public entry point, which never throws. It reconnects only when the session probe fails,
     * collects only after success, and turns interruption and other exceptions into
     * COLLECTION_THREAD_INTERRUPTED and COLLECTION_FAILURE with matching statuses.
     */
    public vSphereCollectionExitCode collectEvents() {
        vSphereCollectionExitCode exitStatus = vSphereCollectionExitCode.COLLECTION_SUCCESS;
        try {
            if (!sessionIsActive()) {
                exitStatus = connect();
            }
            // Should reach here only, if connect() successfully executed or existing session is still active
            if (exitStatus == vSphereCollectionExitCode.COLLECTION_SUCCESS) {
                collect();
            }
        } catch (InterruptedException e) {
            connectionStatus = vSphereConnectionStatus.ERROR_COLLECTION_INTERRUPTED;
            logger.error("[" + hostname + "] Monitoring of VimEvents was interrupted.", e);
            exitStatus = vSphereCollectionExitCode.COLLECTION_THREAD_INTERRUPTED;
        } catch (Exception e) {
            connectionStatus = vSphereConnectionStatus.ERROR_VIMEVENT_COLLECTION_FAILED;
            logger.error("[" + hostname + "] Failed to Monitor VimEvents", e);
            exitStatus = vSphereCollectionExitCode.COLLECTION_FAILURE;
        }

        return exitStatus;
    }

    /**
     * Rereads the saved position on every call, then loops over fetch and process passes. Only
     * non-empty fetches are processed, so an empty pass writes no state.
     */
    private void collect() throws Exception {
        lastEventTime = readLastEventTime();
        boolean run = true;
        while (run) {
            // With runOnce true, a pass that returns exactly 1000 events sets run back to true, so
            // a further pass follows. A pass that returns 300 ends the loop.
            run = !runOnce;

            // A full page of 1000 events means more may be pending, so fetch again to catch up
            List<Event> events = vimAdapter.fetchEvents();
            if (events.size() == 1000) {
                run = true;
            }

            if (events.size() != 0) {
                connectionStatus = vSphereConnectionStatus.COLLECTING;
                processEvents(events);
            }

            // The interrupt flag is checked after processing, so a pass's position is saved before
            // collect stops with an InterruptedException.
            if (Thread.currentThread().isInterrupted()) {
                logger.warn("Interrupting vSphere collection thread for '" + hostname +"'");
                throw new InterruptedException("vSphere collection thread is interrupted.");
            }

            // The pause applies only in continuous mode. Catch-up passes in runOnce mode follow
            // each other at once.
            if (!runOnce) {
                try {
                    // Wait constant time
                    Thread.sleep(fetch_interval);
                } catch (InterruptedException e) {
                    connectionStatus = vSphereConnectionStatus.ERROR_COLLECTION_INTERRUPTED;
                    logger.error("[" + url + "] Interrupted: " + e.getMessage());
                }
            }
        }
    }

    public void disconnect() throws Exception {
        vimAdapter.disconnect();
    }

    /**
     * Only exit code 13 has a specific message. Every other code, including success, gets the
     * generic text.
     */
    public String exitStatusDetails(int exitStatus) {
        if (exitStatus == vSphereCollectionExitCode.COLLECTION_EXIT_EACCES.getExitCode()) {
            return "Permission denied: invalid user or password";
        }

        return "Unknown error code. Check plugins/vsphere/li-vsphere.log for details";
    }

    public vSphereConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Lets callers overwrite the status directly, for example from outside the collection loop.
     */
    public void setConnectionStatus(vSphereConnectionStatus status) {
        connectionStatus = status;
    }
}
