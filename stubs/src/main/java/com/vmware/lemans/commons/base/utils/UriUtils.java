// Stand-in for the gateway client library's UriUtils (not on Maven Central): the same URI helpers
// as the service framework stand-in.
package com.vmware.lemans.commons.base.utils;

public class UriUtils extends com.vmware.xenon.common.UriUtils {
}
