/*
 * Stand-in for the phone-home client library's UploadServiceBuilder, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.upload.service;

public class UploadServiceBuilder {

    /** Which collection service the uploads are meant for; here it names the local sub-folder. */
    public enum Environment {
        PRODUCTION, TESTING
    }
}
