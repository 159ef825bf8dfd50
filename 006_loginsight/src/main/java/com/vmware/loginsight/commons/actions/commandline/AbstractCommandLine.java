/*
 * Base for a named command: `handle` stores the raw arguments and passes them to the subclass's
 * `handleOwnArgs`, while `help` builds usage text from the subclass's options, arguments and
 * one-line description. It also detects and prints the shared -h/--help option.
 */
package com.vmware.loginsight.commons.actions.commandline;

import org.apache.commons.cli.Option;

public abstract class AbstractCommandLine implements ICommandLine {

    protected static final String HELP_OPTION_SHORT = "h";
    protected static final String HELP_OPTION_LONG = "help";

    /**
     * Raw tokens from the last `handle` call; subclasses read them, for example when deciding
     * whether empty input is acceptable.
     */
    protected String[] arguments;

    @Override
    public String help() {
        HelpConstructor helpConstructor = new HelpConstructor(validOptions(), optionalArguments(), arguments(),
                commandLine(), oneLineHelp());
        return helpConstructor.help();
    }

    @Override
    public void handle(String[] args) throws CommandLineOptionsException, Exception {
        arguments = args;
        handleOwnArgs(args);
    }

    protected abstract void handleOwnArgs(String[] args) throws CommandLineOptionsException, Exception;

    @Override
    public String commandLine() {
        return name();
    }

    /**
     * Uses the same literals as HELP_OPTION_SHORT and HELP_OPTION_LONG, so the parsed option and
     * the raw scan in `helpOptionDefined` agree.
     */
    protected Option helpOption() {
        return OptionsUtil.build("h", "help", "Print the help menu and exit", false, false);
    }

    protected void handleHelp() {
        System.out.println(help());
    }

    /**
     * Scans the raw tokens before any parsing, so help can be shown even when required options are
     * absent and parsing would fail.
     */
    protected boolean helpOptionDefined(String[] args) {
        for (String arg : args) {
            if (arg.equals("-" + HELP_OPTION_SHORT) || arg.equals("--" + HELP_OPTION_LONG)) {
                return true;
            }
        }
        return false;
    }
}
