/*
 * Backs the certificate API operations: replacing the cluster's custom SSL certificate, reading
 * the cluster certificate chain, and listing, fetching, deleting and adding trusted CA
 * certificates. The work is split between a certificate file in the application directory, the
 * daemon service reached through Thrift client stubs, the CACertificateDO store, and
 * ApiProvidersHelper.acceptCert for adding trust. Each failure is turned into an
 * ApiProvidersException with an HTTP response code, and successful changes are written to the
 * audit log along with the executing user. Callers share one instance obtained through
 * getInstance.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.daemon.protocol.commands.CertificateInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetClusterCertificateResponse;
import com.vmware.loginsight.daemon.protocol.commands.RemoveCACertRequest;
import com.vmware.loginsight.daemon.protocol.commands.RemoveCACertResponse;
import com.vmware.loginsight.daemon.protocol.commands.SetClusterSslCertRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetClusterSslCertResponse;
import com.vmware.loginsight.database.dao.CACertificateDO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class CertificateProvider {
    private static final Logger logger = CustomLogger.getLogger(CertificateProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    private static final String CERTIFICATE_SAVE_ERROR = "Failed to save certificate";
    private static final String CERTIFICATE_UPDATE_ERROR = "Failed to update certificate";
    private static final String CERTIFICATE_READ_ERROR = "Failed to read certificate";
    private static final String CERTIFICATE_UPDATE_OPERATION = "updateClusterSslCertificate";
    private static final String CERTIFICATE_READ_OPERATION = "getClusterCertificate";
    /**
     * The daemon's update exit codes that map to BAD_REQUEST; any other failing exit code maps to
     * INTERNAL_ERROR.
     */
    private static final int CERTIFICATE_PEM_FORMAT_ERROR_CODE = 3;
    private static final int CERTIFICATE_FILE_INVALID_ERROR_CODE = 4;

    private static CertificateProvider instance;

    /**
     * Protected rather than private, so subclasses can still be created while other callers go
     * through getInstance.
     */
    protected CertificateProvider() {
    }

    /**
     * Created lazily. The outer null test skips locking once the instance exists, and the inner
     * test inside the class lock stops two threads that both saw null from each creating one.
     */
    public static CertificateProvider getInstance() {
        if (instance == null) {
            synchronized (CertificateProvider.class) {
                if (instance == null) {
                    instance = new CertificateProvider();
                }
            }
        }

        return instance;
    }

    /**
     * Writes the body text to the custom certificate file, then asks the daemon to apply it. This
     * method sets no field on the daemon request, so the written file is the only certificate
     * content it supplies. After a failed update the file is deleted, so a rejected certificate
     * does not stay at that path.
     */
    public void  addCertificate(String body, RBACUser executor) throws ApiProvidersException {
        File certFile = FileManager.getUnsafeFileInApplication(IInstallationNames.SSL_CUSTOM_CERTIFICATE);
        // The previous file is removed first, so the old certificate is gone even if the write
        // below fails.
        if (certFile.exists()) {
            logger.info("Deleting existing custom SSL certificate");
            certFile.delete();
        }

        try {
            logger.info("Saving new custom SSL certificate");
            // The body is written as raw text with no parsing here. try-with-resources closes the
            // writer even when write throws.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(certFile))) {
                writer.write(body);
                writer.flush();
            }
        } catch (IOException e) {
            logger.error(CERTIFICATE_SAVE_ERROR, e);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    CERTIFICATE_SAVE_ERROR);
        }

        try {
            // The client stub is looked up by service and operation name; the read and delete
            // paths below use other operation names.
            DaemonCommands.Iface daemonService = (DaemonCommands.Iface)ThriftStubsRegistry
                    .getClientStub(ServiceName.DAEMON_SERVICE, CERTIFICATE_UPDATE_OPERATION);
            SetClusterSslCertResponse response = daemonService.updateClusterSslCertificate(new SetClusterSslCertRequest());
            if (response.succeed) {
                auditLogger.logAudit("Added SSL certificate", executor);
            } else {
                logger.error(CERTIFICATE_UPDATE_ERROR + ": exit code: " + response.exitCode + ", error message: " + response.error);
                // Removes the file the daemon rejected before building the error response.
                certFile.delete();
                ArrayList<String> errorList = new ArrayList<>();
                // The daemon reports one or more messages, each prefixed with "ERROR: "
                if (response.error != null && !response.error.isEmpty()) {
                    // Example: "ERROR: bad header ERROR: no key" becomes "bad header ERROR: no
                    // key" after replaceFirst, and split gives ["bad header ", "no key"]. The
                    // trailing space is kept.
                    String errorMsg = response.error.replaceFirst("ERROR: ", "");
                    errorList = new ArrayList<>(Arrays.asList(errorMsg.split("ERROR: ")));
                }
                // The exit code alone chooses the error code and HTTP status; the parsed messages
                // are attached unchanged in every branch.
                if (response.exitCode == CERTIFICATE_PEM_FORMAT_ERROR_CODE) {
                    throw new ApiProvidersException(
                            ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.CERTIFICATE_PEM_FORMAT_ERROR,
                            errorList,
                            CERTIFICATE_UPDATE_ERROR);
                } else if (response.exitCode == CERTIFICATE_FILE_INVALID_ERROR_CODE) {
                    throw new ApiProvidersException(
                            ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            ErrorBody.ErrorCode.CERTIFICATE_FILE_INVALID,
                            errorList,
                            CERTIFICATE_UPDATE_ERROR);
                } else {
                    throw new ApiProvidersException(
                            ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                            ErrorBody.ErrorCode.CERTIFICATE_UPDATE_ERROR,
                            errorList,
                            CERTIFICATE_UPDATE_ERROR);
                }
            }
        } catch (TException e) {
            // A transport failure also deletes the file, so a certificate the daemon never
            // confirmed is not left behind.
            certFile.delete();
            logger.error(CERTIFICATE_UPDATE_ERROR, e);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    CERTIFICATE_UPDATE_ERROR);
        }
    }

    /**
     * Builds one CertificateInfoResponse for each daemon CertificateInfo, in the daemon's order,
     * into a new list on each call. A successful response with no certificates returns an empty
     * list.
     */
    public ArrayList<CertificateInfoResponse> getCertificateChain() throws ApiProvidersException {
        logger.info("Reading cluster certificate information");
        ArrayList<CertificateInfoResponse> certificates = new ArrayList<>();
        try {
            DaemonCommands.Iface daemonService = (DaemonCommands.Iface)ThriftStubsRegistry
                    .getClientStub(ServiceName.DAEMON_SERVICE, CERTIFICATE_READ_OPERATION);
            GetClusterCertificateResponse certResponse = daemonService.getClusterCertificate();
            if (certResponse.succeed) {
                for (CertificateInfo certInfo : certResponse.certificates) {
                    certificates.add(new CertificateInfoResponse(certInfo));
                }
                return certificates;
            } else {
                // The daemon's error text is only logged; the caller gets the generic read error.
                logger.error(CERTIFICATE_READ_ERROR + ": " + certResponse.error);
                throw new ApiProvidersException(
                        ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                        CERTIFICATE_READ_ERROR);
            }
        } catch (TException e) {
            logger.error(CERTIFICATE_READ_ERROR, e);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    CERTIFICATE_READ_ERROR);
        }
    }

    /**
     * Maps every stored CA certificate to a CertificatesApiResult. Any exception from the store
     * becomes INTERNAL_ERROR with that exception's message.
     */
    public List<CertificatesApiResult> getTrustedCertificates() throws ApiProvidersException
    {
        try
        {
            return CACertificateDO.getAllCACertificates().stream()
                  .map(certificateDO -> new CertificatesApiResult(certificateDO))
                  .collect(Collectors.toList());
        }
        catch (Exception e)
        {
            logger.error("Error getting trusted certificate list.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * A lookup that throws gives INTERNAL_ERROR, and a lookup that returns null gives NOT_FOUND,
     * so the caller can tell a store failure from an unknown thumbprint.
     */
    public CertificatesApiResult getTrustedCertificate(String thumbprint) throws ApiProvidersException
    {
        CACertificateDO certificateDO;
        try
        {
            certificateDO = CACertificateDO.getCACertificate(thumbprint);
        }
        catch (Exception e)
        {
            logger.error("Error getting certificate with thumbprint: " + thumbprint, e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        if (null == certificateDO)
        {
            String errorMessage = "Cannot find certificate with thumbprint: " + thumbprint;
            logger.error(errorMessage);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
        }
        return new CertificatesApiResult(certificateDO);
    }

    /**
     * Checks that the thumbprint exists before contacting the daemon, so an unknown thumbprint
     * gets NOT_FOUND and the daemon is never called. The daemon performs the removal itself, and
     * the aliases read here are used afterwards for the audit entry.
     */
    public void deleteTrustedCertificate(String thumbprint, RBACUser executor) throws ApiProvidersException
    {
        CACertificateDO certificateDO;
        try
        {
            certificateDO = CACertificateDO.getCACertificate(thumbprint);
        }
        catch (Exception e)
        {
            logger.error("Error getting certificate with thumbprint: " + thumbprint, e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        if (null == certificateDO)
        {
            String errorMessage = "Cannot find certificate with thumbprint: " + thumbprint;
            logger.error(errorMessage);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
        }
        try
        {
            RemoveCACertRequest request = new RemoveCACertRequest();
            request.setThumbprint(thumbprint);
            DaemonCommands.Iface daemonService = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "removeClusterCACertificate");
            RemoveCACertResponse response = daemonService.removeClusterCACertificate(request);
            // The exception thrown for an unsuccessful response is also caught by the broad catch
            // below. That catch replaces it with a new INTERNAL_ERROR built from its getMessage()
            // and logs it a second time.
            if (!response.succeed)
            {
                String error = response.error;
                logger.error("Error removing trusted certificate: " + error);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, error);
            }
        }
        catch (Exception e)
        {
            logger.error("Error removing trusted certificate", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
        // Aliases are joined with " ,", so aliases a and b give "a ,b". The audit entry is written
        // only after the daemon reports success.
        auditLogger.logAudit("Deleted SSL certificate '" + String.join(" ," , certificateDO.getAliases()) + "'",
              executor);
    }

    /**
     * Validates first, then connects to the server. If checkSslCertificate returns normally,
     * nothing is stored and only an info line is logged. A CustomCertificateException is the only
     * path that trusts a certificate.
     */
    public void acceptServerCertificate(AcceptServerCertificateRequest request, RBACUser executor) throws ApiProvidersException
    {
        request.validateRequest();
        try
        {
            UrlConnectionManager.checkSslCertificate(request.getHostname(), request.getPort());
            logger.info("Not trusted certificate is not detected for server " + request.getHostname());
        }
        catch (CustomCertificateException e)
        {
            logger.info("Detected not trusted certificate for server " + request.getHostname());
            // Only the first certificate the exception reports is trusted. Its alias is built from
            // the provider type parsed in the request and the hostname.
            ApiProvidersHelper.acceptCert(e.getCertificatesToAccept()[0],
              CertificateUtils.constructCertificateAlias(request.getCertificateProviderType(), request.getHostname()));
            auditLogger.logAudit("Accepted SSL certificate for server "+ request.getHostname(), executor);
        }
    }

    /**
     * Checks alias uniqueness before parsing the content, so a duplicate alias gets CONFLICT even
     * when the content is not a valid certificate. A new alias with invalid content gets
     * BAD_REQUEST from the conversion.
     */
    public void trustCertificate (TrustCertificateRequest certificateRequest, RBACUser executor) throws ApiProvidersException {
        certificateRequest.validateRequest();
        String alias = certificateRequest.getAlias();
        if(!isUniqueAlias(alias)) {
            logger.error("Certificate with specified alias already exists.");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                    "Certificate with specified alias already exists");
        }
        X509Certificate certificate = convertStringToX509Certificate(certificateRequest.getContent());
        ApiProvidersHelper.acceptCert(certificate, alias);
        auditLogger.logAudit("Added certificate to trustStore with following alias " + alias, executor);
    }

    /**
     * Encodes the text with the platform default charset. CertificateFactory for X.509 accepts PEM
     * or DER input and returns only the first certificate in the stream. Every failure, including
     * a null argument, becomes BAD_REQUEST.
     */
    public X509Certificate convertStringToX509Certificate(String certificateStr) throws ApiProvidersException {
        try {
            InputStream inputStream = new ByteArrayInputStream(certificateStr.getBytes());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(inputStream);
        } catch (Exception e) {
            logger.error("Failed to fetch certificate", e);
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Invalid certificate format");
        }
    }

    /**
     * Loads all stored CA certificates on each call and tests each alias collection with contains,
     * so matching follows String.equals and is case-sensitive. A store failure becomes
     * INTERNAL_ERROR rather than a false or true answer.
     */
    private boolean isUniqueAlias(String alias) throws ApiProvidersException{
        try {
            Optional<CACertificateDO> optionalCACertificateDO = CACertificateDO.getAllCACertificates().stream()
                      .filter(x -> x.getAliases().contains(alias))
                      .findFirst();
            return !optionalCACertificateDO.isPresent();
        }
        catch (Exception e) {
            logger.error("Error getting trusted certificate list.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Error getting trusted certificate list." + e.getMessage());
        }
    }
}
