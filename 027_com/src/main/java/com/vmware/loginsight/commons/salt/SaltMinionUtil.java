/*
 * Runs a shell script from the sbin location, passing it the master, master type and DNS retry
 * settings from the given config, and logs the outcome. A failing script is only logged and the
 * method returns normally, so callers get no signal of failure.
 */
package com.vmware.loginsight.commons.salt;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.ProcessExecutorUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.config.salt.SaltMinionConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;

import org.apache.logging.log4j.Logger;

public class SaltMinionUtil {

    private static final Logger logger = CustomLogger.getLogger(SaltMinionUtil.class);

    private static final String SCRIPT_NAME = "salt-minion-config-update.sh";

    public static void updateSaltConfigAndServiceStatus(SaltMinionConfig saltMinionConfig) throws IOException {
        String scriptFullPath = FileUtils.join(FileManager.unsafeSbinLocation(), SCRIPT_NAME);

        logger.info("Running {} with parameters {}", scriptFullPath, saltMinionConfig);
        // The four values are positional arguments in this order, so reordering them changes what
        // the script receives at each position.
        MaskedCommand command = new MaskedCommand(scriptFullPath, saltMinionConfig.getMaster(),
                saltMinionConfig.getMasterType(), saltMinionConfig.getRetryDns(), saltMinionConfig.getRetryDnsCount());

        ProcessExecutorUtils.ProcessExecutorResult processExecutorResult = ProcessExecutorUtils.executeProcess(command);
        int returnCode = processExecutorResult.exitCode;
        // Only the exit code decides success; on failure stderr is logged at info level.
        if (returnCode != 0) {
            logger.info("Error {} while running {}", processExecutorResult.stdErr, SCRIPT_NAME);
        } else {
            logger.info("{} is run successfully", SCRIPT_NAME);
        }
    }
}
