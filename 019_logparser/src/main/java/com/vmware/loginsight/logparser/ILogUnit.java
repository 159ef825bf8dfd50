package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogUnit;

import java.io.IOException;
import java.util.Map;

import javax.naming.InvalidNameException;

import org.jdom.JDOMException;

/**
 * Abstraction on an indexed file location.
 * Each LogUnit corresponds to an unbroken sequence of log entry data
 */
public interface ILogUnit {
    /**
     * @return string-ized representation of the next location after this one
     */
    public String nextSectionLocation();
    /**
     * Retrieves the next section of the logunit
     * @return the next section
     * @throws JDOMException
     * @throws InvalidNameException
     * @throws IOException
     *             If the file cannot be opened for reading (e.g., its
     *             in the process of being uploaded but has not been
     *             created yet or possibly was deleted).
     */
    public ISection nextSection() throws IOException, JDOMException, InvalidNameException;
    /**
     * @return the set of LogAttributes of this source
     */
    public Map<String, LogField> getLogAttributes();

    /**
     * @return parse the LogUnit
     * @throws IOException
     * @throws JDOMException
     * @throws InvalidNameException
     */
    public LogUnit parse() throws IOException, JDOMException, InvalidNameException;
}
