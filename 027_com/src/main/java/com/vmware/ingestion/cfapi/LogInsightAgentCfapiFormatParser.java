/*
 * Wraps the reader in a noggit JSONParser and returns a LogEventIterable driven by a
 * LogInsightAgentCfApiStepParser, so events are parsed from the stream as they are iterated.
 */
package com.vmware.ingestion.cfapi;

import java.io.IOException;
import java.io.Reader;

import org.noggit.JSONParser;

/**
 * Format parser for Log Insight Agent CFAPI format.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LogInsightAgentCfapiFormatParser implements StructureParser {

    public LogInsightAgentCfapiFormatParser() {
    }

    @Override
    public EventIterable parse(final Reader reader) throws IOException {
        JSONParser parser = new JSONParser(reader);
        return new LogEventIterable(new LogInsightAgentCfApiStepParser(parser));
    }

}
