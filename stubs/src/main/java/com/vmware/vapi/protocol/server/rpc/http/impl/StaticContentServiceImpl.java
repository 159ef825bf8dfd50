// Stand-in for the vAPI runtime's HTTP server support (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.StaticContentService;
import java.io.File;

/** Serves the files under a directory. */
public class StaticContentServiceImpl extends ServiceImpl implements StaticContentService {
    private File contentBase;
    private boolean dirListing;

    @Override
    public Object getContentBase() {
        return contentBase;
    }

    public void setContentBase(File contentBase) {
        this.contentBase = contentBase;
    }

    @Override
    public String getContentBasePath() {
        return contentBase == null ? null : contentBase.getAbsolutePath();
    }

    @Override
    public boolean getDirListing() {
        return dirListing;
    }

    public void setDirListing(boolean dirListing) {
        this.dirListing = dirListing;
    }
}
