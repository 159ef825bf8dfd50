/*
 * Takes a command path as a list of strings, finds the matching node in the CLI tree and returns
 * that command's details struct. The constructor fixes the method identifier and caches the output
 * definition from CliCommandDetails, while the input definition is rebuilt on each call.
 * getDefinition joins the two definitions with one declared error, not_found. invoke returns
 * not_found both when no node matches and when the node is not a command, and turns a
 * CoreException into an internal_server_error result.
 */
package com.vmware.vapi.services.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.provider.ApiMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This API returns the CLI details for a single command
 *
 */
public class GetCommandDetails implements ApiMethod {
    // The name of the method
    private static final String NAME = "getCommandDetails";

    // The description of the method
    private static final String DESCRIPTION =
            "Get the details of the command for the CLI interface";

    /**
     * Built once from the interface identifier plus NAME; getIdentifier and getDefinition both
     * hand out this same object.
     */
    private MethodIdentifier id;
    private StructDefinition outputDef;

    /**
     * Constructor
     *
     * @param id The identifier of the interface this method belongs to.
     */
    public GetCommandDetails(InterfaceIdentifier id) {
        this.id = new MethodIdentifier(id, NAME);
        // Cached here so that getOutputDefinition returns the same definition on every call.
        this.outputDef = CliCommandDetails.getDefinition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodIdentifier getIdentifier() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodDefinition getDefinition() {
        // Define the errors for the method
        List<String> errors = Arrays.asList("not_found");
        // not_found is the only declared error, and both lookup failures in invoke report it.
        return new MethodDefinition(
                id, getInputDefinition(), getOutputDefinition(), errors);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getInputDefinition() {
        Map<String, DataDefinition> fields =
                new HashMap<String, DataDefinition>();

        // Add the commandPath
        fields.put("commandPath",
                new ListDefinition(StringDefinition.getInstance()));

        // The struct has a single field, commandPath, a list of strings with one element per path
        // segment, such as ["vm", "power", "on"].
        return new StructDefinition("GetCommandDetailsInput", fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getOutputDefinition() {
        return this.outputDef;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodResult invoke(ExecutionContext ctx, DataValue input) {
        // The cast assumes the input matches getInputDefinition; any other value throws
        // ClassCastException, which the catch below does not handle.
        StructValue in = (StructValue) input;
        try {
            List<String> path = null;
            CliNode node = null;

            ListValue list = in.getList("commandPath");
            // Copies the path segments in order into a plain Java list, sized to the input list;
            // each element must be a StringValue.
            path = new ArrayList<String>(list.size());

            for (DataValue val : list) {
                path.add(((StringValue) val).getValue());
            }
            // A null result means no node exists at that path.
            node = CliNode.findNode(path);

            if (node == null) {
                Message msg = new Message(
                        "com.vmware.vapi.services.cli.namespace.notfound",
                        "Unable to find namespace or command with the name %s",
                        path.toString());
                ErrorValue error = ErrorValueFactory.buildErrorValue(
                        "not_found", msg);
                return MethodResult.newErrorResult(error);
            }

            // A path can also end at a namespace, and only command nodes carry details, so this
            // case gets its own message id but the same not_found error.
            if (node.getType() != CliNode.CliNodeType.COMMAND) {
                Message msg = new Message(
                        "com.vmware.vapi.services.cli.command.notfound",
                        "The path given %s was not a command",
                        path.toString());
                ErrorValue error = ErrorValueFactory.buildErrorValue(
                        "not_found", msg);
                return MethodResult.newErrorResult(error);
            }

            // The type check above is what makes this cast hold.
            CommandNode cmd = (CommandNode) node;
            StructValue commandDetails = cmd.getCommandDetails().getDataValue();

            return MethodResult.newResult(commandDetails);
        } catch (CoreException ex) {
            // Pass the exceptions back as errors
            ErrorValue error =
                    new ErrorValue("internal_server_error",
                            ex.getExceptionMessages());
            return MethodResult.newErrorResult(error);
        }
    }
}
