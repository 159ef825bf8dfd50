package com.vmware.loginsight.spock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SpockDataPerformance run as its users run it, in a JVM of its own over the install root that
 * RBACUserDAOCassandraTest.migrate prepares on the Cassandra node .ci/run starts on loopback: it
 * prints a measurement line per update and the JVM ends when the updates are done.
 */
public class SpockDataPerformanceTest {

    @Test
    public void printsMeasurementsAndEnds() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        File printed = File.createTempFile("spock-data-performance", ".out");
        Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-DLOGINSIGHT_HOME=" + System.getProperty("LOGINSIGHT_HOME"), "-cp", System.getProperty("java.class.path"),
                SpockDataPerformance.class.getName(), "-u", "3", "-s", "0", "-c", "10", "-H", "127.0.0.1", "-P", "9042")
                .redirectErrorStream(true).redirectOutput(printed).start();
        try {
            assertTrue("the tool did not end", tool.waitFor(60, TimeUnit.SECONDS));
        } finally {
            tool.destroyForcibly();
        }
        String output = new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8);
        assertEquals(output, 3, output.split("Durations: pending=").length - 1);
    }
}
