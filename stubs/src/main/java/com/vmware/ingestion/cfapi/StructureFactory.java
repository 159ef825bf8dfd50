// Stand-in for the ingest library's cfapi StructureFactory (not on Maven Central): picks the parser
// for a body's structure.
package com.vmware.ingestion.cfapi;

public class StructureFactory extends AbstractStructureFactory {

    public enum Structure {
        LI_SERVER_CFAPI,
        LI_AGENT_CFAPI
    }

    @Override
    public StructureParser getParser(Structure structure) {
        switch (structure) {
            case LI_AGENT_CFAPI:
                return new LogInsightAgentCfapiFormatParser();
            default:
                return new LogInsightServerCfapiFormatParser();
        }
    }
}
