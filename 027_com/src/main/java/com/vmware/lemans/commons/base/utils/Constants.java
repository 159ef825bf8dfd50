package com.vmware.lemans.commons.base.utils;

public interface Constants {

    String MEDIA_TYPE_APPLICATION_KRYO_OCTET_STREAM = "application/kryo-octet-stream";

    /**
     * Read once at initialization; a missing or non-integer property gives 1048576 (1 MiB).
     */
    int MAX_BINARY_SERIALIZED_BODY_LIMIT = Integer.getInteger(
            "serviceClient.MAX_BINARY_SERIALIZED_BODY_LIMIT", 1024 * 1024);

    /**
     * A header parameter for serialized content length.
     */
    String CONTENT_LENGTH_HEADER = "lm-content-length";

    /**
     * Request header from the Service client to indicate which headers to propagate from the
     * response of the following request.
     */
    String PROPAGATE_RESPONSE_HEADER = "propagate-response-headers";

}
