/*
 * Walks the whole CLI tree from the root and returns a flat list with one CommandEntry struct per
 * command node. The constructor defines CommandEntry with four string fields (namespace, command,
 * interface, method) and wraps it in a list definition, and invoke reuses both. addChildren
 * recurses depth-first: each command child becomes an entry tagged with its parent's dot-joined
 * path, and every other child is descended into. The input is an empty struct, no errors are
 * declared, and a CoreException becomes an internal_server_error result.
 */
package com.vmware.vapi.services.cli;

import com.vmware.vapi.CoreException;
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
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.provider.ApiMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This API returns the list of CLI commands registered in the provider
 *
 */
public class GetCommandList implements ApiMethod {
    // The name of the method
    private static final String NAME = "getCommandList";

    // The description of the method
    private static final String DESCRIPTION =
            "Get the list of commands registered with the CLI interface";

    private MethodIdentifier id;
    /**
     * Element type of the result list; addChildren creates each entry from it.
     */
    private StructDefinition outTypeDef;
    private ListDefinition outputDef;

    /**
     * Constructor
     *
     * @param id The identifier of the interface this method belongs to.
     */
    public GetCommandList(InterfaceIdentifier id) {
        this.id = new MethodIdentifier(id, NAME);

        Map<String, DataDefinition> nodeFields =
                new HashMap<String, DataDefinition>();

        nodeFields.put("namespace",      StringDefinition.getInstance());
        nodeFields.put("command",        StringDefinition.getInstance());
        nodeFields.put("interface",      StringDefinition.getInstance());
        nodeFields.put("method",         StringDefinition.getInstance());

        outTypeDef = new StructDefinition("CommandEntry", nodeFields);

        outputDef = new ListDefinition(outTypeDef);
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
        // A null Set means no declared errors; the cast picks the Set-typed constructor overload,
        // since a bare null would be ambiguous with the List-typed one.
        return new MethodDefinition(id, getInputDefinition(),
                getOutputDefinition(), (Set<String>)null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getInputDefinition() {
        Map<String, DataDefinition> fields =
                new HashMap<String, DataDefinition>();

        // The method takes no input, so this is an empty struct
        return new StructDefinition("GetCommandListInput", fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataDefinition getOutputDefinition() {
        return this.outputDef;
    }

    /**
     * Appends entries in the order getChildren returns them, depth first. For example, a namespace
     * "vm" holding command "list" adds one entry whose namespace is the path string of vm and
     * whose command is "list", plus the interface and method from its details.
     */
    private void addChildren(CliNode parent, ListValue output) {
        // Computed once per parent and shared by all of that parent's command children.
        String parentPath = parent.getPathString('.');

        for (CliNode child : parent.getChildren()) {
            // Any child that is not a command is treated as a namespace and recursed into; a
            // command node's own children are never visited.
            if (child.getType() == CliNode.CliNodeType.COMMAND) {
                StructValue v = outTypeDef.newInstance();
                v.setField("namespace", parentPath);
                v.setField("command", child.getName());

                CommandNode cmd = (CommandNode) child;
                CliCommandDetails details = cmd.getCommandDetails();
                v.setField("interface", details.getVapiInterface());
                v.setField("method", details.getVapiMethod());

                output.add(v);
            } else {
                addChildren(child, output);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MethodResult invoke(ExecutionContext ctx, DataValue input) {
        try {
            // A fresh list per call, so results never accumulate across invocations.
            ListValue output = this.outputDef.newInstance();
            addChildren(CliCommon.getInstance().getRoot(), output);

            return MethodResult.newResult(output);
        } catch (CoreException ex) {
            return MethodResult.newErrorResult(
                    new ErrorValue("internal_server_error",
                            ex.getExceptionMessages()));
        }
    }

}
