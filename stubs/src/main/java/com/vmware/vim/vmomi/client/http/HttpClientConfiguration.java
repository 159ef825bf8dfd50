// Stand-in for com.vmware.vim.vmomi.client.http.HttpClientConfiguration, part of the management client runtime in com.vmware.vim.vmomi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

/** HTTP settings of a client. */
public interface HttpClientConfiguration {
    void setHttpConfiguration(HttpConfigurationImpl httpConfiguration);

    final class Factory {
        private Factory() {
        }

        public static HttpClientConfiguration newInstance() {
            return httpConfiguration -> {
            };
        }
    }
}
