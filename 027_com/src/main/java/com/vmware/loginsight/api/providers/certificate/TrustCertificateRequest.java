/*
 * Carries the alias and certificate text for adding a trusted certificate. validateRequest only
 * checks that both values are present; CertificateProvider parses the content into an X.509
 * certificate later.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class TrustCertificateRequest implements Serializable {
    private static final long serialVersionUID = 4070998331856934186L;

    private String alias;
    private String content;

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAlias() {
        return alias;
    }

    public String getContent() {
        return content;
    }

    /**
     * A missing alias or content, or both, gives a BAD_REQUEST with FIELD_ERROR that lists every
     * missing field at once.
     */
    public void validateRequest() throws ApiProvidersException {
       ValidationErrors errors = new ValidationErrors()
          .required("alias")
          .required("content")
          .validate(this);

        if (errors.getErrors().size() > 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                  ErrorBody.ErrorCode.FIELD_ERROR,
                  errors.getErrors(),
                  "Some fields have incorrect values");
        }
    }
}
