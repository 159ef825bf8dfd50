package com.vmware.ingestion.cfapi;

import java.io.IOException;
import java.io.Reader;

/**
 * Interface for parsing structured data.
 */
public interface StructureParser {

    /**
     * Returns events from the reader. Implementations may defer reading until iteration.
     */
    EventIterable parse(Reader reader) throws IOException;
}
