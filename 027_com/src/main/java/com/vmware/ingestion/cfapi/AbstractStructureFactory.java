package com.vmware.ingestion.cfapi;

/**
 * Abstract factory class for building structure parsers.
 */
public abstract class AbstractStructureFactory {
    /**
     * Returns the parser that reads the given structure's format.
     */
    public abstract StructureParser getParser(StructureFactory.Structure structure);
}
