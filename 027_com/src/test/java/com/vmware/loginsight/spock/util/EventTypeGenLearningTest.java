/*
 * Trains Leo on EventTypeGen output, checks that each generated type clusters to exactly one event
 * type, then stores and reads back the clusters. The test captures the generator's printed events
 * and parses each line into a type label and event text. It groups the guid of each message's
 * first cluster by label, and requires two labels with one distinct guid each. The cluster model
 * is then stored through SpockData, and both guids must be among the pending event types. A last
 * run with a minimum above the maximum must print no event.
 */
package com.vmware.loginsight.spock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.SpockConfig;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.ClusterModelUpdater;
import com.vmware.loginsight.spock.leo.Leo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.mockito.Mockito;

/**
 * Events of two types made by EventTypeGen are clustered by Leo into one event type each; the
 * clusters are stored through SpockCassandraDatabase in the Cassandra node that .ci/run starts on
 * loopback and come back as pending event types. EventTypeGen refuses a minimum item count above
 * the maximum.
 */
public class EventTypeGenLearningTest extends CLITestBase {

    public EventTypeGenLearningTest() throws Exception {
        // Names EventTypeGen as the class whose main invokeMain runs.
        super(EventTypeGen.class, 60);
    }

    @Test
    public void learnsOneEventTypePerGeneratedTypeAndStoresThem() throws Exception {
        // invokeMain returns what main printed, which the pattern below parses.
        String generated = invokeMain(new String[] {"-b", "-o", "-s", "1", "-t", "2", "-e", "40", "-l", "0"});
        // Leo starts from an empty model, and each clustered message adds to it; the mocked
        // updater keeps model updates inside this test.
        Leo leo = new Leo(Mockito.mock(ClusterModelUpdater.class), SpockConfig.DEFAULT_LEO_NUM_FEATURES,
                SpockConfig.DEFAULT_LEO_THRESHOLD, new ClusterModel<Long>());
        Map<String, Set<Long>> guidsByType = new HashMap<>();
        // Each line reads label, colon, a word, " - ", a token without spaces, " - ", then the
        // event text. For example, "s0.t1: INFO - h1 - disk full" gives label s0.t1 and text "disk
        // full".
        Matcher event = Pattern.compile("(?m)^(s\\d+\\.t\\d+): \\w+ - \\S+ - (.*)$").matcher(generated);
        while (event.find()) {
            LogMessage message = new LogMessage().setOriginalText(event.group(2)).setTimestamp(System.currentTimeMillis());
            // The set keeps one entry per distinct guid, so a type split across clusters shows up
            // as a size above 1.
            guidsByType.computeIfAbsent(event.group(1), k -> new HashSet<>()).add(leo.cluster(message).getFirst().getGuid());
        }
        // The map itself is the message, so a failure shows the labels and guids.
        assertEquals(guidsByType.toString(), 2, guidsByType.size());
        assertEquals(1, guidsByType.get("s0.t0").size());
        assertEquals(1, guidsByType.get("s0.t1").size());
        // The two types must not share a cluster.
        assertNotEquals(guidsByType.get("s0.t0"), guidsByType.get("s0.t1"));

        RBACUserDAOCassandraTest.migrate();
        SpockData spockData = new SpockDataFactory().getSpockData();
        // Writes the model Leo built above into the store.
        spockData.updateClusters(leo.getClusterModel(), true);
        Set<Long> pending = new HashSet<>();
        for (PendingEventType pendingEventType : spockData.getPendingEventTypes(1, 1)) {
            pending.add(pendingEventType.getEventType().guid);
        }
        // containsAll allows other pending types in the store; it requires only that both learned
        // guids are present.
        assertTrue(pending.toString(), pending.containsAll(guidsByType.get("s0.t0")));
        assertTrue(pending.toString(), pending.containsAll(guidsByType.get("s0.t1")));

        // Asks for a minimum item count of 9 with a maximum of 5.
        String refused = invokeMain(new String[] {"-b", "-o", "-m", "9", "-M", "5"});
        // No line with the first type's label means no events were generated.
        assertTrue(refused, !refused.contains("s0.t0"));
    }
}
