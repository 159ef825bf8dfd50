/*
 * Maps randomly generated six-character names to long URLs in the short_urls Cassandra table, and
 * each row expires after a time to live. shortenUrl rejects absolute URIs, then tries up to five
 * fresh names, inserting each one only if that name is not already taken. getRedirect looks a name
 * up and writes the row back so that its expiry starts again.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.net.URI;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public class ShortUrlDAO extends CassandraClient {
    private static final CassandraDSL.Column       SHORT_NAME      = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column       REDIRECT        = new CassandraDSL.Column("redirect");
    private static final CassandraDSL.Column[]     ALL             = new CassandraDSL.Column[]{SHORT_NAME, REDIRECT};
    private static final CassandraDSL.Table        SHORT_URL_TBL   = new CassandraDSL.Table("short_urls", ALL);

    /**
     * 93 days is 93 × 86,400 = 8,035,200 seconds; it is the expiry used by the refresh in
     * getRedirect and by the one-argument shortenUrl.
     */
    protected static final int                     DEFAULT_SHORT_URL_TTL_SECS = (int) TimeUnit.DAYS.toSeconds(93);

    /**
     * 36 symbols over SHORT_LEN = 6 positions give 36^6 = 2,176,782,336 possible names.
     */
    private final String                           ALPHABET        = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final int                              SIZE_ALPHABET   = ALPHABET.length();
    private final int                              SHORT_LEN       = 6;

    /**
     * Static, so one generator is shared by every instance and supplies all name characters.
     */
    private static final SecureRandom              RANDOM          = new SecureRandom();

    public ShortUrlDAO() {
        super(null, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
                Policies.defaultRetryPolicy());
    }

    /**
     * Returns the long URL stored for the short name, or null if there is none.
     */
    public String getRedirect(String shortName) throws CassandraException {
        String longUrl = null;
        // Only names that pass StringUtils.notEmpty are queried; any other name yields null
        // without touching the table.
        if (StringUtils.notEmpty(shortName)) {
            ResultSet results = select(REDIRECT).from(SHORT_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
            Row       row     = results.one();

            if (row != null) {
                // Writing the same pair back with the default TTL restarts its expiry, so a link
                // resolved at least once every 93 days is kept; this also replaces any custom TTL
                // the row was created with.
                longUrl = row.getString(REDIRECT.getName());
                //Refresh the TTL whenever this short url is resolved
                insert.into(SHORT_URL_TBL, ALL).values(shortName, longUrl).usingTtl(DEFAULT_SHORT_URL_TTL_SECS).exec();
            }
        }
        return longUrl;
    }

    /**
     * Generate a short URL from the long URL.
     */
    public String shortenUrl(String longUrl) throws CassandraException, Exception {
        return shortenUrl(longUrl, DEFAULT_SHORT_URL_TTL_SECS);
    }

    /**
     * Generate a short URL from the long URL.
     * timeToLiveSecs - how long the generated short URL is kept
     */
    public String shortenUrl(String longUrl, int timeToLiveSecs) throws CassandraException, Exception {

        // Absolute URLs are rejected.
        URI uri = new URI(longUrl);
        // new URI has already thrown URISyntaxException for text that is not a valid URI; only
        // relative references such as /dashboard?x=1 are stored, and anything with a scheme
        // reaches the exception below.
        if (!uri.isAbsolute()) {
            // Attempt to generate an unused short name, retrying a limited number of times on collisions.
            int MAX_TIMEOUT = 5;

            for (int i = 0; i < MAX_TIMEOUT; i++) {
                String shortName = generateShortName();
                // ifNotExists makes this a conditional insert, so an existing row with that name
                // is left untouched and wasApplied reports false.
                ResultSet result = insert.into(SHORT_URL_TBL, ALL).values(shortName, longUrl).ifNotExists().usingTtl(timeToLiveSecs).exec();
                if (result.wasApplied()) {
                    return shortName;
                } else {
                    // i counts from 0, so the attempts are logged as #0 through #4.
                    logger.warn("Attempt #" + i + ". Generated short name " + shortName + " is used already.");
                }
            }

            // Error path.
            logger.error("Failed to find unused short name. Tried " + MAX_TIMEOUT + " times and detected collisions.");
            // All five names collided; the caller gets null rather than an exception.
            return null;

        } else {
            throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.database.dao.ShortUrlDAO.noAbsoluteUrl", new Object[0]));
        }

    }

    private String generateShortName() {
        String shortName = "";

        // Each position is drawn independently, so letters and digits may repeat, e.g. a0a0zz.
        for (int i = 0; i < SHORT_LEN; i++) {
            shortName += ALPHABET.charAt(RANDOM.nextInt(SIZE_ALPHABET));
        }

        return shortName;
    }
}
