// Stand-in for com.vmware.vapi.services.cli.ReloadMetaData, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.services.cli;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.VoidDefinition;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.provider.ApiMethod;
import java.util.HashMap;
import java.util.Set;

/** The CLI interface's method that reads the command metadata files again. */
public class ReloadMetaData implements ApiMethod {
    private static final String NAME = "reloadMetaData";

    private final MethodIdentifier id;

    public ReloadMetaData(InterfaceIdentifier id) {
        this.id = new MethodIdentifier(id, NAME);
    }

    @Override
    public MethodIdentifier getIdentifier() {
        return id;
    }

    @Override
    public MethodDefinition getDefinition() {
        return new MethodDefinition(id, getInputDefinition(), getOutputDefinition(), (Set<String>) null);
    }

    @Override
    public DataDefinition getInputDefinition() {
        return new StructDefinition("ReloadMetaDataInput", new HashMap<String, DataDefinition>());
    }

    @Override
    public DataDefinition getOutputDefinition() {
        return VoidDefinition.getInstance();
    }

    @Override
    public MethodResult invoke(ExecutionContext ctx, DataValue input) {
        CliCommon.getInstance().rebuild();
        return MethodResult.newResult(VoidValue.getInstance());
    }
}
