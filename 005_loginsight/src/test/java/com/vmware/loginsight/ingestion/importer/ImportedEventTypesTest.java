/*
 * Imports 200 lines of two shapes through a LogImporter whose only processor is a LeoProcessor
 * over a running LeoManager. It then reads the bucket's repository back and groups the event_type
 * values by the first word of each line. After the manager is shut down, the pending event types
 * read from the Spock data must include every type found in the repository. Cassandra is migrated
 * first, because LeoManager keeps its data there.
 */
package com.vmware.loginsight.ingestion.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.ingestion.leo.LeoProcessor;
import com.vmware.loginsight.repository.RepositoryStream;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.util.EventTypeGenLearningTest;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.PendingEventType;
import com.vmware.loginsight.spock.util.SpockDataFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Events of two kinds imported through the ingestion path with the LeoProcessor the ingestion
 * server puts in it are stored with one event type per kind, and LeoManager stores those event
 * types in Cassandra (the node .ci/run starts on loopback), where they come back as pending
 * event types.
 */
public class ImportedEventTypesTest extends LogImporterTestBase {

    @Test
    public void importedEventsGetOneStoredEventTypePerKind() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        LeoManager leo = new LeoManager();
        leo.start();
        // The base class's importer is replaced, so the messages pass through the LeoProcessor on
        // their way to the writers.
        importer = new LogImporter(writers, -1, Collections.singletonList(new LeoProcessor(leo)), observers);

        StringBuilder log = new StringBuilder();
        // Each iteration adds one line of each kind, so there are 100 of each. Only the numbers
        // change, for example "disk sda3 failed with error code 21" and "user u3 logged in from
        // host h3", so each kind keeps a single fixed skeleton.
        for (int i = 0; i < 100; i++) {
            log.append("disk sda").append(i).append(" failed with error code ").append(i * 7).append('\n');
            log.append("user u").append(i).append(" logged in from host h").append(i).append('\n');
        }
        FileUtils.writeStringToFile(log.toString(), new File(tempPath, "two-kinds.log"));
        importLogFromPath(FileUtils.join(tempPath, "two-kinds.log"));
        // The writer is closed before the repository is read, so every imported message is on
        // disk.
        repoWriter.close();

        Map<String, Set<String>> typesByKind = new HashMap<>();
        String bucketDir = FileUtils.join(projectsRoot.getAbsolutePath(), "cidata", "store", LogAnalyticsTestBase.newBucketId(0).getUuid(), "repository");
        for (LogMessage m : new RepositoryStream(bucketDir)) {
            // The first word, "disk" or "user", is the key; a kind showing more than one event
            // type would make its set larger than 1.
            typesByKind.computeIfAbsent(m.getOriginalText().split(" ")[0], k -> new HashSet<>()).add(m.getFields().get("event_type").getValue());
        }
        assertEquals(typesByKind.toString(), 1, typesByKind.get("disk").size());
        assertEquals(typesByKind.toString(), 1, typesByKind.get("user").size());
        assertNotEquals(typesByKind.get("disk"), typesByKind.get("user"));

        // The pending event types are read only after the manager has been shut down.
        leo.shutdown();
        Set<String> pending = new HashSet<>();
        for (PendingEventType p : new SpockDataFactory().getSpockData().getPendingEventTypes(1, 1)) {
            // The guid is turned into the same string form as the event_type field, so the two
            // sets can be compared.
            pending.add(EventTypeUtil.writeFieldValue(p.getEventType().guid));
        }
        assertTrue(pending.toString(), pending.containsAll(typesByKind.get("disk")));
        assertTrue(pending.toString(), pending.containsAll(typesByKind.get("user")));
    }
}
