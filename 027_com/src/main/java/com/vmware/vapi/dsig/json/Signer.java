package com.vmware.vapi.dsig.json;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * Describes signing schemes for JSON documents
 */
public interface Signer {
    /**
     * Compute a signature over a JSON object
     * 
     * @param jsonDocument
     *            A JSON String object that is to be signed with the given
     *            PrivateKey object. Should not be null.
     * @param samlToken
     *            A SamlToken object bearing the PrivateKey used to sign the
     *            Message as a SubjectConfirmation with the Holder Of Key
     *            confirmation method. Should not be null.
     * @param privateKey
     *            The PrivateKey used to sign the document. Should not be null.
     * @return A serialized signature structure
     * @throws SignatureException
     *             If the document cannot be signed
     */
    public String sign(String jsonDocument, SamlToken samlToken,
            PrivateKey privateKey) throws SignatureException;
}
