/*
 * Stand-in for the i18n client library's FormattingCache. Formatting patterns come from the JDK
 * here, so the cache holds nothing; it exists so that the client can be configured with it.
 */
package com.vmware.vipclient.i18n.base.cache;

public class FormattingCache {
}
