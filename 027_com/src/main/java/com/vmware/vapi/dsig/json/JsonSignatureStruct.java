package com.vmware.vapi.dsig.json;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A simple data class that contains information about a digital signature
 * structure about a JSON object. This structure contains:
 * <li>The value of the digital signature, computed as a signature over the
 * JSON object using a specified Algorithm</li>
 * <li>A {@link com.vmware.vim.sso.client.SamlToken SamlToken} object bearing
 * the PrivateKey used to sign the Message as a SubjectConfirmation with the
 * Holder Of Key confirmation method</li>
 * <li>The name of the algorithm used to sign the JSON object</li>
 */
public class JsonSignatureStruct {
    /**
     * These strings are the field names of the serialized structure. parseJsonSignatureStruct
     * looks up the same names, so changing one breaks reading of previously serialized structures.
     */
    public static final String SHA256_WITH_RSA = "RS256";
    public static final String ALG = "alg";
    public static final String SAML_TOKEN = "SamlToken";
    public static final String SIG_VALUE = "SigValue";

    private static final Message SERIALIZATION_ERROR =
            MessageFactory.getMessage("vapi.signature.serialization");
    private static final Message VERIFY_ERROR =
            MessageFactory.getMessage("vapi.signature.verify");

    private final String sigValue;
    private final SamlToken samlToken;
    private final String alg;

    /**
     * Constructs a simple data class that contains information about a digital
     * signature structure
     * 
     * @param sigValue
     *            The value of the digital signature computed as a signature
     *            over the JSON object using a specified Algorithm.
     *            Should not be null.
     * @param samlToken
     *            A SamlToken object bearing the PrivateKey used to sign the
     *            Message as a SubjectConfirmation with the Holder Of Key
     *            confirmation method. Should not be null.
     * @param alg
     *            The algorithm used to sign the object. Should not be null.
     */
    public JsonSignatureStruct(final String sigValue,
            final SamlToken samlToken, final String alg) {
        // All three parts are required. A null fails with IllegalArgumentException, so the getters
        // never return null.
        Validate.notNull(sigValue);
        Validate.notNull(samlToken);
        Validate.notNull(alg);

        this.sigValue = sigValue;
        this.samlToken = samlToken;
        this.alg = alg;
    }

    /**
     * Serialize the JsonSignatureStruct object as a map of String -> String and
     * output the object as a JSON String
     * 
     * @return A JSON-formatted String representing: <br>
     *         {<br>
     *         "alg": "Algorithm Name",<br>
     *         "SigValue": "Signature Data",<br>
     *         "SamlToken": "SamlToken XML"<br>
     *         }
     * @throws SignatureException
     *             If any exceptions are encountered writing the object as a
     *             JSON String: {@link #SERIALIZATION_ERROR}
     */
    public String serialize() {
        // Map each of the three structure components to a concrete String value
        // so that they can be written to a String using an ObjectMapper
        final Map<String, String> sigObject = new HashMap<String, String>();

        // A HashMap gives no fixed field order, so the text of this output may order its three
        // fields differently from the javadoc example.
        sigObject.put(SIG_VALUE, getSigValue());
        // The token travels as its XML text and is rebuilt by DefaultTokenFactory when parsed.
        sigObject.put(SAML_TOKEN, getSamlToken().toXml());
        sigObject.put(ALG, getAlg());

        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Serialize the Map as a JSON-formatted String
            return mapper.writeValueAsString(sigObject);
        } catch (JsonGenerationException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (JsonMappingException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (IOException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        }
    }

    public String getSigValue() {
        return sigValue;
    }

    public SamlToken getSamlToken() {
        return samlToken;
    }

    public String getAlg() {
        return alg;
    }

    /**
     * Reads the output of serialize back into a structure. The token is checked against
     * trustedRoots while being rebuilt.
     */
    public static JsonSignatureStruct parseJsonSignatureStruct(
            final String jsonSignatureStructString,
            final X509Certificate[] trustedRoots) {
        Validate.notNull(jsonSignatureStructString);
        // trustedRoots must be non-null and hold at least one certificate; otherwise
        // IllegalArgumentException is thrown.
        Validate.notEmpty(trustedRoots);
        final JsonNode root = parseToTree(jsonSignatureStructString);
        // findValue searches the whole tree and returns the first match at any depth, not only
        // top-level fields.
        final JsonNode sigValue = root.findValue(SIG_VALUE);
        final JsonNode samlToken = root.findValue(SAML_TOKEN);
        final JsonNode signingAlgorithm = root.findValue(ALG);

        // A missing field is reported as a verification failure, not a serialization error.
        if (sigValue == null || samlToken == null || signingAlgorithm == null) {
            // Required field missing
            throw new SignatureException(VERIFY_ERROR);
        }

        final SamlToken parsedToken;

        try {
             // A token that fails validation against the trusted roots surfaces as
             // SignatureException with VERIFY_ERROR.
             parsedToken = DefaultTokenFactory.createToken(
                    samlToken.asText(), trustedRoots);
        } catch (InvalidTokenException e) {
            throw new SignatureException(VERIFY_ERROR, e);
        }

        return new JsonSignatureStruct(sigValue.asText(), parsedToken,
                signingAlgorithm.asText());
    }

    /**
     * Unmarshal a JSON String to a tree representation
     * 
     * @param originalJsonDocument
     *            A valid JSON String
     * @return A tree representation of the original JSON object
     * @throws SignatureException
     *             If the given string is invalid JSON:
     *             {@link #SERIALIZATION_ERROR}
     */
    private static JsonNode parseToTree(String originalJsonDocument) {
        assert (originalJsonDocument != null);

        final ObjectMapper jsonMapper = new ObjectMapper();

        try {
            return jsonMapper.readTree(originalJsonDocument);
        } catch (JsonProcessingException e) {
            // Unparseable input is reported with SERIALIZATION_ERROR, unlike a missing field in
            // parseJsonSignatureStruct.
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (IOException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        }
    }
}
