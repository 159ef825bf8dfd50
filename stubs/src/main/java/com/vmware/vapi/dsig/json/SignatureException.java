// Stand-in for com.vmware.vapi.dsig.json.SignatureException, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.dsig.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;

/** Signing or verifying a JSON document failed. */
public class SignatureException extends CoreException {
    private static final long serialVersionUID = 1L;

    public SignatureException(Message message) {
        super(message);
    }

    public SignatureException(Message message, Throwable cause) {
        super(message, cause);
    }
}
