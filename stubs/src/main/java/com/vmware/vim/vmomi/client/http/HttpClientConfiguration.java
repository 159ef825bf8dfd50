// Stand-in for the vCenter management client runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

/** HTTP settings of a client. */
public interface HttpClientConfiguration {
    void setHttpConfiguration(HttpConfigurationImpl httpConfiguration);

    HttpConfigurationImpl getHttpConfiguration();

    final class Factory {
        private Factory() {
        }

        public static HttpClientConfiguration newInstance() {
            return new HttpClientConfiguration() {
                private HttpConfigurationImpl httpConfiguration;

                @Override
                public void setHttpConfiguration(HttpConfigurationImpl httpConfiguration) {
                    this.httpConfiguration = httpConfiguration;
                }

                @Override
                public HttpConfigurationImpl getHttpConfiguration() {
                    return httpConfiguration;
                }
            };
        }
    }
}
