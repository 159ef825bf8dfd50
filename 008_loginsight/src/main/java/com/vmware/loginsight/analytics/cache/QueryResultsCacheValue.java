/*
 * Stores query results in the cache as Thrift compact-protocol bytes, compressed only when that
 * saves space, together with endIndex, and turns them back into a QueryResultsValue on demand.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.repository.LogCompressor;

import java.io.Serializable;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

public class QueryResultsCacheValue implements Serializable {

    private static final long   serialVersionUID                     = 1L;

    // Only compress if the input is at least 8KB
    protected static final int  MIN_COMPRESSIBLE_CACHE_VALUE_SIZE    = 8 * 1024;

    public final int            endIndex;
    public final byte[]         results;
    public final boolean        compressed;

    public QueryResultsCacheValue(QueryResultsValue value) throws TException {
        this.endIndex = value.endIndex;
        TSerializer ser = new TSerializer(new TCompactProtocol.Factory());
        byte[] serialized = ser.serialize(value.results);
        byte[] compacted = null;

        boolean compressed = false;
        // Only inputs of 8192 bytes or more are compressed, and the compressed form is kept only
        // when strictly smaller: 10,000 bytes shrinking to 3,000 are stored compressed, while
        // 5,000 bytes are never tried.
        if (serialized.length >= MIN_COMPRESSIBLE_CACHE_VALUE_SIZE) {
            compacted = LogCompressor.compress(serialized);
            if (compacted != null && compacted.length < serialized.length) {
                compressed = true;
            }
        }
        this.compressed = compressed;
        this.results = this.compressed ? compacted : serialized;
    }

    public QueryResultsValue toValue() throws TException {
        byte[] serialized = compressed ? LogCompressor.decompress(results) : results;
        // A null decompression result becomes a TException, which QueryResultsCache logs before
        // returning null.
        if (serialized == null) {
            throw new TException("Could not decompress query results cache value");
        }
        TDeserializer deserializer = new TDeserializer(new TCompactProtocol.Factory());
        // Each call builds a new SearchResults, so callers may alter the returned value without
        // affecting the stored bytes.
        SearchResults r = new SearchResults();
        deserializer.deserialize(r, serialized);
        return new QueryResultsValue(r, endIndex);
    }

}
