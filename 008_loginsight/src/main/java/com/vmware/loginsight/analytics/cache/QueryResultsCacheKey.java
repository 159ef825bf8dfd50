/*
 * Builds a compact cache key from the MD5 digest of the query text, the bucket UUID and the index
 * generation, so equality and hashing compare only the 16-byte checksum. A change in any of the
 * three gives a different key, and bucketIdHash is carried alongside but plays no part in equals
 * or hashCode.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.StringUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class QueryResultsCacheKey implements Serializable {
    private static final long serialVersionUID = 1L;

    public final byte[] checksum;
    
    /**
     * Holds the value of bucketIdHashCode for the key's bucket, set once in the constructor.
     */
    public int bucketIdHash;

    public QueryResultsCacheKey(QueryResultsKey key) {
        /*
         * The key is a short MD5 checksum of the query, the bucket id and the
         * index generation. Collisions are possible but very unlikely.
         */
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII queries
            // depends on that setting.
            byte[] buffer = key.query.getBytes();
            digest.update(buffer, 0, buffer.length);
            buffer = key.bucketId.getUuid().getBytes();
            digest.update(buffer, 0, buffer.length);
            // The generation is fed as 8 big-endian bytes; putLong(258) gives 00 00 00 00 00 00 01
            // 02.
            buffer = putLong(key.indexGenver);
            digest.update(buffer, 0, buffer.length);

            checksum = digest.digest();
            bucketIdHash = bucketIdHashCode(key.bucketId);
        } catch (NoSuchAlgorithmException e) {
            // Shouldn't happen.
            throw new IllegalStateException("MD5 digest algorithm not available");
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(checksum);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QueryResultsCacheKey)) {
            return false;
        }

        QueryResultsCacheKey that = (QueryResultsCacheKey) obj;
        return Arrays.equals(checksum, that.checksum);
    }

    @Override
    public String toString() {
        return StringUtils.byteArrayToHexString(checksum);
    }

    private byte[] putLong(long value) {
        byte[] array = new byte[8];
        array[0] = (byte) (0xFF & (value >> 56));
        array[1] = (byte) (0xFF & (value >> 48));
        array[2] = (byte) (0xFF & (value >> 40));
        array[3] = (byte) (0xFF & (value >> 32));
        array[4] = (byte) (0xFF & (value >> 24));
        array[5] = (byte) (0xFF & (value >> 16));
        array[6] = (byte) (0xFF & (value >> 8));
        array[7] = (byte) (0xFF & value);
        return array;
    }
    
    public static int bucketIdHashCode(BucketId bucketId)
    {
    	return string2Int(bucketId.getUuid());
    }
    
    /***
     * Computes a polynomial hash of a String. s must not be null.
     *
     * @param s
     *            the String to hash
     * @return the hash of s
     */
    protected static int string2Int(String s) 
    {
        // Starts at 17 and multiplies by 37 per character, with silent int overflow on long
        // strings; "ab" gives (17*37+97)*37+98 = 26960.
        int code = 17;
        for (int i = 0; i < s.length(); i++) 
            code = code * 37 + s.charAt(i);
        return code;
    }
    
}
