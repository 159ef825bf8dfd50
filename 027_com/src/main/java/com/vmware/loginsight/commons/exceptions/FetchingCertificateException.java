/*
 * Checked exception with only the default constructor, so its message is null.
 */
package com.vmware.loginsight.commons.exceptions;

public class FetchingCertificateException extends Exception {
}
