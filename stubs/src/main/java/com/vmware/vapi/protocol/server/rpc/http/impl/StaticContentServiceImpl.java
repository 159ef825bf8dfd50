// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.StaticContentServiceImpl, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.StaticContentService;
import java.io.File;

/** Serves the files under a directory. */
public class StaticContentServiceImpl extends ServiceImpl implements StaticContentService {
    private final File contentBase;
    private final boolean dirListing;

    public StaticContentServiceImpl(File contentBase, boolean dirListing) {
        this.contentBase = contentBase;
        this.dirListing = dirListing;
    }

    @Override
    public Object getContentBase() {
        return contentBase;
    }

    @Override
    public String getContentBasePath() {
        return contentBase == null ? null : contentBase.getAbsolutePath();
    }

    @Override
    public boolean getDirListing() {
        return dirListing;
    }
}
