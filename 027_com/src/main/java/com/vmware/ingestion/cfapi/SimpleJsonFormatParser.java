/*
 * Wraps the reader in a noggit JSONParser and returns a LogEventIterable driven by a
 * SimpleStepParser, so events are read from the stream as iterated.
 */
package com.vmware.ingestion.cfapi;

import java.io.IOException;
import java.io.Reader;

import org.noggit.JSONParser;

/**
 * Format parser for Simple Json Format.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class SimpleJsonFormatParser implements StructureParser {
    public SimpleJsonFormatParser() {
    }

    @Override
    public EventIterable parse(final Reader reader) throws IOException {
        JSONParser parser = new JSONParser(reader);
        return new LogEventIterable(new SimpleStepParser(parser));
    }

}
