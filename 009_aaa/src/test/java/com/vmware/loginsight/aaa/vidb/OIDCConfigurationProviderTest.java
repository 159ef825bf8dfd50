/*
 * Unit test that checks OIDCConfigurationProvider turns an HTTP response into an
 * OIDCConfiguration. PowerMock replaces the static methods of UrlConnectionManager and
 * SecurityUtil, so no real network call is made. The stubbed request returns a 200 response whose
 * body is the JSON of a configuration with only the issuer set, and the test asserts that the
 * issuer comes back unchanged.
 */
package com.vmware.loginsight.aaa.vidb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.aaa.vidb.dto.OIDCConfiguration;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.oidc.OIDCConfigurationProvider;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Classes must be listed here before their static methods can be mocked or spied. The ignore rule
 * keeps jdk.internal.reflect classes out of PowerMock's class loader.
 */
@PrepareForTest({UrlConnectionManager.class, OIDCConfigurationProvider.class, SecurityUtil.class})
@PowerMockIgnore({"jdk.internal.reflect.*"})
@RunWith(PowerMockRunner.class)
public class OIDCConfigurationProviderTest {

    private static final String TEST_HOST_NAME = "testHostname";

    @Before
    public void setUp() throws Exception {
        // A spy keeps the provider's real static methods running while still allowing them to be
        // stubbed.
        PowerMockito.spy(OIDCConfigurationProvider.class);
        PowerMockito.mockStatic(UrlConnectionManager.class);
        // No SecurityUtil method is stubbed, so its static calls return Mockito defaults.
        PowerMockito.mockStatic(SecurityUtil.class);
    }

    @Test
    public void testGetOIDCConfiguration() throws JsonProcessingException, CustomCertificateException, VIDBCustomException {
        UrlConnectionManager.HTTPResponse configResponse = new UrlConnectionManager.HTTPResponse();
        configResponse.responseCode = 200;
        OIDCConfiguration response = new OIDCConfiguration();
        response.setIssuer("testIssuer");
        // Serialising a real DTO gives a body whose JSON property names match the configuration
        // class.
        configResponse.responseString = new ObjectMapper().writeValueAsString(response);
        // The matchers accept any URL, request type, string and header map, so whatever request
        // the provider builds gets this response.
        PowerMockito.when(UrlConnectionManager.doHttpRequest(Mockito.anyString(),
                Mockito.any(UrlConnectionManager.RequestType.class), Mockito.nullable(String.class),
                Mockito.any(Map.class)))
                .thenReturn(configResponse);
        // Host, port 443 and tenant are arbitrary, because the HTTP call is stubbed.
        OIDCConfiguration configuration = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(TEST_HOST_NAME, 443, "tenant");
        Assert.assertEquals("testIssuer", configuration.getIssuer());
    }
}
