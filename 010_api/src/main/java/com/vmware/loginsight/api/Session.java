/*
 * Represents an authenticated API session and turns it into an opaque token and back. serialize
 * copies the user id, expiry, optional hard expiry cap, optional body HMAC key and cached
 * capability ids into SerializedSession and writes them as JSON. It then encrypts that JSON with
 * AES/CBC using the configured session encryption key and, except in LegacyNoHMAC, prefixes an
 * HMAC of the ciphertext before Base64 encoding. deserialize reverses these steps, checks the HMAC
 * before decrypting, and returns null on any failure. A deserialized session holds only a user id,
 * and getUser loads and caches the user on first use.
 */
package com.vmware.loginsight.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

public class Session
{
    private static final Logger logger = CustomLogger.getLogger(Session.class);

    /**
     * Splits the configured encryption key: bytes 0 to 15 become the AES key and bytes 16 to 31
     * the IV. A key shorter than 16 bytes makes the IV copyOfRange throw.
     */
    private static final int MAX_AES_KEY_LENGTH = 16;

    /**
     * Constructors that take no flag pass this, so their sessions get no body HMAC key unless
     * generateBodyHMACKey is called later.
     */
    public static final boolean BODY_HMAC_ENABLED = false;

    protected static final String ENCRYPTION_ALGORITHM = "AES";

    protected static final String ENCRYPTION_CIPHER = "AES/CBC/PKCS5Padding";

    public static final String SHA1HMAC_ALGORITHM = "HmacSHA1";

    /**
     * The static block below makes the mapper drop null fields, read and write fields of any
     * visibility while ignoring getters, setters and creators, and skip unknown JSON properties.
     * That field visibility is why the private cap field of SerializedSession still round-trips.
     */
    protected static final ObjectMapper jsonMapper = new ObjectMapper();

    public static final int RAW_API_KEY_SIZE = 48;

    /**
     * Token layouts: Standard puts an HmacSHA256 tag before the ciphertext, LegacySHA1HMAC puts an
     * HmacSHA1 tag there, and LegacyNoHMAC is bare ciphertext.
     */
    public enum SessionFormat {
        Standard,
        LegacySHA1HMAC,
        LegacyNoHMAC
    }

    static {
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        jsonMapper.setVisibilityChecker(jsonMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Only serialize reads this. Sessions built by deserialize keep the default Standard whatever
     * format they were read with, so they are written back as Standard unless it is changed.
     */
    private SessionFormat sessionFormat = SessionFormat.Standard;

    /**
     * Constructed sessions hold the user object, while deserialized ones start with only userId;
     * getUser fills this field lazily from userId.
     */
    private RBACUser user;

    private UUID userId;

    /**
     * Absolute expiry in epoch seconds, compared against the current second by isValid.
     */
    private long expiry;

    /**
     * Hard cap in epoch seconds that extend never passes; null means no cap, and it is set only
     * when maxTtlSeconds is greater than 0.
     */
    private Long maxExpiry;

    private String key;

    /**
     * Capability ids cached for hasCapability. Null means no cache, and checks then go to the
     * user's own capabilities.
     */
    private Set<String> cachedAccessPrivileges;

    /**
     * Used only by deserialize, which fills the fields directly from the decoded token.
     */
    private Session() { }

    /**
     * Create a Session Object.
     */
    public Session(RBACUser user, long ttlSeconds)
    {
        // A maxTtlSeconds of 0 means no hard cap, and null capabilities means no cached capability
        // ids.
        this(user, ttlSeconds, 0, null);
    }

    public Session(RBACUser user, long ttlSeconds, long maxTtlSeconds)
    {
        this(user, ttlSeconds, maxTtlSeconds, null);
    }

    public Session(RBACUser user, long ttlSeconds, long maxTtlSeconds, Set<Capability> capabilities)
    {
        this(user, ttlSeconds, maxTtlSeconds, capabilities, BODY_HMAC_ENABLED);
    }

    public Session(RBACUser user, long ttlSeconds, long maxTtlSeconds, Set<Capability> capabilities, boolean generateHmacKey)
    {
        this.user = user;

        // Example: with the clock at 1000 seconds and a ttl of 1800, expiry becomes 2800.
        this.expiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + ttlSeconds;

        // The clock is read again here, so expiry and maxExpiry may be based on slightly different
        // seconds.
        if (maxTtlSeconds > 0)
            this.maxExpiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + maxTtlSeconds;

        if (generateHmacKey)
            generateBodyHMACKey();

        // Leaving capabilities null keeps the cache null, so every hasCapability call consults the
        // user.
        if (capabilities != null)
            updateCapabilities(capabilities);
    }

    public void setSessionFormat(SessionFormat sessionFormat)
    {
        this.sessionFormat = sessionFormat;
    }

    public void generateBodyHMACKey()
    {
        key = SecurityUtil.generateRandomBase64(RAW_API_KEY_SIZE);
    }

    /**
     * Throws if the encryption key is empty or any crypto step fails.
     */
    public String serialize(ApiServerConfig apiServerConfig)
            throws Exception
    {
        SerializedSession serializedSession = new SerializedSession();

        // A live user object wins over the stored id, so a constructed session always writes its
        // user's current id.
        if (user != null)
            serializedSession.uid = user.getId();
        else
            serializedSession.uid = userId;

        serializedSession.key = key;

        serializedSession.exp = expiry;

        serializedSession.mex = maxExpiry;

        serializedSession.cap = cachedAccessPrivileges;

        // valueToTree followed by toString yields compact JSON; null fields such as an absent mex
        // or key are left out.
        String sessionData = jsonMapper.valueToTree(serializedSession).toString();

        // Standard falls to the default branch, which uses the two-argument encryptString and
        // therefore HmacSHA256.
        switch (sessionFormat) {
            case LegacySHA1HMAC:
                return encryptString(sessionData, apiServerConfig.getSessionEncryptionKeyBytes(), apiServerConfig.getSessionHmacKeyBytes(), SHA1HMAC_ALGORITHM);
            case LegacyNoHMAC:
                return legacyEncryptString(sessionData, apiServerConfig.getSessionEncryptionKeyBytes(), apiServerConfig.getSessionHmacKeyBytes());
            default:
                return encryptString(sessionData, apiServerConfig.getSessionEncryptionKeyBytes(), apiServerConfig.getSessionHmacKeyBytes());
        }
    }

    /**
     * May load the user through getUser first. A session with no user and no user id returns with
     * its cache untouched.
     */
    public void refreshCapabilities() throws Exception
    {
        if (getUser() == null)
        {
            return;
        }

        Set<Capability> capabilities = getUser().getCapabilities();

        updateCapabilities(capabilities);
    }

    /**
     * Builds a new set and swaps it in whole, so the previous cache is never edited in place;
     * duplicate ids collapse.
     */
    protected void updateCapabilities(Set<Capability> capabilities)
    {
        Set<String> accPrivileges = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities)
        {
            accPrivileges.add(capability.getId());
        }
        cachedAccessPrivileges = accPrivileges;
    }

    public static Session deserialize(String sessionData, ApiServerConfig apiServerConfig)
    {
        return deserialize(sessionData, apiServerConfig, SessionFormat.Standard);
    }

    /**
     * Returns null for null input, for an HMAC mismatch (logged at info), and for any other decode
     * failure inside the try (logged as an error), instead of throwing.
     */
    public static Session deserialize(String sessionData, ApiServerConfig apiServerConfig, SessionFormat format)
    {
        SerializedSession serializedSession;

        if (sessionData == null)
            return null;

        try
        {
            serializedSession = jsonMapper.readValue(decryptString(sessionData,
                    apiServerConfig.getSessionEncryptionKeyBytes(),
                    apiServerConfig.getSessionHmacKeyBytes(), format), Session.SerializedSession.class);
        } catch (InvalidHMACException e) {
            logger.info("Invalid session HMAC received.");
            return null;
        } catch (Exception e) {
            logger.error("Error retrieving session", e);
            return null;
        }

        Session session = new Session();
        session.expiry = serializedSession.exp;
        session.userId = serializedSession.uid;
        session.cachedAccessPrivileges = serializedSession.cap;
        // addAll mutates the set read from the token and keeps the old ids alongside the expanded
        // ones. For example, a cap of VIEW_ADMIN ends up holding VIEW_ADMIN plus every id from
        // getNewCapabilityIds(Capability.viewAdmin).
        if (session.cachedAccessPrivileges != null)
        {
            // expand legacy capability ids into their newer equivalents
            if (session.cachedAccessPrivileges.contains("EDIT_ADMIN"))
            {
                session.cachedAccessPrivileges.addAll(Capability.getNewCapabilityIds(Capability.editAdmin));
            }
            if (session.cachedAccessPrivileges.contains("VIEW_ADMIN"))
            {
                session.cachedAccessPrivileges.addAll(Capability.getNewCapabilityIds(Capability.viewAdmin));
            }
            if (session.cachedAccessPrivileges.contains("ANALYTICS"))
            {
                session.cachedAccessPrivileges.addAll(Capability.getNewCapabilityIds(Capability.analytics));
            }
            if (session.cachedAccessPrivileges.contains("EDIT_SHARED"))
            {
                session.cachedAccessPrivileges.addAll(Capability.getNewCapabilityIds(Capability.editShared));
            }
            if (session.cachedAccessPrivileges.contains("DASHBOARD"))
            {
                session.cachedAccessPrivileges.addAll(Capability.getNewCapabilityIds(Capability.dashboard));
            }
        }

        session.key = serializedSession.key;

        // Stays null when the token had no mex, which keeps extend uncapped.
        session.maxExpiry = serializedSession.mex;

        return session;
    }

    /**
     * JSON shape of a session token. Its short field names become the JSON keys, and the mapper's
     * field visibility lets the private cap field take part.
     */
    public static class SerializedSession
    {
        public String key;

        public long exp;

        public Long mex;

        public UUID uid;

        private Set<String> cap;
    }

    protected static String encryptString(String data, byte[] key, byte[] hmacKey)
            throws Exception
    {
        return encryptString(data, key, hmacKey, null);
    }

    /**
     * Output layout is the HMAC bytes followed by the ciphertext, Base64-encoded; the HMAC covers
     * the ciphertext, not the plain JSON. Example with Standard: 40 bytes of JSON pad to 48 bytes
     * of ciphertext, plus a 32-byte tag gives 80 raw bytes and a 108-character string.
     */
    protected static String encryptString(String data, byte[] key, byte[] hmacKey, String hmacAlgorithm)
            throws Exception
    {
        if ((key == null) || (key.length == 0))
            throw new ApiException("Cannot encrypt data because the encryption key is empty");

        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, MAX_AES_KEY_LENGTH), ENCRYPTION_ALGORITHM);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(key, MAX_AES_KEY_LENGTH, 32));

        Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

        // Encodes with the platform default charset, and decryptString decodes with the same
        // default, so both ends must run with matching defaults.
        byte[] encryptedData = cipher.doFinal(data.getBytes());

        // A null algorithm goes to ApiUtils' default, HmacSHA256.
        byte[] hmac = hmacAlgorithm != null ? ApiUtils.calculateHmac(encryptedData, hmacKey, hmacAlgorithm) : ApiUtils.calculateHmac(encryptedData, hmacKey);

        // copyOf grows the HMAC array to the full length with the tag at the front, and arraycopy
        // then fills the ciphertext in behind it.
        byte[] rawSession = Arrays.copyOf(hmac, encryptedData.length + hmac.length);
        System.arraycopy(encryptedData, 0, rawSession, hmac.length, encryptedData.length);

        return Base64.encodeBase64String(rawSession);
    }

    /**
     * Produces bare Base64 ciphertext with no HMAC prefix, the layout decryptString expects for
     * LegacyNoHMAC.
     */
    protected static String legacyEncryptString(String data, byte[] key, byte[] hmacKey)
            throws Exception
    {
        if ((key == null) || (key.length == 0))
            throw new ApiException("Cannot encrypt data because the encryption key is empty");

        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, MAX_AES_KEY_LENGTH), ENCRYPTION_ALGORITHM);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(key, MAX_AES_KEY_LENGTH, 32));

        Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

        byte[] encryptedData = cipher.doFinal(data.getBytes());

        return Base64.encodeBase64String(encryptedData);
    }


    /**
     * Splits off the first hmacLength bytes as the tag, recomputes the HMAC over the rest, and
     * decrypts only if the two match. Input shorter than hmacLength makes the second copyOfRange
     * throw, which deserialize reports through its general catch.
     */
    protected static String decryptString(String encryptedData, byte[] key, byte[] hmacKey, SessionFormat format) throws Exception
    {
        if ((key == null) || (key.length == 0))
            throw new ApiException("Cannot decrypt data because the encryption key is empty");

        byte[] rawSession = Base64.decodeBase64(encryptedData);

        // The tag is 20 bytes for HmacSHA1 and otherwise ApiUtils.getHmacLength(), which is 32 for
        // HmacSHA256.
        int hmacLength = format == SessionFormat.LegacySHA1HMAC ? Mac.getInstance(SHA1HMAC_ALGORITHM).getMacLength() : ApiUtils.getHmacLength();
        byte[] hmac = Arrays.copyOfRange(rawSession, 0, hmacLength);
        byte[] sessionJson = Arrays.copyOfRange(rawSession, hmacLength, rawSession.length);
        byte[] expectedHmac;
        switch (format) {
            case LegacySHA1HMAC:
                expectedHmac = ApiUtils.calculateHmac(sessionJson, hmacKey, SHA1HMAC_ALGORITHM);
                break;
            // The split made above is thrown away here, and the whole decoded input is treated as
            // ciphertext.
            case LegacyNoHMAC:
                expectedHmac = null;
                sessionJson = rawSession;
                break;
            case Standard:
                expectedHmac = ApiUtils.calculateHmac(sessionJson, hmacKey);
                break;
            default:
                throw new Exception("Unsupported session format: " + format);
        }
        // expectedHmac is null only for LegacyNoHMAC, which skips verification;
        // MessageDigest.isEqual compares the full arrays.
        if (expectedHmac != null && !MessageDigest.isEqual(hmac, expectedHmac))
            throw new InvalidHMACException("Invalid session HMAC");

        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, MAX_AES_KEY_LENGTH), ENCRYPTION_ALGORITHM);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(Arrays.copyOfRange(key, MAX_AES_KEY_LENGTH, 32));

        Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

        // A wrong key or a damaged ciphertext normally makes doFinal throw a padding exception.
        byte[] decryptedData = cipher.doFinal(sessionJson);

        return new String(decryptedData);
    }

    public UUID getUserId()
    {
        return userId;
    }

    /**
     * Loads the user from userId once and caches it. If the lookup yields null the field stays
     * null, so the next call queries again; with neither user nor id it returns null.
     */
    public RBACUser getUser() throws MissingConfigurationException, CassandraException
    {
        if (user == null && userId != null)
        {
            user = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUser(userId);
        }

        return user;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Strictly before expiry: with expiry 2800 the session is valid at second 2799 and invalid
     * from 2800 on.
     */
    public boolean isValid()
    {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) < expiry;
    }

    public long getExpiry()
    {
        return expiry;
    }

    /**
     * Uses the absolute ttl and only ever moves expiry later, capped by maxExpiry when one is set.
     * Example: at second 2000 with ttl 1800 the candidate is 3800; an expiry of 2800 with a
     * maxExpiry of 3000 becomes 3000.
     */
    public void extend(long ttlSeconds)
    {
        long extendedExpiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + Math.abs(ttlSeconds);
        if (extendedExpiry > this.expiry)
        {
            this.expiry = maxExpiry != null ? Math.min(extendedExpiry, maxExpiry) : extendedExpiry;
        }
    }

    /**
     * Sets expiry to now minus the absolute ttl when that is earlier, so right after the call
     * isValid returns false in every case; an already earlier expiry is left as is.
     */
    public void decrease(long ttlSeconds)
    {
        long extendedExpiry = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Math.abs(ttlSeconds);
        if (extendedExpiry < this.expiry)
        {
            this.expiry = extendedExpiry;
        }
    }

    /**
     * Any non-null cache answers on its own, even an empty one, so cached ids can differ from the
     * user's current capabilities until refreshCapabilities runs. Only a null cache falls back to
     * loading the user.
     */
    public boolean hasCapability(Capability capability) throws CassandraException, MissingConfigurationException,
            RBACException
    {
        if (cachedAccessPrivileges != null)
        {
            return cachedAccessPrivileges.contains(capability.getId());
        }
        RBACUser user = getUser();
        if (user == null)
        {
            logger.error("Cannot check session capability for " + capability.getId() + ". There is no user information in the session.");
            return false;
        }
        return user.hasCapability(capability);
    }
}
