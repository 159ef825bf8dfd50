// Stand-in for com.vmware.vapi.dsig.json.JsonSignerImpl, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.dsig.json;

import com.vmware.vapi.MessageFactory;
import com.vmware.vim.sso.client.SamlToken;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Signs a JSON document with the private key that belongs to a holder-of-key token, and verifies
 * such signatures against the token's confirmation certificate. The document is canonicalized first.
 */
public class JsonSignerImpl implements Signer, Verifier {
    private static final String JAVA_ALG = "SHA256withRSA";

    private final Canonicalizer canonicalizer;
    private final StsTrustChain stsTrustChain;

    /** A signer only: with no trust chain it cannot verify. */
    public JsonSignerImpl(Canonicalizer canonicalizer) {
        this(canonicalizer, null);
    }

    public JsonSignerImpl(Canonicalizer canonicalizer, StsTrustChain stsTrustChain) {
        this.canonicalizer = canonicalizer;
        this.stsTrustChain = stsTrustChain;
    }

    @Override
    public String sign(String jsonDocument, SamlToken samlToken, PrivateKey privateKey) {
        if (samlToken.getConfirmationCertificate() == null) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.hokexpected"));
        }
        try {
            Signature signature = Signature.getInstance(JAVA_ALG);
            signature.initSign(privateKey);
            signature.update(canonicalizer.asCanonicalString(jsonDocument).getBytes(StandardCharsets.UTF_8));
            String value = Base64.getEncoder().encodeToString(signature.sign());
            return new JsonSignatureStruct(value, samlToken, JsonSignatureStruct.SHA256_WITH_RSA).serialize();
        } catch (java.security.GeneralSecurityException e) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.sign"), e);
        }
    }

    @Override
    public JsonSignatureStruct parseSignature(String jsonSignatureStruct) {
        if (stsTrustChain == null) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.verify"));
        }
        return JsonSignatureStruct.parseJsonSignatureStruct(jsonSignatureStruct, stsTrustChain.getStsTrustChain());
    }

    @Override
    public boolean verifySignature(String jsonDocument, String jsonSignatureStruct) {
        JsonSignatureStruct struct = parseSignature(jsonSignatureStruct);
        if (!JsonSignatureStruct.SHA256_WITH_RSA.equals(struct.getAlg())) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.unknowndsigalg", struct.getAlg()));
        }
        X509Certificate cert = struct.getSamlToken().getConfirmationCertificate();
        if (cert == null) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.hokexpected"));
        }
        try {
            Signature signature = Signature.getInstance(JAVA_ALG);
            signature.initVerify(cert.getPublicKey());
            signature.update(canonicalizer.asCanonicalString(jsonDocument).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(struct.getSigValue()));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new SignatureException(MessageFactory.getMessage("vapi.signature.verify"), e);
        }
    }
}
