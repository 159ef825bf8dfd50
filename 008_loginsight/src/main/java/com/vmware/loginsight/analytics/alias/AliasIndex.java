/*
 * Keeps a Lucene index of alias pairs, each equating a key field and value with an alias field and
 * value, and answers lookups from either side. Adding a pair writes one document: the lowercased
 * values are indexed under the lowercased field names, so a term query on either field finds it,
 * and the original strings are stored under reserved names for output. aliasFieldsMap records
 * which field names take part and gates every lookup; it is rebuilt from the index when the index
 * is opened. Searches go through an NRTManager whose daemon thread reopens searchers. commit waits
 * for that reopen and then empties the Caffeine cache that getAliases fills per field and search
 * value.
 */
package com.vmware.loginsight.analytics.alias;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.indexing.CustomCodec;
import com.vmware.loginsight.indexing.analysis.AnalyzerConfig;
import com.vmware.loginsight.indexing.analysis.LogMessageAnalyzer;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.GroupByExpr;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NRTManager;
import org.apache.lucene.search.NRTManagerReopenThread;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.util.Bits;

public class AliasIndex implements AliasIndexMBean  {
    /* Metrics */
    private static final Meter aliasIndexSize = makeRateMeter("alias-index-entries");
    private static final Meter aliasIndexQueries = makeRateMeter("alias-index-queries");
    private static final Meter aliasIndexQueryResults = makeRateMeter("alias-index-query-results");
    private static final Meter aliasIndexFieldQueries = makeRateMeter("alias-index-field-queries");
    /**
     * Upper bound on cached lookup results, with one entry per field and search value.
     */
    static final int MAX_CACHE_ENTRIES = 10000;

    private static Meter makeRateMeter(String name) {
        return LogInsightMetrics.getInstance().createMeter(AliasIndex.class, name, "rate", TimeUnit.SECONDS);
    }

    private static Histogram makeHistogram(String name) {
        return LogInsightMetrics.getInstance().createHistogram(AliasIndex.class, name);
    }

    /**
     * Query time in ms per index query and per field-map lookup. getDocumentFromIndex records a
     * time only for queries that actually reach Lucene.
     */
    private final Histogram aliasIndexQueryTimeMs = makeHistogram("alias-index-query-time-ms");
    private final Histogram aliasIndexFieldQueryTimeMs = makeHistogram("alias-index-field-query-time-ms");

    /* Reader/writer */

    private IndexWriter writer = null;

    /**
     * The NRT manager hands out searchers over the tracking writer, and the reopen thread
     * refreshes them in the background.
     */
    private NRTManager.TrackingIndexWriter trackingWriter;
    private NRTManager nrtManager;
    private NRTManagerReopenThread reopenThread;

    /**
     * Reserved stored-field names holding each pair's original, un-lowercased strings. Only these
     * are returned to callers; the indexed copies are lowercased and not stored.
     */
    private static final String KEYFIELD = "__keyField";
    private static final String KEYVALUE = "__keyValue";
    private static final String ALIASFIELD = "__aliasField";
    private static final String ALIASVALUE = "__aliasValue";

    /**
     * Maps a lowercased field name to its (key field, alias field) pair, entered under both names.
     * A later pair using the same field name replaces the earlier mapping.
     */
    ConcurrentHashMap<String, Pair<String, String>> aliasFieldsMap = new ConcurrentHashMap<>();

    /**
     * Cache key built from the field and search value exactly as passed, without lowercasing, so
     * Host and host are cached separately even though they run the same query.
     */
    class AliasKey extends Pair<String, String> {
        public AliasKey(String keyField, String keyValue) {
            super(keyField, keyValue);
        }
    }

    class AliasEntry {
        final String keyField;
        final String keyValue;
        final String aliasField;
        final String aliasValue;

        AliasEntry(String keyField, String keyValue, String aliasField, String aliasValue) {
            this.keyField = keyField;
            this.keyValue = keyValue;
            this.aliasField = aliasField;
            this.aliasValue = aliasValue;
        }
    }

    /**
     * Holds lookup results per AliasKey; the whole cache is dropped on commit and on close.
     */
    private Cache<AliasKey, List<AliasEntry>> aliasCache = Caffeine.newBuilder().maximumSize(MAX_CACHE_ENTRIES).build();

    public AliasIndex() throws IOException {
        initIndex(null);
    }

    public AliasIndex(String path) throws IOException {
        initIndex(path);
    }

    interface IDocumentActor {
        void onDocument(Document doc) throws IOException;
    }

    interface IGroupByFieldActor {
        void onGroupByField(int index, GroupByExpr.GroupField field);
    }

    public interface IAliasFieldActor {
        void onAliasField(String keyField, String aliasField);
    }

    /**
     * Receives the stored strings in key-then-alias order, whichever side of the pair the search
     * matched.
     */
    public interface IAliasActor {
        void onAlias(String keyField, String keyValue, String aliasField, String aliasValue) throws IOException;
    }

    /**
     * Hands each hit's stored document to an IDocumentActor in doc-id order, since out-of-order
     * delivery is refused.
     */
    class AliasCollector extends Collector {
        private final IDocumentActor actor;
        private final IndexSearcher searcher;
        private Scorer scorer;
        int docBaseId;

        public AliasCollector(IndexSearcher searcher, IDocumentActor actor) {
            this.searcher = searcher;
            this.actor = actor;
        }

        @Override
        public boolean acceptsDocsOutOfOrder() {
            return false;
        }

        @Override
        public void setScorer(Scorer scorer) throws IOException {
            this.scorer = scorer;
        }

        @Override
        public void setNextReader(AtomicReaderContext c) throws IOException {
            // Hits arrive as segment-relative ids; adding the segment's docBase turns them into
            // ids of the whole reader.
            docBaseId = c.docBase;
        }

        @Override
        public void collect(int i) throws IOException {
            aliasIndexQueryResults.mark();
            // For example, doc 4 in a segment starting at 100 loads document 104 from the
            // top-level reader.
            Document d = searcher.getIndexReader().document(i + docBaseId);
            scorer.score();
            actor.onDocument(d);
        }
    }

    /*** Management functions ***/
    @Override
    public void clearAliases() throws IOException {
        // The field map is emptied at once, so lookups stop immediately for every field. The
        // deletion reaches searchers, and the lookup cache is emptied, only after commit().
        writer.deleteAll();
        aliasFieldsMap.clear();
        // Marking the negated count returns the meter's total to zero, so it keeps acting as an
        // entry count.
        aliasIndexSize.mark(0 - aliasIndexSize.count());
    }

    @Override
    public void addAlias(String keyField, String keyValue, String aliasField, String aliasValue) throws IOException {
        // Adds without committing. A background reopen may make the pair searchable, but cached
        // lookups keep their old lists until commit().
        addAliasAndCommit(keyField, keyValue, aliasField, aliasValue, false);
    }


    @Override
    public void addAliasAndCommit(String keyField, String keyValue, String aliasField, String aliasValue) throws IOException {
        addAliasAndCommit(keyField, keyValue, aliasField, aliasValue, true);
    }

    /**
     * For example, (Host, Web1, IP, A1) indexes host=web1 and ip=a1 and stores the four originals,
     * so searching host for web1 or ip for a1 returns Host:Web1 => IP:A1. Null arguments throw
     * NullPointerException from toLowerCase before anything is written.
     */
    public void addAliasAndCommit(String keyField, String keyValue, String aliasField, String aliasValue, boolean commit) throws IOException {
        Document aliasDoc = new Document();
        String lowerKeyField = keyField.toLowerCase();
        String lowerAliasField = aliasField.toLowerCase();

        Pair<String, String> keyAliasMapping = new Pair<>(lowerKeyField, lowerAliasField);
        // The field map is updated before the write, so a failed addDocument still leaves both
        // field names registered.
        aliasFieldsMap.put(lowerKeyField, keyAliasMapping);
        aliasFieldsMap.put(lowerAliasField, keyAliasMapping);

        // StringField indexes the whole lowercased value as one untokenized term, which is what
        // the wildcard term in getDocumentFromIndex matches against.
        aliasDoc.add(new StringField(lowerKeyField, keyValue.toLowerCase(), Field.Store.NO));
        aliasDoc.add(new StringField(lowerAliasField, aliasValue.toLowerCase(), Field.Store.NO));
        aliasDoc.add(new StringField(KEYFIELD, keyField, Field.Store.YES));
        aliasDoc.add(new StringField(KEYVALUE, keyValue, Field.Store.YES));
        aliasDoc.add(new StringField(ALIASFIELD, aliasField, Field.Store.YES));
        aliasDoc.add(new StringField(ALIASVALUE, aliasValue, Field.Store.YES));

        writer.addDocument(aliasDoc);

        if (commit) {
            commit();
        }

        // The meter is marked only after the write, and the commit if requested, succeed. A
        // duplicate pair is counted again, because nothing deduplicates on add.
        aliasIndexSize.mark(1);
    }

    @Override
    public void commit() throws IOException {
        writer.commit();
        // Blocks until a reopened searcher covering the tracking writer's current generation is
        // available.
        nrtManager.waitForGeneration(trackingWriter.getGeneration());
        // The cache is emptied only after the reopen. Emptying it earlier would let a concurrent
        // lookup refill it from the stale searcher.
        aliasCache.invalidateAll();
    }

    @Override
    public String getUniqueAliases(long maxAliases) throws IOException {
        final StringBuilder alias = new StringBuilder();
        // Each line reads keyField:keyValue => aliasField:aliasValue; an empty index gives an
        // empty string.
        getUniqueAliases((kf, vf, af, av) -> {
            alias.append(String.format("%s:%s => %s:%s\n", kf, vf, af, av));
        }, maxAliases);

        return alias.toString();
    }

    @Override
    public String getAlias(String keyField, String keyValueSearch) throws IOException {
        final StringBuilder alias = new StringBuilder();
        getAliases(keyField, keyValueSearch, (kf, vf, af, av) -> {
            alias.append(String.format("%s:%s => %s:%s\n", kf, vf, af, av));
        });

        return alias.toString();
    }

    @Override
    public String getAliasFields(String keyField) throws IOException {
        final StringBuilder aliasField = new StringBuilder();
        getAliasFields(keyField, (kf, vf) -> {aliasField.append(String.format("%s => %s\n", kf, vf));});

        return aliasField.toString();
    }

    /*** Search functions ***/
    public void getAliases(String keyField, String keyValueSearch, final IAliasActor actor) throws IOException {
        // An unknown field name returns nothing, without querying Lucene or touching the cache.
        if (!aliasFieldsMap.containsKey(keyField.toLowerCase())) {
            return;
        }

        // On a miss, the loader runs the query and caches the resulting list; an empty list is
        // cached too.
        List<AliasEntry> aliases = aliasCache.get(new AliasKey(keyField, keyValueSearch), key -> getAliasListFromIndex(keyField, keyValueSearch));

        // The loader turns an IOException into null, which Caffeine does not store. The query is
        // then rerun directly, so its IOException reaches the caller.
        if (aliases == null) {
            getAliasesFromIndex(keyField, keyValueSearch, actor);
        } else {
            for (AliasEntry alias : aliases) {
                actor.onAlias(alias.keyField, alias.keyValue, alias.aliasField, alias.aliasValue);
            }
        }
    }

    private List<AliasEntry> getAliasListFromIndex(String keyField, String keyValueSearch) {
        try {
            List<AliasEntry> gatheredAliases = new ArrayList<>();
            getAliasesFromIndex(keyField, keyValueSearch, (kf, kv, af, av) -> {
                gatheredAliases.add(new AliasEntry(kf, kv, af, av));
            });
            return gatheredAliases;
        } catch (IOException e) {
            return null;
        }
    }

    private void getAliasesFromIndex(String keyField, String keyValueSearch, final IAliasActor actor) throws IOException {
        getDocumentFromIndex(keyField, keyValueSearch, doc -> {
            // Reads the stored original values, not the lowercased indexed ones.
            actor.onAlias(doc.getField(KEYFIELD).stringValue(), doc.getField(KEYVALUE).stringValue(),
                    doc.getField(ALIASFIELD).stringValue(), doc.getField(ALIASVALUE).stringValue());
        });
    }

    public void getUniqueAliases(final IAliasActor actor, long max) throws IOException {
        // The reader's reference count is raised by hand around the scan. If it cannot be raised,
        // the searcher is released and nothing is reported.
        final IndexSearcher searcher = nrtManager.acquire();

        final IndexReader reader = searcher.getIndexReader();
        // We don't have a DirectoryReader, which does reference count (does it?)
        // so manually increase the reader ref.
        if (reader == null || !reader.tryIncRef()) {
            nrtManager.release(searcher);
            return;
        }

        try {

            Map<String, Document> uniqueKeys = new HashMap<>();
            Map<String, Document> uniqueAliasKeys = new HashMap<>();
            final Bits liveDocs = MultiFields.getLiveDocs(reader);
            // Scans every doc id from the highest down and skips deleted ones; liveDocs is null
            // when the index has no deletions.
            for (int i = reader.maxDoc() - 1; i >= 0; i--) {
                if (liveDocs != null && !liveDocs.get(i))
                    continue;

                Document doc = reader.document(i);
                // Host:Web1 => IP:A1 and Host:Web1 => IP:B2 share the key Host::Web1::IP, so only
                // the one reached first, the higher doc id, is kept. Keys use the stored original
                // case, so Host::Web1 and host::web1 differ.
                String uniqueKey = buildAliasKey(doc.getField(KEYFIELD).stringValue(),
                        doc.getField(KEYVALUE).stringValue(), doc.getField(ALIASFIELD).stringValue());
                String uniqueAliasKey = buildAliasKey(doc.getField(ALIASFIELD).stringValue(),
                        doc.getField(ALIASVALUE).stringValue(), doc.getField(KEYFIELD).stringValue());

                // A doc is kept only if neither its forward key nor its alias-side key was seen
                // before. Both maps gain entries together, so a skipped doc adds to neither.
                if (!(uniqueKeys.containsKey(uniqueKey) || uniqueAliasKeys.containsKey(uniqueAliasKey))) {
                    uniqueKeys.put(uniqueKey, doc);
                    uniqueAliasKeys.put(uniqueAliasKey, doc);
                }
            }

            // Emits at most max entries, in HashMap order, which is unspecified. With count++ <
            // max, a max of 2 emits two entries, and a max of zero or less emits none.
            int count = 0;
            Iterator it = uniqueKeys.entrySet().iterator();
            while (it.hasNext() && (count++ < max)) {
                Map.Entry pair = (Map.Entry) it.next();
                Document doc = (Document)pair.getValue();
                actor.onAlias(doc.getField(KEYFIELD).stringValue(), doc.getField(KEYVALUE).stringValue(),
                        doc.getField(ALIASFIELD).stringValue(), doc.getField(ALIASVALUE).stringValue());
            }
        } finally {
            // Decrease net ref-count
            reader.decRef();
            nrtManager.release(searcher);
        }
    }

    private String buildAliasKey (String field, String value, String otherField) {
        return String.format("%s::%s::%s", field, value, otherField);
    }

    private void getDocumentFromIndex(String keyField, String keyValueSearch, IDocumentActor actor) throws IOException {
        long start = System.currentTimeMillis();

        // Both early returns skip the query metrics; the empty-writer check also avoids acquiring
        // a searcher.
        if (!aliasFieldsMap.containsKey(keyField.toLowerCase())) {
            return;
        }

        if (writer.numDocs() < 1) {
            return;
        }

        // The term targets the indexed field named after the lowercased key field, so either side
        // of a pair can be searched. A * or ? in the search value acts as a wildcard.
        final Term t = new Term(keyField.toLowerCase(), keyValueSearch.toLowerCase());
        final Query q = new WildcardQuery(t);

        // The searcher is released in finally, so an exception from the actor does not leak it.
        final IndexSearcher searcher = nrtManager.acquire();

        try {
            searcher.search(q, new AliasCollector(searcher, actor));
        } finally {
            nrtManager.release(searcher);
        }

        aliasIndexQueries.mark();
        aliasIndexQueryTimeMs.update(System.currentTimeMillis() - start);
    }

    void getAliasFields(String keyField, final IAliasFieldActor actor) throws IOException {
        long start = System.currentTimeMillis();

        // Yields at most one pair, the mapping last stored under this name. For example, after
        // Host=>IP and then Host=>Name, asking for host gives host => name, while ip still gives
        // host => ip.
        Pair<String, String> keyAliasMapping = aliasFieldsMap.get(keyField.toLowerCase());
        if (keyAliasMapping != null) {
            actor.onAliasField(keyAliasMapping.first, keyAliasMapping.second);
        }

        aliasIndexFieldQueries.mark();
        aliasIndexFieldQueryTimeMs.update(System.currentTimeMillis() - start);
    }

    /**
     * Rebuilds aliasFieldsMap from the stored field names when the index is opened. It walks doc
     * ids upward, so later documents overwrite earlier mappings, as live adds do.
     */
    private void populateFieldMap () throws IOException {
        final IndexSearcher searcher = nrtManager.acquire();

        final IndexReader reader = searcher.getIndexReader();
        // We don't have a DirectoryReader, which does reference count (does it?)
        // so manually increase the reader ref.
        if (reader == null || !reader.tryIncRef()) {
            nrtManager.release(searcher);
            return;
        }

        try {
            final Bits liveDocs = MultiFields.getLiveDocs(reader);
            for (int i = 0, max = reader.maxDoc(); i < max; i++) {
                if (liveDocs != null && !liveDocs.get(i))
                    continue;

                Document doc = reader.document(i);
                String keyField = doc.getField(KEYFIELD).stringValue().toLowerCase();
                String aliasField = doc.getField(ALIASFIELD).stringValue().toLowerCase();

                Pair<String, String> keyAliasMapping = new Pair<>(keyField, aliasField);
                aliasFieldsMap.put(keyField, keyAliasMapping);
                aliasFieldsMap.put(aliasField, keyAliasMapping);
            }
        } finally {
            // Decrease net ref-count
            reader.decRef();
            nrtManager.release(searcher);
        }
    }

    private void initIndex (String path) throws IOException {
        Directory directory;
        // A null path keeps the index in memory only. Otherwise a memory-mapped directory at that
        // path persists it, and populateFieldMap reloads it later.
        if (path == null) {
            directory = Directories.openRAMDirectory();
        } else {
            directory = new MMapDirectory(new File(path));
        }
        writer = new IndexWriter(directory,
                new IndexWriterConfig(AnalyzerConfig.LUCENE_VERSION, new LogMessageAnalyzer()).setCodec(new CustomCodec()));

        trackingWriter = new NRTManager.TrackingIndexWriter(writer);

        // With no searcher factory given, the manager builds default searchers.
        nrtManager =  new NRTManager(trackingWriter, null);
        // The reopen thread aims to keep searchers at most 30 s stale, and 0.01 s when a caller
        // waits on a generation, as commit does. As a daemon thread, it does not keep the JVM
        // alive.
        reopenThread = new NRTManagerReopenThread(nrtManager, 30, 0.01);
        reopenThread.setName("Alias Index Reopen Thread");
        reopenThread.setDaemon(true);
        reopenThread.start();

        // Needs the NRT manager built above, because it scans through an acquired searcher.
        populateFieldMap();
    }

    public void close() throws IOException {
        // Shuts down in order: the reopen thread, then the manager, then the writer it reads from.
        // An uninitialized writer skips all three.
        if (writer != null) {
            reopenThread.close();
            nrtManager.close();
            writer.close();
        }
        aliasCache.invalidateAll();
    }
}
