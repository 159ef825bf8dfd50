/*
 * Turns command-line tokens into a typed options object and hands it to `process`. The public
 * fields of the options class carry @CliOption or @CliArgument, and those annotations build the
 * accepted Options and the argument list shown in help. `handleOwnArgs` first deals with empty
 * input and -h/--help, then parses with commons-cli. It maps parse failures to
 * CommandLineOptionsException types, fills a new instance through CommandLineInstantiator, and
 * passes that instance with its FieldsDb to `process`.
 */
package com.vmware.loginsight.commons.actions.commandline;

import com.vmware.loginsight.commons.actions.FieldsDb;
import com.vmware.loginsight.commons.actions.IAction;
import com.vmware.loginsight.commons.collections.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public abstract class AbstractCommandLineAction<T> extends AbstractCommandLine implements IAction<T> {

    /**
     * Options class whose public annotated fields describe the command; it is also the type
     * instantiated for every run.
     */
    protected Class<T> clazz;

    public AbstractCommandLineAction(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Options validOptions() {
        Options options = new Options();
        for (Field f : clazz.getFields()) {

            if (f.isAnnotationPresent(CliOption.class)) {
                CliOption cliOption = f.getAnnotation(CliOption.class);
                Option opt = OptionsUtil.build(cliOption.shortOption(), cliOption.longOption(),
                        cliOption.description(), cliOption.hasArg(), cliOption.isRequired());
                options.addOption(opt);
            }
        }
        options.addOption(helpOption());
        return options;
    }

    @Override
    protected void handleOwnArgs(String[] args) throws com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException, Exception {
        arguments = args;

        // With no tokens, the command either goes on with defaults or fails with the help text
        // when any option is required.
        if (args.length < 1) {
            handleEmptyArgs();
        }

        // Returns before parsing, so `process` never runs when -h or --help appears anywhere in
        // the tokens.
        if (helpOptionDefined(args)) {
            handleHelp();
            return;
        }

        PosixParser parser = new PosixParser();
        CommandLine cl = null;
        try {
            cl = parser.parse(validOptions(), args);
        } catch (MissingOptionException moe) {
            // Rewrites the parser's message into a readable list: a message "-a-b" loses its
            // leading dash, splits into ["a", "b"] and becomes "Options -a, -b, are missing". A
            // message with no inner dash is quoted whole as "Option ... is missing".
            String missingOptions = moe.getMessage();
            if (missingOptions == null)
                throw new CommandLineOptionsException.MissingOptionsException("");
            String optionsToSplit = missingOptions;
            if (optionsToSplit.startsWith("-"))
                optionsToSplit = optionsToSplit.substring(1);

            String[] missingOptionsArray = optionsToSplit.split("-");

            StringBuilder message = new StringBuilder();
            if (missingOptionsArray.length > 1) {
                message.append("Options ");
                for (String opt : missingOptionsArray)
                    message.append('-').append(opt).append(", ");
                message.append("are missing");
            } else {
                message.append("Option " + missingOptions + " is missing");
            }

            throw new CommandLineOptionsException.MissingOptionsException(message.toString());
        } catch (ParseException e) {
            throw new com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException(e.getMessage());
        }

        handleDefaultArgs(cl);

        // Filling the fields happens only after parsing succeeds; the instantiator also enforces
        // argument counts and value types.
        CommandLineInstantiator<T> instantiator = new CommandLineInstantiator<T>(clazz, cl);

        Pair<T, FieldsDb> optionsInstanceAppearancePair = instantiator.instantiate();

        process(optionsInstanceAppearancePair.getFirst(), optionsInstanceAppearancePair.getSecond());
    }

    public abstract void process(T options, FieldsDb optionsDb) throws Exception;

    protected void handleEmptyArgs() throws com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException {
        if (validOptions().getRequiredOptions().size() > 0 || arguments.length > 0) {
            throw new CommandLineOptionsException(help());
        }
    }

    @Override
    public List<Argument> arguments() {
        List<Argument> args = new ArrayList<Argument>();
        for (Field f : clazz.getFields()) {
            if (f.isAnnotationPresent(CliArgument.class)) {
                CliArgument cliArgument = f.getAnnotation(CliArgument.class);
                args.add(new Argument(cliArgument.name(), cliArgument.description()));
            }
        }
        return args;
    }

    @Override
    public List<Argument> optionalArguments() {
        return new ArrayList<Argument>();
    }

    /**
     * Prints help and exits with code 0 when the parsed command line holds -h. Under tests,
     * SystemExit can turn that exit into an assertion.
     */
    protected void handleDefaultArgs(CommandLine cl) {
        if (cl.hasOption(HELP_OPTION_SHORT)) {
            System.out.print(help());
            SystemExit.exit(0);
        }
    }

}
