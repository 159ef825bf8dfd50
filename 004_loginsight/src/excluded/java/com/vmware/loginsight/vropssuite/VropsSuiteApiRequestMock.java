/*
 * Test double for VropsSuiteApiRequest that records live HTTP traffic or replays it, and serves
 * resource lists from XML files under a given directory. With mock false, urlConnectionRequest
 * forwards to the real request and appends each URL and response body to the shared
 * VropsResultsPlayer. With mock true, it returns status 200 with the player's next stored body for
 * that URL. getAdapterResources and getRelationships skip HTTP entirely. The first unmarshals
 * saved resource lists with the JAXB unmarshaller built in the constructor, and the second
 * attaches two fixed children to one fixed resource ID. JAXB failures end the running test through
 * TestCase.fail instead of throwing.
 */
package com.vmware.loginsight.vropssuite;

import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.vrops.VropsAdapterRestApiMockLongTest;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.common.NameValuePair;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceProperties;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import junit.framework.TestCase;

import org.mockito.Mock;

public class VropsSuiteApiRequestMock extends VropsSuiteApiRequest {
    
    /**
     * Package suffixes under com.vmware.ops.api.model that form the JAXB context path; a model
     * class in a package missing from this list cannot be unmarshalled.
     */
    private static final String[] MODEL_PACKAGES = new String[] { "actions", "adapter", "adapterkind",
                        "alertdefinition", "alerts", "auth", "badge", "collector", "collectorgroup", "common",
                        "credential", "email", "event", "globalsettings", "groups", "internal", "namespace",
                        "notification", "policy", "project", "property", "recommendation", "report", "resource",
                        "resourcekind", "solution", "solution.license", "stat", "status", "supermetrics",
                        "symptomdefinition", "symptoms", "task", "view"};
    
    /**
     * Selects record mode (false) or replay mode (true) for the life of the instance.
     */
    private final boolean mock;
    private Unmarshaller unmarshaller;
    /**
     * Root directory of the saved responses; the files below it mirror the REST URL paths.
     */
    private String path;
    
    @Mock
    private Client clientMock;
    
    VropsAdapterRestApiMockLongTest.VropsResultsPlayer vropsResultsPlayer;
    
    public VropsSuiteApiRequestMock(String vropsUrl, String username, String password, boolean verifySslCert,
            VropsAdapterRestApiMockLongTest.VropsResultsPlayer vropsResultsPlayer, String path, boolean mock) {
        this.apiUrlPrefix = vropsUrl;
        this.username = username;
        this.password = password;
        this.verifySslCertificate = verifySslCert;
        this.client = clientMock;
        this.vropsResultsPlayer = vropsResultsPlayer;
        this.mock = mock;
        this.path = path;
         
        // Builds a colon-separated JAXB context path. i=0 gives
        // "com.vmware.ops.api.model.actions", i=1 appends ":com.vmware.ops.api.model.adapter", and
        // so on; the root model package is appended last.
        String s = "";
        try {
            
            int i;
            for(i =0;i<MODEL_PACKAGES.length;i++) {
                if(i==0) {
                    s = "com.vmware.ops.api.model."+MODEL_PACKAGES[0];
                }
                else {
                    s+=":com.vmware.ops.api.model."+MODEL_PACKAGES[i];
                }
                
            }
            s+=":com.vmware.ops.api.model";
            
            // Each listed package must hold JAXB-bound classes with an ObjectFactory or
            // jaxb.index, otherwise newInstance throws and the test fails below.
            JAXBContext jc = JAXBContext.newInstance(s);
            unmarshaller = jc.createUnmarshaller();
        } catch (JAXBException e) {
            // TestCase.fail throws an AssertionFailedError, so construction aborts and the
            // unmarshaller is never left half set up.
            TestCase.fail(e.getMessage());
        }
    }

    static class InputStreamValue {
        public InputStream inputStream;
        public String value;
    }

    @Override
    protected UrlConnectionManager.HTTPResponse urlConnectionRequest(String urlIn, String requestString, String method)
            throws VropsSuiteApiException, CustomCertificateException {
        
        // In record mode this empty response is replaced by the real one; in replay mode it is
        // filled in below.
        UrlConnectionManager.HTTPResponse httpResponse = new UrlConnectionManager.HTTPResponse();
        String url = urlIn;
        if (!mock) {
            /**
             * Get data from the vrops adapter.
             */
            httpResponse = super.urlConnectionRequest(url, requestString, method);
            
            /**
             * Store the response for use with MockTests
             */
            vropsResultsPlayer.responses.add(httpResponse.responseString);
            // Requests and responses are appended together in call order, so the two lists stay in
            // step.
            vropsResultsPlayer.requests.add(url);

        } else {
            /**
             * Replay the recorded response for this request
             */
            httpResponse.responseCode = 200;

            // Replay always reports 200 whatever code was recorded, because only the response body
            // is stored.
            httpResponse.responseString =  vropsResultsPlayer.getNextResponse(url);
        }

        return httpResponse;
    }

    @Override
    public List<VropsSuiteApiResource> getAdapterResources(String adapterKindKey, String resourceKindKey, boolean
            populateProperties)
            throws VropsSuiteApiException {

        // Only the "VMWARE" adapter kind is served, by a case-sensitive match; any other kind gets
        // an empty list. A null adapterKindKey throws NullPointerException here.
        if (adapterKindKey.equals("VMWARE")) {

            File file = null;
            List<VropsSuiteApiResource> adapterResources = new ArrayList<VropsSuiteApiResource>();

            // Resource kinds other than VirtualMachine and HostSystem fall through and return the
            // empty list.
            if (resourceKindKey.equals("VirtualMachine")) {

                file =
                        new File(path + "/suite-api/api/adapterkinds/VMWARE/resourcekinds/VirtualMachine/resources");
                // Properties come from one fixed resource's saved file and are applied below only
                // to the resource named linux_02.
                File propertiesFile =
                        new File(path
                                + "/suite-api/api/resources/c0587b04-e5b8-4d21-a337-1b5d438f6afb/properties");
                try {
                    ResourceDto.ResourceDtoList resources = (
                    	com.vmware.ops.api.model.resource.ResourceDto.ResourceDtoList) unmarshaller
                    			.unmarshal(file);
                    ResourceProperties properties = (
                    	com.vmware.ops.api.model.resource.ResourceProperties) unmarshaller
                    			.unmarshal(propertiesFile);
                    
                    List<ResourceDto> resourceDtos = resources.getResourceList();
                    for (ResourceDto resourceDto : resourceDtos) {

                        VropsSuiteApiResource vropsSuiteApiResource =
                                new VropsSuiteApiResource(null, resourceDto);
                        adapterResources.add(vropsSuiteApiResource);
                        // Only the resource whose key name is linux_02 receives the properties;
                        // every other resource is returned without any.
                        if (resourceDto.getResourceKey().getName().equals("linux_02")) {
                            List<NameValuePair> propertyList = properties.getResourceProperties();
                            for (NameValuePair property : propertyList) {
                                vropsSuiteApiResource.setProperty(property.getName(), property.getValue());
                            }
                        }
                    }
                } catch (JAXBException e) {
                    // The test ends here, so a partly filled list is never returned.
                    TestCase.fail(e.getMessage());
                }

            } else if (resourceKindKey.equals("HostSystem")) {

                // Host systems are loaded without any properties file.
                file =
                        new File(path + "/suite-api/api/adapterkinds/VMWARE/resourcekinds/HostSystem/resources");

                try {
                    ResourceDto.ResourceDtoList resources =
                            (com.vmware.ops.api.model.resource.ResourceDto.ResourceDtoList) unmarshaller
                                    .unmarshal(file);
                    List<ResourceDto> resourceDtos = resources.getResourceList();
                    for (ResourceDto resourceDto : resourceDtos) {
                        VropsSuiteApiResource vropsSuiteApiResource =
                                new VropsSuiteApiResource(null, resourceDto);
                        adapterResources.add(vropsSuiteApiResource);
                    }
                } catch (JAXBException e) {
                    TestCase.fail(e.getMessage());
                }
            }
            return adapterResources;
        } else {
            return new ArrayList<VropsSuiteApiResource>();
        }

    }

    @Override
    public VropsSuiteApiResource getRelationships(VropsSuiteApiResource vropsSuiteApiResource)
            throws VropsSuiteApiException {

        ResourceDto strataHost = null;
        ResourceDto strataAuth = null;
        List<ResourceDto> resourceDtos = new ArrayList<ResourceDto>();

        // Only the resource with this fixed ID gets children; any other resource is returned
        // unchanged.
        if (vropsSuiteApiResource.getVropsId().equals("39d28f70-4e8b-47ab-951e-f855127a3059")) {

            /**
             * Substitute the host and authentication source children for the Strata adapter.
             */
            strataHost = new ResourceDto();
            // Each child DTO carries only an identifier and has no other fields set.
            strataHost.setIdentifier(UUID.fromString("a624b95b-4e34-435c-b6f4-c7ebd453011c"));
            vropsSuiteApiResource.addChild(strataHost);
            strataAuth = new ResourceDto();
            strataAuth.setIdentifier(UUID.fromString("3633a99a-a2cf-4b19-97fd-a5ea381418de"));
            vropsSuiteApiResource.addChild(strataAuth);
        }

        // The argument itself is mutated and returned, not a copy.
        return vropsSuiteApiResource;
    }
}
