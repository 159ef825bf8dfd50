// Stand-in for the gateway client library's LemansConstants (not on Maven Central).
package com.vmware.lemans.commons.base;

import java.util.concurrent.TimeUnit;

public class LemansConstants {
    public static final long SESSION_EXPIRATION_MICROS = TimeUnit.MINUTES.toMicros(10);
}
