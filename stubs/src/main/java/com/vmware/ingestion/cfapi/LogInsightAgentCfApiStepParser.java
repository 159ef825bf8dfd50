// Stand-in for the ingest library's cfapi LogInsightAgentCfApiStepParser (not on Maven Central):
// the agents send the same message list as the server ingestion body.
package com.vmware.ingestion.cfapi;

import org.noggit.JSONParser;

public class LogInsightAgentCfApiStepParser extends LogInsightServerCfApiStepParser {

    public LogInsightAgentCfApiStepParser(JSONParser parser) {
        super(parser);
    }
}
