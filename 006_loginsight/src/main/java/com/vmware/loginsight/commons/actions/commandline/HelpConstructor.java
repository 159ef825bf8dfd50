/*
 * Renders the help text for a command with commons-cli's HelpFormatter. The usage line shows the
 * command, an [OPTIONS] marker, optional arguments in braces and then the required arguments. The
 * header shows the one-line description and an aligned ARGUMENTS table, and ends with an OPTIONS:
 * title so that the formatter's option table follows it. Null argument lists are replaced by empty
 * lists, so every method can iterate without checks.
 */
package com.vmware.loginsight.commons.actions.commandline;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class HelpConstructor {

    private static final String newLine = System.getProperty("line.separator");

    private Options options;
    private List<Argument> arguments;
    private List<Argument> optionalArguments;

    private String cmd;
    private String oneLineHelp;

    /**
     * The parameter order is options, optional arguments, required arguments;
     * AbstractCommandLine.help passes them in that order.
     */
    public HelpConstructor(Options options, List<Argument> optionalArgs, List<Argument> args, String cmd,
            String oneLineHelp) {
        this.options = options;
        if (optionalArgs == null)
            optionalArguments = new ArrayList<Argument>();
        else
            optionalArguments = optionalArgs;

        if (args == null)
            arguments = new ArrayList<Argument>();
        else
            arguments = args;

        this.cmd = cmd;
        this.oneLineHelp = oneLineHelp;
    }

    public String help() {

        HelpFormatter helpFormatter = new HelpFormatter();
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Usage example: command "tool" with options, optional args a and b, and argument src
        // gives "tool [OPTIONS] {a, b} src ".
        StringBuilder cmdLine = new StringBuilder();
        cmdLine.append(cmd);
        if (hasOptions()) {
            cmdLine.append(' ').append("[OPTIONS]");
        }
        if (hasOptionalArguments()) {
            cmdLine.append(' ').append('{');
            for (Argument argument : optionalArguments) {
                cmdLine.append(argument.name()).append(',').append(' ');
            }
            // Removes the trailing ", " left by the loop; this runs only when the list is
            // non-empty, so the delete never goes out of bounds.
            cmdLine.delete(cmdLine.length() - 2, cmdLine.length());
            cmdLine.append('}');
        }
        if (hasArguments()) {
            cmdLine.append(' ');
            for (Argument argument : arguments) {
                cmdLine.append(argument.name()).append(' ');
            }
        }

        StringBuilder argumentsHelp = new StringBuilder();
        argumentsHelp.append(oneLineHelp).append(newLine);

        if (hasArguments() || hasOptionalArguments()) {
            // Names are padded to the longest name in either list, plus two spaces. For "src" and
            // "target", the filler is 5 and 2 spaces, so both descriptions start at column 10.
            int longestArg = Math.max(findLongestArg(arguments), findLongestArg(optionalArguments));
            argumentsHelp.append("ARGUMENTS:").append(newLine);

            List<Argument> allArgs = new ArrayList<Argument>();
            // Optional arguments are listed before required ones in the table, matching their
            // order in the usage line.
            allArgs.addAll(optionalArguments);
            allArgs.addAll(arguments);

            for (Argument arg : allArgs) {
                String name = arg.name();
                String help = arg.description();
                String filler = stringWith(longestArg - name.length() + 2, ' ');
                argumentsHelp.append(stringWith(2, ' ')).append(name).append(filler).append(help).append(newLine);
            }
        }
        argumentsHelp.append(newLine);
        if (hasOptions())
            argumentsHelp.append("OPTIONS:").append(newLine);

        // Width 80 with left and description padding of 2. The formatter prints the usage line,
        // then this header, then the option table, so "OPTIONS:" ends up directly above the
        // options.
        helpFormatter.printHelp(printWriter, 80, cmdLine.toString(), argumentsHelp.toString(), options, 2, 2, "");

        // Flushes before reading the buffer, so text still held by the PrintWriter reaches the
        // StringWriter.
        printWriter.flush();

        StringBuffer help = stringWriter.getBuffer();

        printWriter.close();
        try {
            stringWriter.close();
        } catch (IOException e) {
        }

        return help.toString();
    }

    /**
     * Returns zero characters for a count of zero or less.
     */
    private String stringWith(int numberOfChars, char c) {
        StringBuilder buffer = new StringBuilder(numberOfChars);
        for (int i = 0; i < numberOfChars; i++)
            buffer.append(c);
        return buffer.toString();
    }

    /**
     * Returns 0 for an empty list, so an empty list never widens the padding.
     */
    private int findLongestArg(List<Argument> arguments) {
        int longest = 0;
        for (Argument argument : arguments) {
            String name = argument.name();
            if (name.length() > longest)
                longest = name.length();
        }
        return longest;
    }

    private boolean hasArguments() {
        return !arguments.isEmpty();
    }

    private boolean hasOptionalArguments() {
        return !optionalArguments.isEmpty();
    }

    private boolean hasOptions() {
        return !options.getOptions().isEmpty();
    }

}
