// Stand-in for the Xenon service framework's ServiceDocument (the framework is not on Maven Central):
// the common fields of a service's state.
package com.vmware.xenon.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ServiceDocument {

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD, ElementType.TYPE })
    public @interface Documentation {
        String description() default "";

        String exampleString() default "";
    }

    public static final String FIELD_NAME_KIND = "documentKind";

    public String documentSelfLink;
    public String documentKind;
    public long documentVersion;
    public long documentUpdateTimeMicros;
    public long documentExpirationTimeMicros;
    public transient ServiceDocumentDescription documentDescription;
}
