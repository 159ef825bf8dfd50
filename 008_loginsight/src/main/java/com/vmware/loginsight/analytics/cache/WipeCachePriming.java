/*
 * Asks for confirmation, then stops the service, deletes the stored list of cache-priming queries
 * and starts the service again, in that order. Each shell command's output is echoed with a tab
 * and arrow prefix, and a failing stop ends the run before the file is touched.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WipeCachePriming {

    private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws Exception {
        System.out.print("Are you CERTAIN that you want to RESTART THIS NODE and WIPE THE CACHE PRIMER? [yes|NO] ");
        String confirmation = stdin.readLine();
        // Anything other than yes in any letter case cancels without running commands, and so does
        // end of input, which reads as null.
        if (confirmation == null || !confirmation.equalsIgnoreCase("yes")) {
            System.out.println("Cancelled");
            return;
        } else {
            WipeCachePriming.stop();
            WipeCachePriming.wipe();
            WipeCachePriming.start();
        }
    }

    private static void stop() throws Exception {
        System.out.println("Step 1 of 3: STOPPING LOG INSIGHT");
        execute("service loginsight stop");
        System.out.println("Step 1 of 3: DONE");
    }

    private static void wipe() {
        System.out.println("Step 2 of 3: WIPING THE LIST OF QUERIES FOR CACHE PRIMING");
        File file = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOP_PIQL_QUERIES_STORE);
        // A missing file is not an error, so the restart still proceeds.
        if (file.exists()) {
            file.delete();
        }
        System.out.println("Step 2 of 3: DONE");
    }

    private static void start() throws Exception {
        System.out.println("Step 3 of 3: STARTING LOG INSIGHT");
        execute("service loginsight start");
        System.out.println("Step 3 of 3: DONE");
    }

    /**
     * Standard output is read fully before the error stream. A non-zero exit status throws, so a
     * failed command stops the next step.
     */
    private static void execute(String command) throws Exception {
        // Runtime.exec splits the command on whitespace, so the service name and action become
        // separate arguments.
        Process p = Runtime.getRuntime().exec(command);
        for (InputStream stream : new InputStream[] { p.getInputStream(), p.getErrorStream() }) {
            // Try-with-resources closes each stream once it has been read to the end.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    System.out.println("\t> " + line);
                }
            }
        }
        // waitFor runs after both streams reach end of output, so the exit status is read only
        // once the process has finished writing.
        int status = p.waitFor();
        if (status != 0) {
            throw new Exception("Command failed with exit status " + status + ": " + command);
        }
    }
}
