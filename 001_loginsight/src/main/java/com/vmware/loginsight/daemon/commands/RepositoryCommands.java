/*
 * Builds the argument list for the bundled log_importer program from a RepoImportCommand and
 * returns an executor that runs it as an external process. The program path is resolved once per
 * instance and goes first in every list.
 */
package com.vmware.loginsight.daemon.commands;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.exceptions.CodeInjectionException;
import com.vmware.loginsight.commons.exceptions.InvalidCommandException;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.daemon.protocol.commands.RepoImportCommand;
import com.vmware.loginsight.daemon.shared.executors.AbstractCommandExecutor;
import com.vmware.loginsight.daemon.shared.executors.ExternalProcessExecutor;

public class RepositoryCommands {
    private final String repoImportPath;

    public RepositoryCommands() {
        // Resolves sbin/log_importer under the application directory to an absolute path.
        repoImportPath = FileManager.getUnsafeFileInApplication(FileUtils.join(new String[]{"sbin", "log_importer"})).getAbsolutePath();
    }

    public AbstractCommandExecutor importCommand(RepoImportCommand cmd) throws InvalidCommandException, CodeInjectionException {
        MaskedCommand args = new MaskedCommand();
        args.add(repoImportPath);
        // Monitoring uses the add subcommand with only the interval option, so parser, include and
        // exclude settings are ignored here.
        if (cmd.monitor) {
            args.add("add");
            if (cmd.isSetInterval()) {
                args.add("--interval");
                args.add(cmd.interval + "");
            }
        } else {
            args.add("import");
            if (cmd.isSetParserName()) {
                args.add("--parser");
                args.add(cmd.parserName);
            }
            if (cmd.isSetInclusion()) {
                args.add("--include");
                args.add(cmd.inclusion);
            }
            if (cmd.isSetExclusion()) {
                args.add("--exclude");
                args.add(cmd.exclusion);
            }
        }

        // Options are added only when set, and the path follows all of them, e.g. log_importer
        // import --parser p /logs.
        args.add(cmd.path);
        return new ExternalProcessExecutor(false, args, false, true);
    }
}
