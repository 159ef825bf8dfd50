/*
 * Signals a symbol index outside the alphabet; indexToChar throws it, and BosFeatures.toString
 * prints "OOB" instead.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import com.vmware.loginsight.spock.util.SpockException;

public class EncodingException extends SpockException {

    private static final long serialVersionUID = 1L;

    public EncodingException(String message) {
        super(message);
    }
}
