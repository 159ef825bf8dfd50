package com.vmware.loginsight.commons.actions.commandline;

/**
 * This class is used by the actions subsystem as a hack to prevent a
 * System.exit during JUnit tests and converting it to an assert-false instead
 *
 */
class SystemExit {

    private static boolean exitChangedToAssertFalseForTestCase = false;

    /**
     * this will make exit() calls instead do an assert(false)
     */
    public static void changeExitToAssertFalseForTestCase() {
        exitChangedToAssertFalseForTestCase = true;
    }

    /**
     *
     * @param exitCode the exit code that you want to exit with if this method is not called in a test case
     */
    public static void exit(int exitCode) {
        if (exitChangedToAssertFalseForTestCase) {
            assert false;
        } else {
            System.exit(exitCode);
        }
    }

}
