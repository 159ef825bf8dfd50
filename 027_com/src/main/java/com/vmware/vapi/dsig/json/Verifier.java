package com.vmware.vapi.dsig.json;

/**
 * Describes verification schemes for signed JSON documents
 */
public interface Verifier {
    /**
     * Verify the validity of a signed JSON object
     * 
     * @param jsonDocument
     *            A JSON String object that is to be verified.
     * @param jsonSignatureStruct
     *            A serialized {@link JsonSignatureStruct} containing the
     *            signature value of the object, the algorithm used to sign it
     *            and the SamlToken used to sign the object.
     *            Should not be null.
     * @return Whether or not the signature matches the JSON document
     * @throws SignatureException
     *             If the signature cannot be verified
     */
    public boolean verifySignature(String jsonDocument,
            String jsonSignatureStruct) throws SignatureException;
    /**
     * JSON Parse the given serialized SignatureStruct Object.
     * @param jsonSignatureStruct
     *            JSON Representation of the SignatureStruct
     * @return The SignatureStruct Object
     * @throws SignatureException
     *             If the signature structure cannot be parsed
     */
    public JsonSignatureStruct parseSignature(String jsonSignatureStruct)
            throws SignatureException;
}
