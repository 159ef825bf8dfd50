/*
 * Points FileManager at the installation tree and at a fresh projects root, then checks that a
 * cancel sent over a separate stub call stops a call that is already running. Test and service
 * coordinate through latches and constants inherited from the base class. The running call is
 * submitted on its own thread so that the test thread can send the cancel while it runs. A later
 * call with a new token must still finish normally.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.commons.environment.FileManager;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

public class CancellableRPCTest extends CancellableRPCTestBase {

    @BeforeClass
    public static void installationRoot() throws Exception {
        // The client pool reads its settings from the shipped base configuration.
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        // A fresh, empty projects root, so no user configuration is merged in.
        FileManager.resetProjectsRootDirLocation(Files.createTempDirectory("projects").toFile().getAbsolutePath());
    }

    @Test
    public void cancelFromAnotherConnectionReachesTheRunningCall() throws Exception {
        // New latches for each run, assigned before the call is submitted.
        serviceReady = new CountDownLatch(1);
        cancelThreadDone = new CountDownLatch(1);
        String token = nextRequestToken();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Runs the blocking call on another thread. Its token is the one the cancel names.
            Future<SomeResult> call = executor.submit(
                    () -> clientPool.getClientStub().someMethod(new SomeRequest(ARG_USE_LATCHES, token)));
            // Waits up to 10 seconds for the service side to count the latch down before
            // cancelling.
            serviceReady.await(10, TimeUnit.SECONDS);
            clientPool.getClientStub().cancel(token);
            // The running call must come back marked CANCELLED within 10 seconds.
            assertEquals(CANCELLED, call.get(10, TimeUnit.SECONDS).getS());
            // A new token must not be affected by the earlier cancel.
            assertEquals(NOT_CANCELLED, clientPool.getClientStub().someMethod(new SomeRequest(1, nextRequestToken())).getS());
        } finally {
            // Interrupts the call's thread if it is still running.
            executor.shutdownNow();
        }
    }
}
