// Stand-in for the vCenter management client runtime (vendor code, not on Maven Central): written from its callers in this repository.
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
