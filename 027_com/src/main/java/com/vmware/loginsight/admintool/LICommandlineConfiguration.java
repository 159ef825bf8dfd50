/*
 * Immutable holder pairing a home directory with a daemon socket address; both are set once in the
 * constructor and read directly as public final fields.
 */
package com.vmware.loginsight.admintool;

import java.io.File;
import java.net.InetSocketAddress;

class LICommandlineConfiguration {
    
    public final File loginsightHome;
    public final InetSocketAddress daemonInetSocketAddress;
    
    /**
     * Neither argument is checked, so a null is stored as given.
     */
    public LICommandlineConfiguration(File loginsightHome,
            InetSocketAddress daemonInetSocketAddress) {
        super();
        this.loginsightHome = loginsightHome;
        this.daemonInetSocketAddress = daemonInetSocketAddress;
    }
    
}
