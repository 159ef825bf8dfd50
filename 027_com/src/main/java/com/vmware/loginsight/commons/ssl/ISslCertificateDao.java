/*
 * Declares persistence operations for the cluster certificate and a default cluster certificate,
 * each exposed as a serialized byte blob and a string checksum, with every operation allowed to
 * throw a checked Exception.
 */
package com.vmware.loginsight.commons.ssl;

/**
 * Access to the cluster SSL certificate and the default cluster certificate.
 */
public interface ISslCertificateDao {

    byte[] getClusterCertificateBlob() throws Exception;

    byte[] getDefaultClusterCertificateBlob() throws Exception;

    String getClusterCertificateChecksum() throws Exception;

    String getDefaultClusterCertificateChecksum() throws Exception;

    void saveClusterCertificateBlob(byte[] newClusterCertSerializedAndBzip10Compressed, boolean isRelaxedIfSameChecksum) throws Exception;

    void updateClusterCertificateBlob(byte[] serializedCertBlob) throws Exception;

    void saveDefaultClusterCertificateBlob(byte[] serializedCertBlob) throws Exception;

    byte[] getClusterBlob() throws Exception;

    byte[] getDefaultClusterKeystoreBlob() throws Exception;

    String getClusterKeystoreChecksum() throws Exception;

    String getDefaultClusterKeystoreChecksum() throws Exception;

    void saveClusterKeystoreBlob(byte[] keystore, boolean isCustom) throws Exception;

    void updateClusterKeystoreBlob(byte[] keystore) throws Exception;

    void saveDefaultClusterKeystoreBlob(byte[] keystore) throws Exception;

    /**
     * The interface fixes no rule for how "custom" is decided.
     */
    boolean isCustomCertificateUsed() throws Exception;
}
