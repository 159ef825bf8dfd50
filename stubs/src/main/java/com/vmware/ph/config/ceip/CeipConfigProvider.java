/*
 * Stand-in for the phone-home client library's CeipConfigProvider, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.config.ceip;

/** Tells whether the user agreed to send usage data. */
public interface CeipConfigProvider {
    boolean isCeipEnabled();
}
