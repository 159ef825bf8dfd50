/*
 * Stand-in for the phone-home client library's ThreadSafe, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a class whose instances may be used from several threads. */
@Documented
@Target(ElementType.TYPE)
public @interface ThreadSafe {
}
