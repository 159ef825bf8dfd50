/*
 * Wraps the reader in a noggit JSONParser and returns a LogEventIterable driven by a
 * LogInsightServerCfApiStepParser, so events are parsed from the stream as they are iterated.
 */
package com.vmware.ingestion.cfapi;

import java.io.IOException;
import java.io.Reader;

import org.noggit.JSONParser;

/**
 * Format parser for Log Insight Server CFAPI format.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LogInsightServerCfapiFormatParser implements StructureParser {

    public LogInsightServerCfapiFormatParser() {
    }

    @Override
    public EventIterable parse(final Reader reader) throws IOException {
        JSONParser parser = new JSONParser(reader);
        return new LogEventIterable(new LogInsightServerCfApiStepParser(parser));
    }

}
