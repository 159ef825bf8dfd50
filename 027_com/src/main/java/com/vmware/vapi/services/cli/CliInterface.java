package com.vmware.vapi.services.cli;

import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.provider.ApiMethodBasedApiInterface;

/**
 * CLI interface - hosts the operations that provide CLI meta-data for vAPI
 * methods.
 */
public class CliInterface extends ApiMethodBasedApiInterface {
    /**
     * Identifier for the CLI interface
     */
    public static final InterfaceIdentifier ID = new InterfaceIdentifier(
            "com.vmware.vapi.services.cli");

    /**
     * Description of the CLI interface
     */
    private final static String DESCRIPTION = "An interface that provides CLI meta-data for vAPI methods.";

    /**
     * Create the interface definition
     *
     */
    public CliInterface() {
        // Registers the four CLI metadata methods under the interface identifier
        // "com.vmware.vapi.services.cli".
        super(ID);

        // Add method definitions
        registerMethod(new GetNamespaceNodes(getIdentifier()));
        registerMethod(new GetCommandDetails(getIdentifier()));
        registerMethod(new GetCommandList(getIdentifier()));
        registerMethod(new ReloadMetaData(getIdentifier()));
    }
}
