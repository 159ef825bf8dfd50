/*
 * Checks whether NFS mounts answer I/O by driving external scripts. A listing script writes the
 * mounts to NFSSTAT_OUT_FILE, and each line starting with "/" gives one mount path. For each mount
 * a spawner script starts a tester with its own id and TMP_OUT. A worker thread then polls for a
 * file named by that id to appear in TMP_OUT. When every poll has ended, a killer script runs, and
 * the check is RED if any mount failed to spawn or produced no file, otherwise GREEN.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.Triplet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class NFSDeadlockCheck extends AbstractCheck {

    private static final Logger logger = CustomLogger.getLogger(NFSDeadlockCheck.class);

    /**
     * Working directory handed to every tester; each tester's file is named by its id ("id0",
     * "id1", ...). perform creates the directory owner-only if it is absent.
     */
    protected static final String TMP_OUT = "/tmp/mnt-tests/";
    /**
     * The listing script writes here and parseMountNames reads it back in the same perform call.
     */
    protected static final String NFSSTAT_OUT_FILE = "/tmp/nfsstat_out.txt";
    /**
     * Number of one-second polls outputFileExists makes, so a tester has roughly ten seconds to
     * produce its file.
     */
    protected static final int TIMEOUT_SECONDS = 10;

    protected static final String NO_MOUNTS_MSG = "There are no NFS mounts";
    protected static final String NFS_BLOCKING_MSG = "Your NFS server is blocking IO operations";
    protected static final String NFS_NOT_BLOCKING_MSG = "NFS is OK";

    protected static final String BLOCKING_SUGGESTION_MSG = "Investigate your NFS server immediately";

    /**
     * Empty when the no-argument constructor finds no regular file at the install location;
     * perform then throws instead of running anything.
     */
    private final Optional<Path> listNFSMountsScript;
    private final Optional<Path> mntTesterScript;
    private final Optional<Path> mntTesterKillerScript;
    private final Optional<Path> spawnMntTesterScript;

    /**
     * Cached pool, so polls for all spawned testers run at the same time, each blocking its own
     * thread for up to TIMEOUT_SECONDS.
     */
    private final Executor futuresExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("OutputFileTesterThread", true));

    /**
     * Takes explicit script paths and rejects any that is not a regular file, so all four
     * Optionals are present afterwards.
     */
    protected NFSDeadlockCheck(Path listNFSMountsScript,
                               Path mntTesterScript,
                               Path mntTesterKillerScript,
                               Path spawnMntTesterScript) {
        if (!Files.isRegularFile(listNFSMountsScript)) {
            throw new IllegalArgumentException("listNFSMountsScript is not a regular file");
        }
        if (!Files.isRegularFile(mntTesterKillerScript)) {
            throw new IllegalArgumentException("mntTesterKillerScript is not a regular file");
        }
        if (!Files.isRegularFile(mntTesterScript)) {
            throw new IllegalArgumentException("mntTesterScript is not a regular file");
        }
        if (!Files.isRegularFile(spawnMntTesterScript)) {
            throw new IllegalArgumentException("spawnMntTesterScript is not a regular file");
        }
        this.listNFSMountsScript = Optional.of(listNFSMountsScript);
        this.mntTesterScript = Optional.of(mntTesterScript);
        this.mntTesterKillerScript = Optional.of(mntTesterKillerScript);
        this.spawnMntTesterScript = Optional.of(spawnMntTesterScript);
    }

    /**
     * Resolves the scripts from the installation without failing; a missing script is reported
     * only when perform runs.
     */
    public NFSDeadlockCheck() {
        String listNFSMountsLocation = FileManager.getUnsafeLocationInApplication(IInstallationNames.LIST_NFS_MOUNTS_SCRIPT);
        String mntTesterLocation = FileManager.getUnsafeLocationInApplication(IInstallationNames.MNT_TESTER_SCRIPT);
        String mntTesterKillerLocation = FileManager.getUnsafeLocationInApplication(IInstallationNames.MNT_TESTER_KILLER_SCRIPT);
        String spawnMntTesterLocation = FileManager.getUnsafeLocationInApplication(IInstallationNames.SPAWN_MNT_TESTER_SCRIPT);
        listNFSMountsScript = FileUtils.isRegularFile(listNFSMountsLocation) ? Optional.of(Paths.get(listNFSMountsLocation)) : Optional.empty();
        mntTesterScript = FileUtils.isRegularFile(mntTesterLocation) ? Optional.of(Paths.get(mntTesterLocation)) : Optional.empty();
        mntTesterKillerScript = FileUtils.isRegularFile(mntTesterKillerLocation) ? Optional.of(Paths.get(mntTesterKillerLocation)) : Optional.empty();
        spawnMntTesterScript = FileUtils.isRegularFile(spawnMntTesterLocation) ? Optional.of(Paths.get(spawnMntTesterLocation)) : Optional.empty();
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {
        // All four scripts are required, and this is checked before any file or process is
        // touched.
        if (!listNFSMountsScript.isPresent()) {
            throw new CheckFailedToExecuteException("Script to list nfs mounts is not present");
        }
        if (!mntTesterScript.isPresent()) {
            throw new CheckFailedToExecuteException("Script to test nfs mounts is not present");
        }
        if (!mntTesterKillerScript.isPresent()) {
            throw new CheckFailedToExecuteException("Script to kill nfs mount testers is not present");
        }
        if (!spawnMntTesterScript.isPresent()) {
            throw new CheckFailedToExecuteException("Script to spawn nfs mount testers is not present");
        }

        Path tmpOut = Paths.get(TMP_OUT);
        // An existing directory is reused with whatever permissions it already has; only a newly
        // created one gets rwx------.
        if (!Files.isDirectory(tmpOut)) {
            if (Files.exists(tmpOut)) {
                throw new CheckFailedToExecuteException("Regular file preventing creation of dir " + tmpOut.toString());
            }
            try {
                Files.createDirectories(tmpOut, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            } catch (IOException e) {
                throw new CheckFailedToExecuteException(e);
            }
        }
        // A non-zero exit or an IOException from the listing script both land here as false.
        if (!executeNFSStat(listNFSMountsScript.get(), NFSSTAT_OUT_FILE)) {
            throw new CheckFailedToExecuteException("Was not able to list nfs mounts");
        }
        try {
            List<String> mountNames = parseMountNames(NFSSTAT_OUT_FILE);
            logger.info("Detected number of NFS mounts: " + mountNames.size());
            // With no mounts nothing is spawned, and the killer script does not run.
            if (mountNames.size() == 0) {
                return new CheckResult(getName(), CheckUtils.simpleJsonResult(NO_MOUNTS_MSG), CheckResult.Status.GREEN, "");
            }
            // Spawning happens synchronously inside this call; only the polling for output files
            // is asynchronous.
            List<CompletableFuture<Triplet<String, String, Boolean>>> futures = spawnAllMountTesters(spawnMntTesterScript.get(), mountNames, tmpOut.toString());
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
            // Waits for every poll; each poll sleeps at most TIMEOUT_SECONDS times, so this wait
            // is bounded.
            allFutures.join();
            // Runs only after all polls end, so testers that are still hanging are targeted before
            // the result is built; a failure here is only logged.
            executeMntTesterKiller(mntTesterKillerScript.get());
            // reduce consumes every element, so each blocking mount is logged. Example: for mounts
            // /a and /b where /b's file never appears, the values are true and false, ok is false,
            // and the result is RED.
            boolean ok = futures.stream()
                    .map(future -> {
                        try {
                            Triplet<String, String, Boolean> triplet = future.get();
                            if (!triplet.getThird()) {
                                logger.warn("This NFS mount is currently blocking: " + triplet.getFirst());
                                return false;
                            }
                        } catch (Exception e) {
                            // a failed future is not counted as blocking
                        }
                        return true;
                    })
                    .reduce(true, (a, b) -> a && b);
            if (!ok) {
                return new CheckResult(getName(), CheckUtils.simpleJsonResult(NFS_BLOCKING_MSG),
                        CheckResult.Status.RED, BLOCKING_SUGGESTION_MSG);
            }
            return new CheckResult(getName(), CheckUtils.simpleJsonResult(NFS_NOT_BLOCKING_MSG),
                    CheckResult.Status.GREEN, "");
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }
    }

    @Override
    public String getName() {
        return "nfs-deadlock-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    /**
     * The file is checked before each sleep, at about 0 through 9 seconds, and there is no check
     * after the last sleep. A file that appears at 9.5 s is therefore reported as false. An
     * interrupt ends the poll at once with false.
     */
    protected Triplet<String, String, Boolean> outputFileExists(String outDir, String name, String id) {
        for (int i = 0; i < TIMEOUT_SECONDS; ++i) {
            if (FileUtils.isRegularFile(outDir, id)) {
                return new Triplet<>(name, id, true);
            }
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            } catch (InterruptedException e) {
                return new Triplet<>(name, id, false);
            }
        }
        return new Triplet<>(name, id, false);
    }

    /**
     * Keeps only lines that start with "/" and takes the text before the first space. For example,
     * "/mnt/data server:/export" gives "/mnt/data"; blank or header lines are dropped.
     */
    protected List<String> parseMountNames(String nfsstatOutFile) throws IOException {
        Path file = FileSystems.getDefault().getPath(nfsstatOutFile);
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.US_ASCII)) {
            return reader
                    .lines()
                    .map(l -> l.startsWith("/") ? l.split(" ")[0] : null)
                    .filter(s -> s != null)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.warn("Wasn't able to read from nfsstat's output", e);
            throw e;
        }
    }

    /**
     * The stream is sequential and lazy, so for each mount the spawner runs and its poll is
     * submitted before the next mount is spawned. Earlier polls may already be counting while
     * later mounts are still spawning.
     */
    protected List<CompletableFuture<Triplet<String, String, Boolean>>> spawnAllMountTesters(Path scriptPath,
                                                                                        List<String> mountNames,
                                                                                        String outDir) {
        // A one-element array lets the lambda increment a counter, giving ids id0, id1, ... in
        // list order.
        int[] i = {0};
        return mountNames
                .stream()
                .map(name -> {
                    final String id = "id" + i[0]++;
                    boolean res = spawnSingleMountTester(scriptPath, name, id, outDir);
                    return new Triplet<>(name, id, res);
                })
                .map(triplet -> {
                    if (triplet.getThird()) {
                        return CompletableFuture.supplyAsync(() -> outputFileExists(outDir, triplet.getFirst(), triplet.getSecond()), futuresExecutor);
                    }
                    else {
                        // A failed spawn becomes an already-completed false result, which perform
                        // treats as blocking.
                        return CompletableFuture.completedFuture(triplet);
                    }
                }).collect(Collectors.toList());
    }

    /**
     * The output file path is the script's only argument.
     */
    protected boolean executeNFSStat(Path scriptPath, String outFile) {
        try {
            ProcessCommandResult result = ProcessCommandExecutor.execute(Arrays.asList(scriptPath.toString(), outFile));
            if (result.exitCode == 0) {
                return true;
            } else {
                logger.warn(String.format("Was not able to execute [%s %s]. exit code: %d. stderr: %s",
                        scriptPath.toString(), outFile, result.exitCode, result.stderr));
                return false;
            }
        } catch (IOException e) {
            logger.warn("Was not able to execute " + scriptPath.toString(), e);
            return false;
        }
    }

    /**
     * Arguments, in order: the script's own directory, the mount path, the id, and the output
     * directory. A non-zero exit logs stderr and returns false.
     */
    protected boolean spawnSingleMountTester(Path scriptPath, String mountName, String id, String outDir) {
        try {
            ProcessCommandResult res = ProcessCommandExecutor.execute(Arrays.asList(scriptPath.toString(), scriptPath.getParent().toString(), mountName, id, outDir));
            if (res.exitCode == 0) {
                return true;
            } else {
                logger.warn(String.format("Was not able to execute mount tester for %s. Reason %s", mountName, res.stderr));
            }
        } catch (IOException e) {
            logger.warn("Could not execute nfs mount tester for " + mountName, e);
        }
        return false;
    }

    /**
     * The exit code is ignored; only an IOException is logged.
     */
    private void executeMntTesterKiller(Path scriptPath) {
        try {
            ProcessCommandExecutor.execute(Arrays.asList(scriptPath.toString()));
        } catch (IOException e) {
            logger.warn("Was not able to execute " + scriptPath.toString(), e);
        }
    }
}
