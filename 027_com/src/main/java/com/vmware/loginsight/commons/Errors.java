/*
 * Maps each command-line failure to a process exit code and a message key suffix, and offers
 * static helpers that print to standard error and then call System.exit. Messages are not stored
 * as text: getMessage joins I18N_BASE with the constant's key and resolves it through I18nUtil on
 * every call. A few constants override getMessage to pass a formatting argument, either
 * PRODUCT_NAME or the user configuration location. The print and exit helpers all fall back to
 * UNKNOWN_ERROR when given a null error, and getMessageForCode maps an exit code back to its
 * message.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.i18n.I18nUtil;

/*
 * Enum of errors that can be returned from the command line, with their exit codes.
 */
public enum Errors {
    /**
     * Code 1 is the fallback used by every static helper below when the error is null, and by
     * getMessageForCode when no constant has the requested code.
     */
    UNKNOWN_ERROR(1, "unknownError"),
    COMMAND_LINE_ERROR(2, "commandLineError"),
    COMMAND_CANCELED(3, "commandCanceled"),
    COMMAND_TIMEOUT(4, "commandTimeout"),
    DAEMON_SHUTTING_DOWN(5, "daemonShuttingDown"),
    COMMAND_INTERRUPTED(6, "interrupted"),
    REPO_WRITER_FAILED(9, "repoWriterFailed"),
    INDEXER_COULD_NOT_FIND_CONFIG_FILE(10, "indexerCouldNotFindConfigFile"),
    INDEXER_VERSION_ERROR(11, "indexerVersionError"),
    INDEXER_OUT_OF_DISK_SPACE(16, "indexerOutOfDiskSpace"),

    SEARCH_INCOMPATIBLE_INDEX_VERSION(30, "searchIncompatibleIndexVersion"),

    // Daemon errors.
    DAEMON_CONFIGURATION_EXCEPTION(50,"daemonConfigurationException") {
        // These daemon constants resolve their keys with PRODUCT_NAME as a message argument
        // instead of none, so changing PRODUCT_NAME changes the printed text of all four.
        @Override
        public String getMessage() {
            return I18nUtil.getMessage(I18N_BASE + "daemonConfigurationException", PRODUCT_NAME);
        }
    },
    DAEMON_STARTUP_EXCEPTION(51,"daemonStartupException") {
        @Override
        public String getMessage() {
            return I18nUtil.getMessage(I18N_BASE + "daemonStartupException", PRODUCT_NAME);
        }
    },
    DAEMON_NOT_RUNNING(52,"daemonNotRunning") {
        @Override
        public String getMessage() {
            return I18nUtil.getMessage(I18N_BASE + "daemonNotRunning", PRODUCT_NAME);
        }
    },
    DAEMON_IS_RUNNING(53,"daemonIsRunning") {
        @Override
        public String getMessage() {
            return I18nUtil.getMessage(I18N_BASE + "daemonIsRunning", PRODUCT_NAME);
        }
    },
    CONFIGURATION_WRITE_ERROR(60, "configurationWriteError") {
        @Override
        public String getMessage() {
            // The message argument is the location of IInstallationNames.USER_CONFIGURATION as
            // returned by FileManager, so the printed text names the file that could not be
            // written.
            return I18nUtil.getMessage(I18N_BASE + "configurationWriteError", FileManager.getUnsafeLocationInProjectsRoot(IInstallationNames.USER_CONFIGURATION));
        }
    },
    BACKUP_FAILED(70, "backupFailed"),
    BACKUP_PREPARE_BLOCK_FILE_FOUND(71, "backupPrepareBlockFileFound"),
    RESTORE_FAILED(80, "restoreFailed"),
    RESTORE_FAILED_NOT_DIR(81, "restoreFailedNotDir"),
    RESTORE_FAILED_INVALID(82, "restoreFailedInvalid"),
    RESTORE_CHECKPOINT_FILE_MISSING(83, "restoreCheckpointFileMissing"),

    // License Utility return codes.
    LICENSE_CANNOT_VERIFY(101, "licenseCannotVerify"),
    LICENSE_CANNOT_FIND_LICENSE(102, "licenseCannotFindLicense"),
    LICENSE_EXPIRED(103, "licenseExpired"),
    LICENSE_IP_DOES_NOT_MATCH(104, "licenseIpDoesNotMatch"),
    LICENSE_NO_MORE_CODE(105, "licenseNoMoreCode"),
    LICENSE_ERROR(106, "licenseError"),

    //LogInsight Linux file installer return code.
    USER_IS_ROOT(140, "userIsRoot"),
    USER_NOT_OWNER(141,"userNotOwner"),

    PATCH_SERVICE_START_FAILURE(150, "patchServiceStartFailure"),
    PROJECT_SERVICE_START_FAILURE(153, "projectServiceStartFailure"),
    TOMCAT_SERVICE_START_FAILURE(155, "tomcatServiceStartFailure"),

    DATABASE_UPGRADE_FAILURE(156, "databaseUpgradeFailure"),

    LOGGER_SERVICE_START_FAILURE(157, "loggerServiceStartFailure"),
    SEARCH_MASTER_SERVICE_START_FAILURE(158, "searchMasterServiceStartFailure"),
    SEARCH_WORKER_SERVICE_START_FAILURE(159, "searchWorkerServiceStartFailure"),
    WEB_SERVICE_START_FAILURE(160, "webServiceStartFailure"),
    DISPLAY_SERVICE_START_FAILURE(161, "displayServiceStartFailure"),
    LOG_DATA_SERVICE_START_FAILURE(162, "logDataServiceStartFailure"),
    INGESTION_SERVICE_START_FAILURE(164, "ingestionServiceStartFailure"),

    STRATA_COMMONS_SERVICE_START_FAILURE(165, "strataCommonsServiceStartFailure"),

    OUT_OF_DISK_SPACE_FAILURE(166, "outOfDiskSpaceFailure"),

    API_SERVICE_START_FAILURE(167, "apiServiceStartFailure"),
    
    SERVICE_REGISTRY_START_FAILURE(168, "serviceRegistryStartFailure"),
    
    LOAD_BALANCER_SERVICE_START_FAILURE(169, "loadBalancerServiceStartFailure"),
    
    LOAD_BALANCER_SERVICE_RUN_FAILURE(170, "loadBalancerServiceRunFailure"),
    
    LEADER_ELECTION_SERVICE_START_FAILURE(171, "leaderElectionServiceStartFailure"),
    
    LEADER_ELECTION_SERVICE_RUN_FAILURE(172, "leaderElectionServiceRunFailure"),
    
    VROPS_SERVICE_START_FAILURE(173, "vropsServiceStartFailure"),
    
    VROPS_SERVICE_RUN_FAILURE(174, "vropsServiceRunFailure"),
    
    WAIT_FOR_CASSANDRA_CLUSTER_STARTUP_FAILURE(175, "waitForCassandraClusterStartupFailure"),
    
    LEADER_ELECTION_CHANGE_NOTIFIER_START_FAILURE(176, "leaderElectionChangeNotifierStartFailure"),

    SCHEDULED_QUERY_SERVICE_RUN_FAILURE(177, "scheduledQueryServiceRunFailure"),

    SCHEDULED_PLUGIN_SERVICE_RUN_FAILURE(178, "scheduledPluginServiceRunFailure"),

    ALERT_NOTIFIER_SERVICE_RUN_FAILURE(179, "alertNotifierServiceRunFailure"),

    IN_PRODUCTION_CHECKS_SERVICE_RUN_FAILURE(180, "inProductionChecksServiceRunFailure"),

    QUERY_FORWARDING_SERVICE_RUN_FAILURE(181, "queryForwardingServiceRunFailure"),

    ALIAS_LEARNING_SERVICE_RUN_FAILURE(182, "aliasLearningServiceRunFailure"),

    METRIC_CALCULATION_SERVICE_START_FAILURE(173, "metricCalculationServiceStartFailure"),

    LOG_EXPORT_SERVICE_START_FAILURE(183, "logExportServiceStartFailure"),
    
    AUTH_SERVICE_START_FAILURE(184, "authServiceStartFailure"),
    
    INGESTION_METRICS_SERVICE_START_FAILURE(185, "ingestionMetricsStartFailure"),

    SCHEDULED_REPORTS_SERVICE_RUN_FAILURE(186, "scheduledReportsServiceRunFailure"),

    ;


    /**
     * Every message key is this prefix plus the constant's key suffix; for example BACKUP_FAILED
     * resolves the key ending in "Errors.backupFailed".
     */
    private final static String I18N_BASE = "com.vmware.loginsight.commons.Errors.";
    private final static String PRODUCT_NAME = "VMware Aria Operations for Logs";

    private int cmdLineReturnCode;
    /**
     * Holds only the key suffix, not readable text; callers must go through getMessage or toString
     * to get the resolved message.
     */
    private String message;

    private Errors(int cmdLineReturnCode, String message) {
        this.cmdLineReturnCode = cmdLineReturnCode;
        this.message = message;
    }

    public int getCmdLineReturnCode() {
        return cmdLineReturnCode;
    }

    /**
     * Resolves the key without arguments, so it suits only constants whose bundle text has no
     * placeholders; the overriding constants supply their own arguments.
     */
    public String getMessage() {
        String message = I18nUtil.getMessage(I18N_BASE + this.message);

        return message;
    }
    
    /**
     * Builds one line per frame of the calling thread's current stack, each ending in a newline,
     * then appends the resolved message with no trailing newline.
     */
    public String getMessageAndStack() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder msg = new StringBuilder();
        for (StackTraceElement e : elements) {
               msg.append(e.toString() + "\n");
        }
        return msg.toString() + getMessage();

    }

    /**
     * Returns the resolved message rather than the constant name, so string concatenation and
     * logging print the text; use name() to get the identifier.
     */
    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Prints the error message to standard error and exits with the code.
     * 
     * @param error a command error which will be used to extract message and the exit code.
     */
    public static void printErrorAndExit(Errors error) {
        // A null error is printed and exited as UNKNOWN_ERROR, so the process always ends with a
        // non-zero code.
        if (null == error) {
            error = UNKNOWN_ERROR;
        }
        System.err.println(error.getMessage());
        System.exit(error.getCmdLineReturnCode());
    }

    /**
     * Prints the error message and the exception details to standard error and exits with the code.
     *
     * @param error a command error which will be used to extract the exit code.
     * @param e an exception whose message will be printed.
     */
    public static void printExceptionAndExit(Errors error, Throwable e) {
        // With a null error the method exits with code 1 here and never looks at the exception.
        if (null == error) {
            System.err.println(UNKNOWN_ERROR.getMessage());
            System.exit(UNKNOWN_ERROR.getCmdLineReturnCode());
        }

        // When the exception has a message, only that message is printed; the error's own text is
        // not printed, and the error supplies only the exit code.
        if (null != e) {
            if (e.getMessage() != null) {
                System.err.println(e.getMessage());
            } else {
                // A message-less exception gets a fixed line plus its stack trace, so there is
                // still some diagnostic output.
                System.err.println("Error message unavailable.");
                e.printStackTrace();
            }
        } else {
            // Without an exception, the error's own message is printed with a suffix marking that
            // details are missing.
            System.err.println(error.getMessage() + " (Error information unavailable.)");
        }

        System.exit(error.getCmdLineReturnCode());
    }

    /**
     * Prints the time and the exception details to standard error and exits with the Unknown Error code.
     *
     * @param e an exception whose message will be printed.
     */
    public static void printExceptionDetailsAndExit(Throwable e) {
        // The timestamp is raw epoch milliseconds from System.currentTimeMillis, not a formatted
        // date; the exit code is always 1 whatever the exception.
        System.err.println("Unexpected error occurred at " + System.currentTimeMillis());
        if (null != e) {
            e.printStackTrace();
        }
        System.exit(UNKNOWN_ERROR.getCmdLineReturnCode());
    }

    /**
     * Exit the command with error.
     * 
     * @param error a command error which will be used to extract the exit code.
     */
    public static void exit(Errors error) {
        // Exits without printing anything; a null error becomes code 1.
        if (null == error) {
            System.exit(UNKNOWN_ERROR.getCmdLineReturnCode());
        } else {
            System.exit(error.getCmdLineReturnCode());
        }
    }

    /**
     * Returns an error message which corresponds to the specified exit code.
     *
     * @param code an exit code
     * @return an error message
     */
    public static String getMessageForCode(int code) {
        // Scans values() in declaration order and returns the first match, so if two constants
        // share a code the one declared earlier supplies the message.
        for (Errors error : values()) {
            if (error.getCmdLineReturnCode() == code) {
                return error.getMessage();
            }
        }
        // Any code with no constant, for example 7, yields the UNKNOWN_ERROR message.
        return UNKNOWN_ERROR.getMessage();
    }
}
