/*
 * Lazily streams annotated messages for one event type. When polarity is true, it takes messages
 * of that type within a time window; when false, it takes messages that carry some other event
 * type. hasNext and next both go through fetch, which on first need asks each query client in turn
 * until one returns at least minMessages usable messages, and caches them. The stream is its own
 * iterator. restart rewinds over the cached list without querying again. Each message is turned
 * into an AnnotatedString by the Tip instance as it is read.
 */
package com.vmware.loginsight.spock.rex;

import com.google.common.collect.Iterators;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.commons.collections.AlternatingIterator;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.tip.Tip;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.Stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class AnnotatedStringStream
    implements Stream<AnnotatedString>, Iterator<AnnotatedString>
{
    public AnnotatedStringStream(RexManager manager, LeoGuid guid, long count, long firstTime, long lastTime, boolean polarity) {
        this.manager = manager;
        this.guid = guid;
        this.polarity = polarity;
        this.count = count;
        // With polarity false, the time bounds are zeroed, so fetch's range check passes and
        // createQuery adds no time window.
        this.firstTime = polarity ? firstTime : 0;
        this.lastTime = polarity ? lastTime : 0;
    }

    public Iterator<AnnotatedString> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return fetch();
    }

    @Override
    public AnnotatedString next() {
        if (hasNext()) return createAnnotatedString(messages.next());
        throw new NoSuchElementException();
    }

    public void restart() {
        messages = null;
    }

    protected AnnotatedString createAnnotatedString(MessageIdTimestamp mit) {
        return tip.annotate(mit.getMsgContent());
    }

    /**
     * -1 stands for an unknown size, because messages are not fetched until first asked for.
     */
    public int size() {
        return -1;
    }

    public <U> Stream<U> createReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(AnnotatedString t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private boolean fetch() {
        // Until some client yields a cache, every hasNext call queries again. Once cached, the
        // list is kept for the life of the stream. The loop stops early if the thread is
        // interrupted.
        if (messagesCache == null) {
            logger.info("Querying for messages for event type " + EventTypeUtil.forLog(guid));
            for (QueryClient client: manager.getQueryClients()) {
                if (Thread.currentThread().isInterrupted() || fetch(client)) break;
            }
        }
        if (messages == null && messagesCache != null) messages = messagesCache.iterator();
        return messages != null && messages.hasNext();
    }

    private boolean fetch(QueryClient client) {
        try {
            // Cap on the messages kept, e.g. maxMessages 100 and count 40 give 40. A cap of zero
            // or below aborts this client.
            int messagesTotal = (int) Math.min((long) manager.maxMessages, count);
            if (messagesTotal <= 0) {
                logger.warn("Invalid message parameters: guid=" + guid + "; max=" + manager.maxMessages + "; count=" + count
                        + " --> total=" + messagesTotal);
                return false;
            }
            if (firstTime > lastTime) {
                logger.warn("Invalid time range parameters: guid=" + guid + "; firstTime=" + firstTime + "; lastTime=" + lastTime);
                return false;
            }

            // Asks for one more than the cap, newest first. Receiving at most messagesTotal means
            // every matching message fits, while one extra shows there are more.
            MessageSearchResults newResults = client.queryEvents(createQuery(true, null), 1, messagesTotal + 1, maxQueryingTime());
            int size = newResults.getMsgIdsSize();
            logger.info("Received " + size + " messages for event type " + EventTypeUtil.forLog(guid) + "; count=" + count + "; mtot=" + messagesTotal);
            if (size <= messagesTotal) {
                messagesCache = newResults.getMsgIds();
            } else {
                // Results are newest-first, so the last one is the oldest. The second query
                // fetches messages before it in ascending order, half the cap but at least 1 (e.g.
                // 50 for a cap of 100). The two lists are merged, older batch first, then cut to
                // the cap.
                long oldestTimestamp = newResults.getMsgIds().get(size - 1).getTimestamp();
                int messagesSecondBatch = Math.max(1, messagesTotal / 2);
                MessageSearchResults oldResults = client.queryEvents(createQuery(false, oldestTimestamp), 1, messagesSecondBatch, maxQueryingTime());
                size += oldResults.getMsgIdsSize();
                logger.info("Received " + oldResults.getMsgIdsSize() + " additional messages (" + size + " total) for event type " + EventTypeUtil.forLog(guid));
                messagesCache = new ArrayList<MessageIdTimestamp>(size);
                Iterators.addAll(messagesCache, new AlternatingIterator<MessageIdTimestamp>(oldResults.getMsgIdsIterator(), newResults.getMsgIdsIterator()));
                messagesCache = messagesCache.subList(0, Math.min(messagesCache.size(), messagesTotal));
            }
    
            // Drops entries with no content or original text, logging them as archived. A list
            // left with fewer than minMessages is discarded, so fetch moves on to the next client.
            Iterator<MessageIdTimestamp> id = messagesCache.iterator();
            while (id.hasNext()) {
                MessageIdTimestamp mit = id.next();
                if (mit != null && mit.getMsgContent() != null && mit.getMsgContent().getOriginalText() != null) continue;
                logger.info("Ignoring archived message for event type " + guid + ": " + mit);
                id.remove();
            }
        
            if (messagesCache.size() < manager.minMessages) messagesCache = null;
        } catch (Exception e) {
            logger.error("Exception while querying for event type " + EventTypeUtil.forLog(guid) + ": " + e, e);
        }
        return messagesCache != null;
    }

    private long maxQueryingTime() {
        return TimeUnit.SECONDS.toMillis(manager.maxQueryingTimeSeconds);
    }

    /**
     * E.g. with polarity true, firstTime 1000, lastTime 2000, newest and no beforeTimestamp, the
     * query reads timestamp >= 1000 AND timestamp <= 2000 ... ORDER BY msg.timestamp DESC. A
     * beforeTimestamp at or below lastTime replaces the upper bound with a strict timestamp <
     * beforeTimestamp. With polarity false only that bound applies, and the event type is negated.
     */
    protected String createQuery(boolean newest, Long beforeTimestamp) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT msg FROM ");
        if (polarity) {
            query.append("timestamp >= " + firstTime + " AND ");
        }
        Long tmax = beforeTimestamp; String top = "<";
        if (polarity && (beforeTimestamp == null || beforeTimestamp > lastTime)) {
            tmax = lastTime; top = "<=";
        }
        if (tmax != null && top != null) {
            query.append("timestamp " + top + " " + tmax + " AND ");
        }
        if (!polarity) {
            query.append("FIELD_EXISTS(event_type) AND NOT ");
        }
        query.append("event_type:\"" + EventTypeUtil.toFieldValue(guid) + "\" AS msg");
        query.append(" ORDER BY msg.timestamp ").append(newest ? "DESC" : "ASC");
        return query.toString();
    }

    private final RexManager manager;
    private final Tip tip = new Tip();
    private final LeoGuid guid;
    private final boolean polarity;
    private final long count;
    private final long firstTime;
    private final long lastTime;
    /**
     * Cursor over messagesCache; null until opened or after restart.
     */
    private Iterator<MessageIdTimestamp> messages = null;
    private List<MessageIdTimestamp> messagesCache = null;

    private static final Logger logger = CustomLogger.getLogger(AnnotatedStringStream.class);
}
