/*
 * Adds one lookup to the directory provider contract: it turns a code received from a browser into
 * the user's directory information, and can fail with certificate, request or directory
 * exceptions.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidm.utils.exception.RequestFailureException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.database.dao.DirectoryProvider;

public interface SSODirectoryProvider extends DirectoryProvider {

    DirectoryQueryResult queryUserInfoByBrowserCode(String code) throws CustomCertificateException, RequestFailureException, VIDBCustomException;
}
