/*
 * Lists the errors that a command-line run can end with. Each one pairs a process exit code with a
 * message key that is looked up through I18nUtil. getMessage adds a fixed package-style prefix to
 * the key, and a few constants override it to pass an argument and use their key without that
 * prefix. The static helpers print to standard error and then call System.exit with the error's
 * code, so none of them returns normally. getMessageForCode maps an exit code back to its
 * localized message.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.i18n.I18nUtil;

/**
 * Exit codes are separate from ordinals and have gaps, so lookups by code must go through
 * getMessageForCode, not ordinal order.
 */
public enum Errors
{
	UNKNOWN_ERROR
			(1, "unknownError"),
	COMMAND_LINE_ERROR
			(2, "commandLineError"),				
	COMMAND_CANCELED
			(3, "commandCanceled"),
	COMMAND_TIMEOUT
			(4, "commandTimeout"),
    DAEMON_SHUTTING_DOWN
            (5, "daemonShuttingDown"),
    COMMAND_INTERRUPTED
            (6, "interrupted"),
	REPO_WRITER_FAILED
			(9,"repoWriterFailed"),
	INDEXER_COULD_NOT_FIND_CONFIG_FILE
			(10,"indexerCouldNotFindConfigFile"),
	INDEXER_VERSION_ERROR
	        (11,"indexerVersionError"),
	INDEXER_OUT_OF_DISK_SPACE
			(16, "indexerOutOfDiskSpace"),

	SEARCH_INCOMPATIBLE_INDEX_VERSION
			(30, "searchIncompatibleIndexVersion"),

	DAEMON_CONFIGURATION_EXCEPTION
			(50,"daemonConfigurationException")
	{
		// Uses the bare key, not the prefixed one, and passes a fixed product name as the message
		// argument. The next three constants follow the same pattern.
		public String getMessage()
		{
			return I18nUtil.getMessage("daemonConfigurationException", "Log Insight");
		}
	},
	DAEMON_STARTUP_EXCEPTION
			(51,"daemonStartupException")
	{
		public String getMessage()
		{
			return I18nUtil.getMessage("daemonStartupException", "Log Insight");
		}
	},
	DAEMON_NOT_RUNNING
			(52,"daemonNotRunning")
	{
		public String getMessage()
		{
			return I18nUtil.getMessage("daemonNotRunning", "Log Insight");
		}
	},
	DAEMON_IS_RUNNING
			(53,"daemonIsRunning")
	{
		public String getMessage()
		{
			return I18nUtil.getMessage("daemonIsRunning", "Log Insight");
		}
	},
	CONFIGURATION_WRITE_ERROR
			(60,"configurationWriteError")
	{
		public String getMessage()
		{
			// The message argument is the path that FileManager returns for
			// IInstallationNames.USER_CONFIGURATION.
			return I18nUtil.getMessage("configurationWriteError", 
                    FileManager.getUnsafeLocationInProjectsRoot(IInstallationNames.USER_CONFIGURATION));
		}
	},
	BACKUP_FAILED
            (70,"backupFailed"),
	BACKUP_PREPARE_BLOCK_FILE_FOUND
            (71,"backupPrepareBlockFileFound"),
	RESTORE_FAILED
            (80,"restoreFailed"),
	RESTORE_FAILED_NOT_DIR
            (81,"restoreFailedNotDir"),
	RESTORE_FAILED_INVALID
            (82,"restoreFailedInvalid"),
	RESTORE_CHECKPOINT_FILE_MISSING
            (83,"restoreCheckpointFileMissing"),

	LICENSE_CANNOT_VERIFY
			(101, "licenseCannotVerify"),

	LICENSE_CANNOT_FIND_LICENSE
			(102, "licenseCannotFindLicense"),

	LICENSE_EXPIRED
			(103, "licenseExpired"),

	LICENSE_IP_DOES_NOT_MATCH
			(104, "licenseIpDoesNotMatch"),

	LICENSE_NO_MORE_CODE
			(105, "licenseNoMoreCode"),

	LICENSE_ERROR
			(106, "licenseError"),

	USER_IS_ROOT
			(140,"userIsRoot"),
	USER_NOT_OWNER
			(141,"userNotOwner"),

	PATCH_SERVICE_START_FAILURE
				(150, "patchServiceStartFailure"),
	PROJECT_SERVICE_START_FAILURE
				(153, "projectServiceStartFailure"),
	TOMCAT_SERVICE_START_FAILURE
				(155, "tomcatServiceStartFailure"),
	DATABASE_UPGRADE_FAILURE
				(156, "databaseUpgradeFailure"),
	LOGGER_SERVICE_START_FAILURE
				(157, "loggerServiceStartFailure"),
	SEARCH_MASTER_SERVICE_START_FAILURE
				(158, "searchMasterServiceStartFailure"),
	SEARCH_WORKER_SERVICE_START_FAILURE
				(159, "searchWorkerServiceStartFailure"),	
	WEB_SERVICE_START_FAILURE
				(160, "webServiceStartFailure"),
	DISPLAY_SERVICE_START_FAILURE
				(161, "displayServiceStartFailure"),
	LOG_DATA_SERVICE_START_FAILURE
				(162, "logDataServiceStartFailure"),
	INGESTION_SERVICE_START_FAILURE
				(164, "ingestionServiceStartFailure"),
	VAPI_SERVICE_START_FAILURE
				(165, "vapiServiceStartFailure"),
	OUT_OF_DISK_SPACE_FAILURE
				(166, "outOfDiskSpaceFailure"),
	API_SERVICE_START_FAILURE
				(167, "apiServiceStartFailure"),
	SERVICE_REGISTRY_START_FAILURE
				(168, "serviceRegistryStartFailure"),
	LOAD_BALANCER_SERVICE_START_FAILURE
				(169, "loadBalancerServiceStartFailure"),
	LOAD_BALANCER_SERVICE_RUN_FAILURE
				(170, "loadBalancerServiceRunFailure"),
	LEADER_ELECTION_SERVICE_START_FAILURE
				(171, "leaderElectionServiceStartFailure"),
	LEADER_ELECTION_SERVICE_RUN_FAILURE
    			(172, "leaderElectionServiceRunFailure"),
	VCOPS_SERVICE_START_FAILURE
    			(173, "vcopsServiceStartFailure"),
	VCOPS_SERVICE_RUN_FAILURE
    			(174, "vcopsServiceRunFailure"),
	WAIT_FOR_CASSANDRA_CLUSTER_STARTUP_FAILURE
    			(175, "waitForCassandraClusterStartupFailure"),
	LEADER_ELECTION_CHANGE_NOTIFIER_START_FAILURE
    			(176, "leaderElectionChangeNotifierStartFailure"),
	SCHEDULED_QUERY_SERVICE_RUN_FAILURE
    			(177, "scheduledQueryServiceRunFailure"),
	SCHEDULED_PLUGIN_SERVICE_RUN_FAILURE
    			(178, "scheduledPluginServiceRunFailure"),
	ALERT_NOTIFIER_SERVICE_RUN_FAILURE
    			(179, "alertNotifierServiceRunFailure"),
	IN_PRODUCTION_CHECKS_SERVICE_RUN_FAILURE
    			(180, "inProductionChecksServiceRunFailure"),
	QUERY_FORWARDING_SERVICE_RUN_FAILURE
    			(181, "queryForwardingServiceRunFailure"),
    ALIAS_LEARNING_SERVICE_RUN_FAILURE
                (182, "aliasLearningServiceRunFailure"),  
	;

	/**
	 * The value given to System.exit, distinct from ordinal().
	 */
	private int cmdLineReturnCode;
	/**
	 * The message key, not display text. getMessage turns it into localized text.
	 */
	private String message;

	Errors(int cmdLineReturnCode, String message)
	{
		this.cmdLineReturnCode = cmdLineReturnCode;
		this.message  = message;
	}

	/**
	 * @return	Non zero integer returned to the command line for this error
	 */
	public int getCmdLineReturnCode()
	{
		return cmdLineReturnCode;
	}

	/**
	 * @return	A message related to this error
	 */
	public String getMessage() 
	{
		// For example, BACKUP_FAILED looks up "com.vmware.loginsight.commons.Errors.backupFailed".
		return I18nUtil.getMessage("com.vmware.loginsight.commons.Errors." + message);
	}
	
	public String getMessageAndStack() {
		// Collects the stack of the calling thread, not of any exception, one frame per line, and
		// puts the localized message after the last frame.
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StringBuilder msg = new StringBuilder();
		for(StackTraceElement e : elements) {
			msg.append(e.toString() + "\n");
		}
		return msg.toString() + getMessage();
	}

	@Override
	public String toString() { return getMessage(); }


	/**
	 * Print the error cause and then exit.
	 * @param error error
	 */
	public static void printErrorAndExit(Errors error)
	{
		// A null error is treated as UNKNOWN_ERROR for both the message and the exit code.
		if (error == null)
		{
			error = Errors.UNKNOWN_ERROR;
		}
		
		System.err.println(error.getMessage());
		System.exit(error.getCmdLineReturnCode());
	}

	/**
	 * Print the exception message, or the error message if there is no exception, then exit.
	 * @param error error
	 * @param t throwable
	 */
	public static void printExceptionAndExit(Errors error, Throwable t)
	{
		if (error == null)
		{
			// With a null error the method exits here with UNKNOWN_ERROR's code, so the throwable
			// is never printed.
			System.err.println(Errors.UNKNOWN_ERROR.getMessage());
			System.exit(Errors.UNKNOWN_ERROR.getCmdLineReturnCode());
		}

		if (t != null)
		{
			// Prints only the throwable's message when it has one. A stack trace is printed only
			// when that message is null.
			if (t.getMessage() != null)
			{
				System.err.println(t.getMessage());
			}
			else
			{
				System.err.println("Error message unavailable.");
				t.printStackTrace();
			}
		}
		else
		{
			System.err.println(error.getMessage() + " (Error information unavailable.)");
		}

		System.exit(error.getCmdLineReturnCode());
	}

	/**
	 * Print the time and the stack trace of the exception, then exit.
	 * @param t throwable
	 */
	public static void printExceptionDetailsAndExit(Throwable t)
	{
		// The time is printed as raw epoch milliseconds. The exit code is always UNKNOWN_ERROR's,
		// whatever the throwable.
		System.err.println("Unexpected error occurred at " + System.currentTimeMillis());
		if (t != null) 
		{
			t.printStackTrace();
		}
		
		System.exit(Errors.UNKNOWN_ERROR.getCmdLineReturnCode());
	}

	public static void exit(Errors error)
	{
		if (error == null)
		{
			System.exit(Errors.UNKNOWN_ERROR.getCmdLineReturnCode());
		}

		System.exit(error.getCmdLineReturnCode());
	}

	public static String getMessageForCode(int code)
	{
		// Linear scan in declaration order. A code that matches no constant gets UNKNOWN_ERROR's
		// message.
		for (Errors error : Errors.values())
		{
			if (error.getCmdLineReturnCode() == code)
			{
				return error.getMessage();
			}
		}

		return Errors.UNKNOWN_ERROR.getMessage();
	}
}
