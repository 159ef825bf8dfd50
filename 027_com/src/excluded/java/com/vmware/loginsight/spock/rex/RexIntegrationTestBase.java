package com.vmware.loginsight.spock.rex;

import com.google.common.collect.Sets;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.cassandra.CassandraTestBase;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.tip.Tip;
import com.vmware.loginsight.spock.tip.types.Int;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.PendingEventType;
import com.vmware.loginsight.spock.util.Result;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockDataFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Collect the implementations of interfaces that the RegexLearner depends on:
 *
 *  RexManager - the RegexLearner relies on the RexManager to perform the bulk of processing.
 *  Rather than use partial mocks, this reference implementation is derived from RexManager in a few places.
 *
 *  MockClientStub - the search client.
 */
public class RexIntegrationTestBase extends CassandraTestBase {

    /**
     * Return an instrumented manager we can use to track what's going on with RexManager.
     **/
    protected static class InstrumentedRexManager extends RexManager implements AutoCloseable {
        MutableBoolean running = new MutableBoolean(false);
        MutableBoolean destroyed = new MutableBoolean(false);
        MutableBoolean learned = new MutableBoolean(false);  // a learning result arrived
        MutableObject<Pattern> pattern = new MutableObject<Pattern>(null);
        MutableObject<Exception> failure = new MutableObject<Exception>(null);

        public InstrumentedRexManager() {
            this(true);
        }

        public InstrumentedRexManager(boolean forceLearnOnNode) {

            /**
             * Lower the minimum number of messages so the small test message sets suffice.
             */
            minMessages = 5;
        }

        /**
         * Flag when the manager is operating.
         */
        @Override
        protected void handleInterruptions() {
            // This is set before delegating and never cleared, so it records that the manager
            // entered this method at least once.
            running.setValue(true);
            super.handleInterruptions();
        }

        /**
         * Flag when the worker pool is destroyed.
         */
        @Override
        protected void destroyWorkerPool() {
            destroyed.setValue(true);
            super.destroyWorkerPool();
        }

        /**
         * Record if we learned anything
         */
        @Override
        public void changed(Result<Examples<LeoGuid>, Pattern, RexException> result) {
            // The superclass handling runs first. Only finished results are recorded. pattern and
            // failure are set before learned, so a waiter that sees learned true can read both.
            super.changed(result);
            if (result.isDone()) {
                pattern.setValue(result.getResult());
                failure.setValue(result.getException());
                learned.setValue(true);
            }
        }

        @Override
        protected float getFreeCpu() {
            // The manager always sees the host as fully idle, whatever the real load is.
            return 1.0f;
        }

        @Override
        public void close() {
            // This lets try-with-resources shut the manager down.
            this.shutdown();
        }
    }

    protected static class InstrumentedRexManagerStubbedData extends InstrumentedRexManager {
        public InstrumentedRexManagerStubbedData() {
            this(true);
        }

        public InstrumentedRexManagerStubbedData(boolean forceLearnOnNode) {
            super(forceLearnOnNode);
        }

        @Override
        public SpockData getSpockData() {
            // A new mock is built on every call. Only getPendingEventTypes is stubbed, and every
            // other method returns Mockito's defaults.
            SpockData spockData = Mockito.mock(SpockData.class);

            try {
                // return one pending type
                Mockito.when(spockData.getPendingEventTypes(Matchers.anyInt(), Matchers.anyInt())).thenReturn(
                        Arrays.asList(new PendingEventType(type1, 123L, 0L, System.currentTimeMillis())));
                return spockData;
            } catch (Exception e) {
                // not supposed to happen with mock yet an exception is thrown
                throw new RuntimeException("Exception while mocking SpockData: " + e, e);
            }
        }
    }

    /**
     * Pattern 1. The words type1 and pattern1 always describe Pattern 1.
     */
    final protected String pattern1 = "^\\Qabcd\\E\\Q \\E(.*)$";
    final protected List<FieldType> fieldTypes1 = Arrays.asList((FieldType)new Int());
    /**
     * This is static so the static MockClientStub can look for it in queries.
     */
    final static protected LeoGuid type1 = new LeoGuid((short)4, 3735928559L);
    final static protected Set<String> msgs1() {
        // A new set is returned on each call, so callers may change it. Its six messages are one
        // more than the minMessages of 5 set above.
        return Sets.newHashSet("abcd 1", "abcd 2", "abcd 3", "abcd 4", "abcd 5", "abcd 6");
    }

    /**
     * Pattern 2. The word type2 always describes Pattern 2.
     */
    final static protected Long type2 = 3203391149L;
    final static protected Set<String> msgs2() {
        return Sets.newHashSet("pqrs 1", "pqrs 2", "pqrs 3", "pqrs 4", "pqrs 5", "pqrs 6");
    }

    /**
     * A stub search client returning fixed messages.
     *
     * Note: a search whose query contains no "!" is a positive view;
     * a search whose query contains "!" is a negative view.
     *
     * A consistent search returns the Pattern 1 messages for a positive type1 search or a negative search
     * of any other type, and the Pattern 2 messages otherwise.
     *
     * An inconsistent search will return every message every time.
     *
     * Results roll out in "nBatches" batches: batch k holds every nBatches-th message, starting at position k.
     */
    protected static class MockClientStub extends LogSearchMaster.Client {
        /**
         * Whether we produce matching results for each type, or all results every time.
         */
        boolean consistent;

        /**
         * Number of batches in which results roll out.
         */
        int nBatches;

        /**
         * Current batch number for positive and negative searches.
         */
        int batchNumberPos;
        int batchNumberNeg;

        public MockClientStub(boolean consistent) {
            this(1, consistent);
        }

        MockClientStub(int nBatches, boolean consistent) {
            super(null, null);
            this.consistent = consistent;
            this.nBatches = nBatches;
            reset();
        }

        public void reset() {
            resetPositives();
            resetNegatives();
        }

        public void resetPositives() {
            batchNumberPos = 0;
        }

        public void resetNegatives() {
            batchNumberNeg = 0;
        }

        public SearchResults search(SearchRequest request, long timeout) {
            String query = request.getQuery();

            boolean isType1 = query.contains(EventTypeUtil.toFieldValue(type1));
            boolean polarity = !query.contains("!");

            // When consistent, a positive search on type1 and a negative search on any other type
            // get msgs1; the other two cases get msgs2. When inconsistent, every search gets the
            // union of all 12 messages.
            Set<String> messages =
                    consistent ? isType1 ? (polarity ? msgs1() : msgs2()) : (polarity ? msgs2() : msgs1())
                               : Sets.union(msgs1(), msgs2());
            List<MessageIdTimestamp> all = new ArrayList<>(messages.size());
            for (String msg : messages) {
                all.add(new MessageIdTimestamp().setMsgContent(new LogMessage().setOriginalText(msg)));
            }

            int i = 0;
            List<MessageIdTimestamp> batch = new ArrayList<>(messages.size());
            for (MessageIdTimestamp msg : all) {
                // For example, with nBatches = 3 and six messages, batch 0 holds positions 0 and
                // 3, batch 1 holds 1 and 4, and batch 2 holds 2 and 5, in iteration order. A
                // search made after the last batch returns an empty batch.
                if (i++ % nBatches == (polarity ? batchNumberPos : batchNumberNeg)) {
                    batch.add(msg);
                }
            }

            MessageSearchResults mresults = Mockito.mock(MessageSearchResults.class);
            // The total hit count is the full set size, not the size of this batch.
            Mockito.when(mresults.getTotalHits()).thenReturn((long)messages.size());
            Mockito.when(mresults.getMsgIdsSize()).thenReturn(batch.size());
            Mockito.when(mresults.getMsgIdsIterator()).thenReturn(batch.iterator());

            SearchResults results = Mockito.mock(SearchResults.class);
            // This is evaluated before the counter advances, so it is false on the last batch.
            // With nBatches = 1 it is false on the first call.
            Mockito.when(results.isMoreToFollow()).thenReturn(polarity ? batchNumberPos < nBatches - 1
                                                                       : batchNumberNeg < nBatches - 1);
            Mockito.when(results.getMessageResults()).thenReturn(mresults);

            // Positive and negative searches advance their own batch counters independently.
            if (polarity)
                ++batchNumberPos;
            else
                ++batchNumberNeg;

            return results;
        }

        public TimeRange getTimeRange() {
            // This is the widest possible range, so no time bound excludes the stub's messages.
            return new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE);
        }
    }

    protected static class InstrumentedRexManagerStubbedDataAndSearch extends InstrumentedRexManagerStubbedData {
        MockClientStub clientStub;

        InstrumentedRexManagerStubbedDataAndSearch(boolean consistent) {
            this(new MockClientStub(consistent));
        }

        InstrumentedRexManagerStubbedDataAndSearch(MockClientStub clientStub) {
            this.clientStub = clientStub;
        }

        public LogSearchMaster.Iface getSearchClient() {
            return clientStub;
        }

        protected Examples<LeoGuid> createExamples(LeoGuid eventType) {
            // The stub's positive counter is reset along with the stream, so replaying the
            // positives starts again from batch 0 instead of from past the last batch.
            return new LIExamples(this, eventType, 99, 0, System.currentTimeMillis(), 0) {
                @Override
                public void restartPositives() {
                    clientStub.resetPositives();
                    super.restartPositives();
                }
            };
        }
    }

    /**
     * Return a function that will call the specified getter, and interpret it as a Boolean.
     *
     * @param o
     * @param getter
     *
     * @return Callable
     */
    public Callable<Boolean> getterCaller(final Object o, final String getter) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The getter must be public and take no arguments. It is looked up and invoked on
                // every call, so the result is current. A non-Boolean return value throws
                // ClassCastException.
                Method get = o.getClass().getMethod(getter);
                return (Boolean)get.invoke(o);
            }
        };
    }

    /**
     * Return a function that will call another function and negate it.
     *
     * @param caller
     *
     * @return Callable
     */
    public Callable<Boolean> notCaller(final Callable<Boolean> caller) {
      return new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
              // A null from the wrapped caller throws when it is unboxed.
              return !caller.call();
          }
      };
   }

    /**
     * Keep the data source factory, which supplies the data source.
     */
    private final SpockDataFactory spockDataFactory = new SpockDataFactory();

    public SpockData getSpockData() throws Exception {
        return spockDataFactory.getSpockData();
    }

    /**
     * Turn some strings in to annotated strings.
     */
    protected Iterable<AnnotatedString> annotate(Iterable<String> strings) {
        // A single Tip annotates every string, and the input order is kept.
        Tip tip = new Tip();
        List<AnnotatedString> annotated = new ArrayList<>();

        for (String string : strings) {
            annotated.add(tip.annotate(new LogMessage().setOriginalText(string)));
        }

        return annotated;
    }
}
