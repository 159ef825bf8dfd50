package com.vmware.vapi.dsig.json;

/**
 * Describes the canonicalization scheme that is used when signing and verifying
 * JSON data
 */
public interface Canonicalizer {
    /**
     * Returns the canonical string representation of a JSON string.
     * <p>
     * A canonical string representation of a type is one that all instances of
     * that type share with JSON strings if their corresponding objects are
     * logically equal. In other words canonical string representation of JSON
     * values mean that two JSON values are logically equal if and only if their
     * canonical string representations are identical.
     * 
     * @param originalJsonDocument
     *            Valid JSON string for which a canonical string representation
     *            should be returned. Should not be null.
     * @return Canonical string representation that all logically equal JSON
     *         objects share
     * @throws SignatureException
     *             If the given string is invalid JSON or its canonical form
     *             cannot be serialized
     */
    public String asCanonicalString(String originalJsonDocument);
}
