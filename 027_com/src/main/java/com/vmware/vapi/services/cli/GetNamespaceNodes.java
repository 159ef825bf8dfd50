/*
 * Lists the direct children of one CLI namespace, given an optional path of strings, and falls
 * back to the tree root when no path is set. The constructor builds every definition once: the
 * input struct with its optional path, NodeEntry (name, description, type) for each child, and
 * NamespaceDetails, which holds the path, the node's type and the list of children. invoke
 * resolves the node, returns not_found if the lookup yields null, and otherwise fills one
 * NodeEntry per non-null child and echoes the requested path back. A CoreException becomes an
 * internal_server_error result.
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
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.OptionalValue;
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

import org.apache.log4j.Logger;

/**
 * This API returns the child nodes of a CLI namespace in the provider
 *
 */
public class GetNamespaceNodes implements ApiMethod {
	// Logger to use for logging
    static Logger logger = Logger.getLogger(GetNamespaceNodes.class);

	// The name of the method
	private static final String NAME = "getNamespaceNodes";

	// The description of the method
	private static final String DESCRIPTION =
			"Enumerate the child namespaces found in the specified namespace";

	private MethodIdentifier id;
	/**
	 * Built once in the constructor and returned by both its getter and getDefinition.
	 */
	private DataDefinition input;
	private StructDefinition output;

	/**
	 * The element definition and list definition used in invoke to build the children entries.
	 */
	private ListDefinition nodeListDef;
	private StructDefinition nodeDef;

	/**
	 * Constructor
	 *
	 * @param id The identifier of the interface this method belongs to.
	 */
	public GetNamespaceNodes(InterfaceIdentifier id) {
		this.id = new MethodIdentifier(id, NAME);

		Map<String, DataDefinition> fields =
                new HashMap<String, DataDefinition>();

		// Add the optional path
		fields.put("path", new OptionalDefinition(new ListDefinition(
		        StringDefinition.getInstance())));

		// The path field is optional, so an empty input struct is valid and selects the root.
		input = new StructDefinition("GetNamespaceNodesInput", fields);

		Map<String, DataDefinition> nodeFields =
                new HashMap<String, DataDefinition>();

        nodeFields.put("name",        StringDefinition.getInstance());
        nodeFields.put("description", StringDefinition.getInstance());
        nodeFields.put("type",        StringDefinition.getInstance());

        nodeDef = new StructDefinition("NodeEntry", nodeFields);

        nodeListDef = new ListDefinition(nodeDef);

        Map<String, DataDefinition> outputFields =
                new HashMap<String, DataDefinition>();

        // Unlike the input, this path is required, which is why invoke substitutes an empty list
        // when no path was given.
        outputFields.put("path", new ListDefinition(
                StringDefinition.getInstance()));
        outputFields.put("type", StringDefinition.getInstance());
        // Children are not filtered by type: namespaces and commands both appear, told apart by
        // each entry's type string.
        outputFields.put("children", nodeListDef);

        StructDefinition nodeDetail = new StructDefinition("NamespaceDetails",
                outputFields);

        output = nodeDetail;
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
		return new MethodDefinition(id, this.input, this.output, errors);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataDefinition getInputDefinition() {
		return this.input;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataDefinition getOutputDefinition() {
		return this.output;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public MethodResult invoke(ExecutionContext ctx, DataValue input) {
		StructValue in = (StructValue) input;
		try {
		    List<String> path = null;
		    ListValue list = null;
		    CliNode node = null;

		    // When the path is unset, both path and list stay null, and the later code checks for
		    // that null.
		    OptionalValue opt = in.getOptional("path");
		    if (opt.isSet()) {
		        list = opt.getList();
		        path = new ArrayList<String>(list.size());
		        for (DataValue val : list) {
		            path.add(((StringValue)val).getValue());
		        }

		        // A null result means no node matches the given path.
		        node = CliNode.findNode(path);
		    } else {
		        node = CliCommon.getInstance().getRoot();
		    }

		    // With no path set, node comes from getRoot; should that be null, path is also null
		    // and the message receives an empty string instead of throwing.
		    if (node == null) {
		    	Message msg = new Message("com.vmware.vapi.services.cli.namespace.notfound",
		    			"Unable to find namespace with the name '%s'", path==null?"":path.toString());
		    	ErrorValue error =
		    			ErrorValueFactory.buildErrorValue("not_found", msg);
                return MethodResult.newErrorResult(error);
		    }

		    ListValue outputList = nodeListDef.newInstance();

		    List<CliNode> children = node.getChildren();
		    for (CliNode child : children) {
		        // Null children are logged and skipped, so the output can hold fewer entries than
		        // getChildren returned.
		        if (child != null) {
    		        StructValue tmp = nodeDef.newInstance();
    		        tmp.setField("name", child.getName());
    		        // The description field is a plain, non-optional string, so a missing
    		        // description is sent as "".
    		        if (child.getDescription() == null) {
    		        	tmp.setField("description", "");
    		        } else {
    		        	tmp.setField("description", child.getDescription());
    		        }
    		        tmp.setField("type", child.getTypeString());

    		        outputList.add(tmp);
		        } else {
		            logger.error("got a null CliNode for path " + path);
		        }
		    }

		    StructValue outputValue = output.newInstance();

		    // if path is null which means user didn't input any path we will
		    // return a empty ListValue object for path
		    if(list == null) {
		       list = new ListValue();
		    }

		    // The caller's own ListValue becomes the path field, so the echoed path matches the
		    // request exactly, or is the empty list for the root.
		    outputValue.setField("path", list);
		    // This is the type of the resolved node itself, for example the root's type when no
		    // path was given.
		    outputValue.setField("type", node.getTypeString());
            outputValue.setField("children", outputList);

		    return MethodResult.newResult(outputValue);
		} catch (CoreException ex) {
			// Pass the exceptions back as errors
        	ErrorValue error =
        			new ErrorValue("internal_server_error", ex.getExceptionMessages());
        	// The catch covers only CoreException; other runtime exceptions from the lookup or the
        	// casts propagate to the caller.
        	return MethodResult.newErrorResult(error);
		}
	}
}
