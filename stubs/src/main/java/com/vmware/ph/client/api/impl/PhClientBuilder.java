/*
 * Stand-in for the phone-home client library's PhClientBuilder, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 * The folder is the system property ph.upload.dir, else phonehome-uploads under java.io.tmpdir,
 * with one sub-folder per environment. Every built client counts as consented: whether phone-home
 * runs at all is the daemon's own setting.
 */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.rest.ProxyAwareHttpExecutor;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.File;

public class PhClientBuilder {
    private final UploadServiceBuilder.Environment environment;
    private final Collector collector;

    private PhClientBuilder(UploadServiceBuilder.Environment environment, Collector collector) {
        this.environment = environment;
        this.collector = collector;
    }

    public static PhClientBuilder create(UploadServiceBuilder.Environment environment, Collector collector) {
        return new PhClientBuilder(environment, collector);
    }

    public PhClient build() {
        File root = new File(System.getProperty("ph.upload.dir",
                new File(System.getProperty("java.io.tmpdir"), "phonehome-uploads").getPath()));
        return new PhClientImpl(null, collector, () -> true, new ProxyAwareHttpExecutor(),
                new PhRestClient(new File(root, environment.name().toLowerCase())));
    }
}
