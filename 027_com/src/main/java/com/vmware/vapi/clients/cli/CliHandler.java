/*
 * Drives one CLI request against a vAPI provider. handleRequest asks the CLI service for the
 * namespace node that matches the parsed command path, then either prints a sorted listing of that
 * namespace's children or fetches the command's details. For a command it either prints option
 * help, or it builds the target method's input from the command-line options, validates and
 * completes it, invokes the method and passes the output to the formatter class named in the
 * command details. All calls in one request share a single ExecutionContext, and the provider is
 * captured once when the handler is built.
 */
package com.vmware.vapi.clients.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;
import com.vmware.vapi.Status;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.services.cli.CliCommandDetails;
import com.vmware.vapi.services.cli.CliCommandInput;
import com.vmware.vapi.services.cli.CliInterface;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles CLI requests against the connected API provider.
 */
public class CliHandler {

    /**
     * Identifiers of the CLI service's two lookup methods, built once in the constructor and
     * reused by every handleRequest call.
     */
    private MethodIdentifier getNodes;
    private MethodIdentifier getCommand;
    private final PrintStream out;
    private final ProtocolConnection conn;
    private final ApiProvider provider;

    public CliHandler(ProtocolConnection connection, PrintStream out) {
        this.conn = connection;
        // The provider is read only here. If the connection has no provider at this point, the
        // handler stays unusable and handleRequest throws a not-connected CoreException.
        this.provider = this.conn.getApiProvider();
        this.out = out;
        getNodes = new MethodIdentifier(CliInterface.ID, "getNamespaceNodes");
        getCommand = new MethodIdentifier(CliInterface.ID, "getCommandDetails");
    }

    public void printStatus(Status s) {
        this.out.println(s);
    }

    /**
     * Prints usage for a namespace node: the node's path after the usage prefix, then its
     * namespace children and its command children as two name/description tables, each sorted by
     * name. Any CoreException from reading the node's fields is caught here and printed with its
     * stack trace instead of propagating.
     */
    public void printHelp(StructValue node) {
        this.out.print("Usage: vcli [disp options]");
        try {
            ListValue path = node.getList("path");
            for (DataValue v : path) {
                this.out.print(" " + v.toString());
            }
            this.out.print(" <namespaces> <command>\n\n");
            this.out.println("For vcli help please run: vcli --help\n");
            ListValue children = node.getList("children");
            ListValue namespaces = new ListValue();
            ListValue commands = new ListValue();
            // TreeMap keys give alphabetical order. A later child with the same name replaces an
            // earlier one, and children whose type is neither namespace nor command are dropped.
            TreeMap<String, DataValue> nsNames = new TreeMap<String, DataValue>();
            TreeMap<String, DataValue> cmdNames = new TreeMap<String, DataValue>();
            //Sort the namespaces and command names by name
            for (DataValue child : children) {
                // Each child must be a StructValue; otherwise the cast throws ClassCastException,
                // which the CoreException handler below does not catch.
                StructValue curr = (StructValue) child;
                if (curr.getString("type").equals("namespace")) {
                    nsNames.put(curr.getString("name"), curr);
                } else if (curr.getString("type").equals("command")) {
                    cmdNames.put(curr.getString("name"), curr);
                }
            }
            for (String key : nsNames.keySet()) {
                namespaces.add(nsNames.get(key));
            }
            for (String key : cmdNames.keySet()) {
                commands.add(cmdNames.get(key));
            }
            TableFormatter table = new TableFormatter();
            Map<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("name", "Available Namespaces");
            fieldMap.put("description", "Description");

            // The parameters are keyed with the NodeEntry suffix. They select the name and
            // description columns, turn the header row off and ask for the last column to wrap.
            Map<String, String> params = new HashMap<String, String>();
            params.put("fields:NodeEntry", "name,description");
            params.put("show-header:NodeEntry", "false");
            params.put("wrap-last:NodeEntry", "true");

            // An empty section prints nothing, so a namespace with no commands shows only the
            // namespace table.
            if (namespaces.size() > 0) {
                this.out.println("Available Namespaces:");
                table.format(this.out, namespaces, fieldMap, params);
                this.out.println("");
            }
            if (commands.size() > 0) {
                this.out.println("Available Commands:");
                table.format(this.out, commands, fieldMap, params);
                this.out.println("");
            }

        } catch (CoreException ex) {
            this.out.println(ex.getExceptionMessages());
            ex.printStackTrace();
        }
    }

    /**
     * Prints one option line. It starts with a two-space lead, then '-x|' or three blanks when
     * shortName is the zero char, then '--name', padded to optionWidth. The description follows,
     * word-wrapped: words are added while their running length, counting one trailing space per
     * word, stays within descriptionWidth, and continuation lines are indented by optionWidth.
     */
    private void printOption(char shortName, String name,
            String description, int optionWidth, int descriptionWidth) {
        String line = "  ";
        if (shortName != 0) {
            line += "-" + shortName + "|";
        } else {
            line += "   ";
        }
        line += "--" + name;

        // printHelp makes optionWidth at least 9 more than the longest name, while this prefix is
        // 7 plus the name, so padding is at least 2. For example, with optionWidth 13, '
        // -h|--help' is 11 characters and gets 2 spaces.
        int padding = optionWidth - line.length();
        line += getIndent(padding);

        String[] words = description.split(" ");
        int currLen = 0;
        for (String word : words) {
            if (currLen + word.length() + 1 <= descriptionWidth) {
                line += word + " ";
                currLen += word.length() + 1;
            } else {
                line += "\n";
                line += getIndent(optionWidth);
                line += word + " ";
                currLen = word.length() + 1;
            }
        }

        this.out.println(line);
    }

    /**
     * Prints usage, description and an aligned option list for one command, always ending with the
     * built-in -h|--help entry. The option column is the longest input name (at least 4) plus 9,
     * and descriptions get the rest of an 80-column line. For names 'name' and 'datacenter', the
     * option column is 10 + 9 = 19 and descriptions wrap at 61.
     */
    public void printHelp(CliCommandDetails cmd) {
        this.out.print("Usage: vcli ");
        List<String> path = cmd.getPath();
        for (String e : path) {
            this.out.print(" " + e);
        }
        this.out.print(" <options>\n\n");

        this.out.println("Description: " + cmd.getDescription() + "\n");

        List<CliCommandInput> input = cmd.getInputList();

        int termWidth = 80;
        int optionWidth = 4;
        for (CliCommandInput i : input) {
            optionWidth = Math.max(optionWidth, i.getName().length());
        }
        optionWidth += 7; //length of leading '  ', '-<shortname>|', '--'
        optionWidth += 2; //Allow 2 spaces for padding
        int descriptionWidth = termWidth - optionWidth;

        for (CliCommandInput i : input) {
            printOption(i.getShortName(), i.getName(), i.getDescription(),
                    optionWidth, descriptionWidth);
        }
        printOption('h', "help", "Show the help message", optionWidth, descriptionWidth);
    }

    /**
     * Returns a string of the given number of spaces. Zero gives an empty string, and a negative
     * count would throw NegativeArraySizeException.
     */
    private String getIndent(int chars) {
        char data[] = new char[chars];
        for (int i = 0; i < data.length; ++i) {
            data[i] = ' ';
        }
        return new String(data);
    }

    /**
     * Resolves and runs the command named by the parser's path. A failed status from either CLI
     * service call is printed and ends the request. A missing provider, an unknown target method
     * or a failed target invocation is thrown as CoreException. A validation failure prints the
     * generator's status instead of invoking anything.
     */
    public void handleRequest(OptionParser options) {
        if (this.provider == null) {
            throw new CoreException(
                    new Message("com.vmware.vapi.clihandler.notconnected",
                            "CLI invocation failed: not connected"));
        }
        // One context is reused for the node lookup, the command-details lookup and the final
        // invocation.
        ExecutionContext context = this.conn.newContext();

        List<String> path = options.getCommandPath();
        ListValue pathValue = new ListValue();
        for (String element : path) {
            pathValue.add(new StringValue(element));
        }
        StructValue structVal = new StructValue("GetNamespaceNodesInput");
        // With no path words, the path field is sent as an unset optional rather than as an empty
        // list.
        if (path.size() > 0) {
            structVal.setField("path", new OptionalValue(pathValue));
        } else {
            structVal.setField("path", new OptionalValue());
        }
        MethodResult result = this.provider.invokeMethod(context, this.getNodes,
                structVal);
        if (!result.success()) {
            printStatus(result.getStatus());
        } else {
            StructValue output = (StructValue) result.getOutput();
            // The returned node's type chooses the branch; any other type value prints nothing.
            String type = output.getString("type");
            if (type.equals("namespace")) {
                //Print namespace information
                printHelp(output);
            } else if (type.equals("command")) {
                StructValue commandDetailInput = new StructValue("GetCommandDetailsInput");
                // Here the command path is set as a plain list, not wrapped in an OptionalValue as
                // it is for the node lookup.
                commandDetailInput.setField("commandPath", pathValue);
                MethodResult cmdResult = this.provider.invokeMethod(context,
                        this.getCommand, commandDetailInput);
                if (!cmdResult.success()) {
                    printStatus(cmdResult.getStatus());
                    return;
                }
                CliCommandDetails commandDetails = new CliCommandDetails((StructValue) cmdResult.getOutput());

                // Help is accepted as '--help' or '-h' and takes precedence over running the
                // command, even when other options are present.
                if (options.hasCommandOption("help") || options.hasCommandOption("h")) {
                    printHelp(commandDetails);
                } else {
                    MethodIdentifier vapi = new MethodIdentifier(
                            new InterfaceIdentifier(commandDetails.getVapiInterface()),
                            commandDetails.getVapiMethod());

                    // The method definition supplies the input definition used both to generate
                    // the input and to complete it. A null result ends the request with an
                    // exception.
                    MethodDefinition vapiDetails = this.provider.getMethod(vapi);

                    if (vapiDetails == null) {
                        throw new CoreException(
                                new Message("com.vmware.vapi.interface",
                                        "Could not find interface details for %s",
                                        commandDetails.getPath().toString()));
                    }
                    // The input definition is cast to StructDefinition, so the target method's
                    // input must be a struct.
                    CliDataValueGenerator cliInput =
                            new CliDataValueGenerator(commandDetails,
                            (StructDefinition) vapiDetails.getInputDefinition(),
                            options);
                    DataDefinition inputDef = vapiDetails.getInputDefinition();
                    // Validation runs before getDataValue, and only a successful status leads to
                    // the invocation; otherwise the status is printed to out.
                    Status inputStatus = cliInput.validateInput();
                    if (inputStatus.success()) {
                        StructValue input = cliInput.getDataValue();
                        // The generated struct is completed against the same definition the
                        // generator was given before it is sent.
                        inputDef.completeValue(input);

                        MethodIdentifier execId =
                                new MethodIdentifier(
                                new InterfaceIdentifier(commandDetails.getVapiInterface()),
                                commandDetails.getVapiMethod());

                        MethodResult execResult = this.provider.invokeMethod(context,
                                execId, input);
                        if (!execResult.success()) {
                            // Only the first message of the error is kept in the thrown exception.
                            throw new CoreException(execResult.getError().getMessages().get(0));
                        }
                        // find if there is a formatter specified
                        // in the command details
                        String formatterName = commandDetails.getFormatter();
                        // When no formatter is named, the method output is not printed at all.
                        if (!formatterName.isEmpty()) {
                            try {
                                // attempt to get the class, construct it and then invoke it
                                Class<?> formatterClass =
                                        Class.forName(commandDetails.getFormatter());
                                // The class must implement Formatter and is created through its
                                // no-argument constructor. A class that does not implement it only
                                // produces a message on standard error.
                                if (Formatter.class.isAssignableFrom(formatterClass)) {
                                    Formatter f = (Formatter) formatterClass.newInstance();
                                    f.format(this.out, execResult.getOutput(),
                                            commandDetails.getFieldMap(),
                                            commandDetails.getFormatParameters());
                                } else {
                                    System.err.println("Invalid formatter specified : '" +
                                            commandDetails.getFormatter());
                                }
                            } catch (ClassNotFoundException e) {
                                System.err.println("Unable to initialize formatter : '" +
                                        commandDetails.getFormatter() +
                                        "' Cannot find class : " + e.getMessage());
                                e.printStackTrace();
                            } catch (Exception e) {
                                System.err.println("Unable to initialize formatter : '" +
                                        commandDetails.getFormatter() +
                                        "' : " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    } else {
                        this.out.println(inputStatus);
                    }
                }
            }
        }
    }
}
