/*
 * Maps generated six-character short names to stored URLs in a Cassandra table whose rows expire.
 * shortenUrl draws random names from lower-case letters and digits and stores each with a
 * conditional insert until one is free, giving up after five tries. getRedirect looks a name up
 * and, on a hit, writes the same row again so its expiry restarts. Both paths use the column and
 * table definitions held in the static fields, and the lookup uses the read profile set in the
 * constructor.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.net.URI;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ShortUrlDAO extends CassandraClient {

    // Short name is being used as id here.
    private static final CassandraDSL.Column SHORT_NAME = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column REDIRECT = new CassandraDSL.Column("redirect");

    private static final CassandraDSL.Column[] ALL = {SHORT_NAME, REDIRECT};

    private static final CassandraDSL.Table SHORT_URL_TBL = new CassandraDSL.Table("short_urls", ALL);

    /**
     * Three 31-day months, which is 93 days or 8,035,200 seconds, used both for new rows and for
     * refreshed ones.
     */
    protected static final int DEFAULT_SHORT_URL_TTL_SECS = (int) TimeUnit.DAYS.toSeconds(3 * 31);
    // Lower-case letters and digits only.
    private final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final int SIZE_ALPHABET = ALPHABET.length();
    /*
        6 chars alphabet with all digits has the total capacity of 2 176 782 336 unique short names
     */
    private final int SHORT_LEN = 6;

    public ShortUrlDAO() {
        super(builder()
                .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
    }

    public String getRedirect(String shortName) throws CassandraException {
        // A null or empty name skips the query and yields null, the same result as a name with no
        // row.
        if (StringUtils.notEmpty(shortName)) {
            ResultSet results = select(REDIRECT).from(SHORT_URL_TBL).where(SHORT_NAME.eq(shortName)).exec();
            // The name is the key, so at most one row comes back; an unknown or expired name gives
            // null.
            Row row = results.one();
            if (row != null) {
                // The URL read here is written back under the same key, so the refreshed row keeps
                // its value and only its expiry changes.
                String longUrl = row.getString(REDIRECT.getName());
                // Every time you address a shorturl it gets a full TTL bump
                insert.into(SHORT_URL_TBL, ALL).values(shortName, longUrl).usingTtl(DEFAULT_SHORT_URL_TTL_SECS).exec();
                return longUrl;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String shortenUrl(String longUrl) throws CassandraException, Exception {
        return shortenUrl(longUrl, DEFAULT_SHORT_URL_TTL_SECS);
    }

    public String shortenUrl(String longUrl, int timeToLiveSecs) throws CassandraException, Exception {
        URI uri = new URI(longUrl);
        // Only relative URIs are stored; an absolute one goes to the else branch and raises an
        // exception with a localized message. A string that URI cannot parse fails earlier with
        // URISyntaxException.
        if (!uri.isAbsolute()) {
            // Collisions between generated short names are possible but rare, so tries 5 times
            int maxTry = 5;
            for (int i = 0; i < maxTry; i++) {
                String shortName = generateShortName();
                // The conditional insert claims a name in one step: if a row already holds it,
                // wasApplied is false and the existing mapping is left as it was.
                ResultSet result = insert.into(SHORT_URL_TBL, ALL).values(shortName, longUrl)
                        .ifNotExists().usingTtl(timeToLiveSecs).exec();
                if (result.wasApplied()) {
                    return shortName;
                } else {
                    logger.warn("Attempt #" + i + ". Generated short name " + shortName + " is used already.");
                }
            }
            logger.error("Failed to find unused short name. Tried " + maxTry + " times and detected collisions.");
            // After five collisions the caller gets null rather than an exception.
            return null;
        } else {
            throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.database.dao.ShortUrlDAO.noAbsoluteUrl"));
        }
    }


    /**
     * Each of the six positions is drawn independently and uniformly from the 36 characters, so
     * one fixed name is hit with chance 1 in 36^6 per draw.
     */
    private String generateShortName() {
        String shortName = new String();
        Random random = new Random();
        for (int i = 0; i < SHORT_LEN; i++) {
            shortName += ALPHABET.charAt(random.nextInt(SIZE_ALPHABET));
        }
        return shortName;
    }


}
