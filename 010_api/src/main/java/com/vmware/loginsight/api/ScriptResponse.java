/*
 * Holds one script run's outcome, namely status, output streams and exit code; the nested class
 * collects one such result per node key.
 */
package com.vmware.loginsight.api;

import java.util.HashMap;
import java.util.Map;

public class ScriptResponse
{
    public Integer statusCode;
    public String statusMessage;
    public String stdOut;
    public String stdErr;
    public int exitCode;

    public static class AggregatedScriptResponse
    {
        public Map<String, ScriptResponse> nodes = new HashMap<>();

        public void addResponse(String nodeGuid, ScriptResponse response)
        {
            // A repeated node key replaces that node's earlier response.
            nodes.put(nodeGuid, response);
        }
    }
}
