// Stand-in for the gateway client library's Utils (not on Maven Central): the same JSON and clock
// helpers as the service framework stand-in.
package com.vmware.lemans.commons.base.utils;

public class Utils extends com.vmware.xenon.common.Utils {
}
