/*
 * Holds one JAX-WS session with a vCenter server through the vim25 port and runs property queries
 * against managed objects. connect builds the SDK URL, configures the port's request context,
 * fetches the service content and logs in. Each query then uses the stored port and service
 * content, so connect must succeed first. withConnection wraps a connect, the caller's work and a
 * close in one call, and turns any failure other than a certificate error into a generic encoded
 * message. Query results come back as Properties maps, one per object in getObjects.
 */
package com.vmware.loginsight.vsphere.client;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.FullTrustHostnameVerifier;
import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vsphere.VsphereURL;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.vsphere.config.Credentials;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.ws.BindingProvider;

import org.apache.logging.log4j.Logger;

/**
 * Implements AutoCloseable so that try-with-resources logs the session out.
 */
public class VimClient implements AutoCloseable {

	private static final Logger logger = CustomLogger.getLogger( VimClient.class );

	/**
	 * Uses the given client, or a new one when connection is null, connects it and returns the
	 * consumer's result; the client is closed in finally. A CustomCertificateException is rethrown
	 * unchanged. Any other exception is logged and replaced by an Exception carrying the encoded
	 * key for Could not connect to host, without the cause. Failures during close are only logged.
	 */
	public static <T> T withConnection( Credentials credentials, Consumer<T> consumer, boolean verfiySslCert, VimClient connection ) throws Exception {
		String error = null;
		try {
			if( connection == null) {
				connection = new VimClient();
			}
			connection.connect( credentials, verfiySslCert );
			return consumer.consume( connection );
		} catch (CustomCertificateException e) {
			logger.error( "Custom Certificate exception while consuming connection for vCenter '" + connection.getVcHostName() + "': " + e.getMessage(), e );
			throw e;
		} catch (Exception e) {
			logger.error( "Exception while consuming connection for vCenter '" + connection.getVcHostName() + "': " + e.getMessage(), e );
			error = I18nUtil.encodeKey( "Could not connect to host" );
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
				logger.warn( "Exception while disconnecting from vCenter '" + connection.getVcHostName() + "': " + e.getMessage(), e );
			}
		}
		// Reached only after the generic catch, because the try block either returns or throws.
		throw new Exception( error );
	}

	/**
	 * Work to run on a connected client; its result becomes the return value of withConnection.
	 */
	public static interface Consumer<T> {
		public T consume( VimClient connection ) throws Exception;
	}

	private boolean		isConnected		= false;
	private VsphereURL	url;
	private String		vcHostName;

	/**
	 * The server's root ServiceInstance reference that retrieveServiceContent is called on. Its
	 * type and value are filled in by connect.
	 */
	private final ManagedObjectReference	serviceInstance	= new ManagedObjectReference();

	private final String					SVC_INST_NAME	= "ServiceInstance";

	private VimPortType	vimPort;
	private ServiceContent serviceContent;

	/**
	 * Static, so every client asks the same service object for its port in connect.
	 */
	private static final VimService	vimService		= new VimService();

	/**
	 * Captured when the class loads, before any connect changes the JVM-wide default, so connect
	 * can restore it when verification is on.
	 */
	private static final HostnameVerifier	platformHostnameVerifier	= HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Connecting to vCenter by connect method
	 * @param credentials Credentials to connect
	 * @param verfiySslCert flag which indicates control of certificate validity
	 * @throws Exception
	 */
	protected void connect(Credentials credentials, boolean verfiySslCert) throws Exception {
		// Set first, so the log lines in withConnection can name the host even when connect fails
		// later.
		vcHostName = credentials.getHost();
		logger.info("Connecting to vCenter host " + vcHostName);
		url = new VsphereURL(credentials.getHost());
		String username = credentials.getUsername();
		String password = credentials.getPassword();
		logger.info("Connecting to vCenter at " + url + " as " + username);

		// without verification, only this client's port below trusts all certificates
		if (!verfiySslCert) {
			logger.info("verifySslCert is false, trusting all SSL certificates");
		} else {
			logger.info("verifySslCert is true, check for SSL certificates to be trusted.");
			// Changes JVM-wide HTTPS defaults, which affect every HttpsURLConnection in the
			// process and not only this client.
			HttpsURLConnection.setDefaultHostnameVerifier( platformHostnameVerifier );
			UrlConnectionManager.enableDefaultCertificateVerifier();
		}

		serviceInstance.setType( SVC_INST_NAME );
		serviceInstance.setValue( SVC_INST_NAME );

		vimPort = vimService.getVimPort();
		Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();

		ctxt.put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toExternalForm() );
		ctxt.put( BindingProvider.SESSION_MAINTAIN_PROPERTY, true );
		if (!verfiySslCert) {
			ctxt.put( JAXWSProperties.HOSTNAME_VERIFIER, new FullTrustHostnameVerifier() );
			ctxt.put( JAXWSProperties.SSL_SOCKET_FACTORY, SSLFullTrustManager.getSSLSocketFactory() );
		}

        try {
            // get vim service content, required to perform correct login to VMWare API
            serviceContent = vimPort.retrieveServiceContent(serviceInstance);
        } catch (Exception e) {
            logger.error("Exception was thrown while trying yo retrieve service content from vimPort: " + e.getMessage() +
                e);
            // Matched on the toString text, which includes the exception's class name and message.
            // A match is rethrown as CustomCertificateException with the message only, so
            // withConnection passes it on instead of the generic error.
            if (e.toString().contains("CustomCertificateException")) {
                throw new CustomCertificateException(e.getMessage());
            } else {
                throw e;
            }
        }
        // login to VMWare API
        vimPort.login(serviceContent.getSessionManager(), username, password, null);

		// Set only after login succeeds, so close skips logout after a failed connect.
		isConnected = true;

		logger.info("Connected to vCenter host " + url);
	}

	/**
	 * Copies the host, user name and decrypted password into a Credentials object and connects
	 * with it.
	 */
	public void connectWithVsphereCredential(VsphereCredential credential, boolean verfiySslCert) throws Exception {
		Credentials credentials = new Credentials();
		credentials.setHost( credential.getHostname() );
		credentials.setUsername( credential.getUsername() );
		credentials.setPassword( credential.unencryptedPassword() );
		connect( credentials, verfiySslCert );
	}

	public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses() throws Exception {
		// Reads the licenseAssignmentManager property from the license manager. The licenses
		// assigned to this vCenter's instance UUID are then queried from it.
		ManagedObjectReference licenseAssignmentManager = getProperty( serviceContent.getLicenseManager(), "licenseAssignmentManager" );
		return vimPort.queryAssignedLicenses( licenseAssignmentManager, getAboutInfo().getInstanceUuid() );
	}

	@Override
	public void close() throws RuntimeFaultFaultMsg {

		logger.info( "Disconnecting from vCenter at " + url );
		if (isConnected) {
			vimPort.logout( serviceContent.getSessionManager() );
		}

		isConnected = false;
		logger.info( "Disconnected from vCenter host " + url );
	}

	public ServiceContent getServiceContent() {
		return serviceContent;
	}

	public VimPortType getVimPort() {
	    return vimPort;
	}

	public String getVcHostName() {
		return vcHostName;
	}

	/**
	 * Lists every object of type objectName under container, searching nested containers, with
	 * only the requested properties. A temporary container view is created, followed through its
	 * view property and destroyed in finally even if retrieval fails. For type VirtualMachine and
	 * the property name, each VM becomes one VimObject keyed by its managed object id.
	 */
	public List<VimObject> getObjects(ManagedObjectReference container, String objectName, Collection<String> properties)
			throws Exception {
		ManagedObjectReference viewManagerRef = serviceContent.getViewManager();

		ManagedObjectReference viewRef = vimPort.createContainerView(viewManagerRef, container,
				Arrays.asList( objectName ), true );

		PropertySpec propSpec = new PropertySpec();
		propSpec.setAll( false );
		propSpec.setType( objectName );
		propSpec.getPathSet().addAll( properties );

		TraversalSpec tSpec = new TraversalSpec();
		tSpec.setName( "view" );
		tSpec.setPath( "view" );
		tSpec.setSkip( false );
		tSpec.setType( "ContainerView" );

		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj( viewRef );
		// Skipping the view itself keeps its own properties out of the result, so only objects
		// reached through the traversal are returned.
		objSpec.setSkip( true );
		objSpec.getSelectSet().add( tSpec );

		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().add( propSpec );
		spec.getObjectSet().add( objSpec );

		List<PropertyFilterSpec> propertyFilterSpecs = Arrays.asList( spec );

		List<ObjectContent> objects;
		try {
			objects = vimPort
					.retrieveProperties( serviceContent.getPropertyCollector(), propertyFilterSpecs );
		} finally {
			vimPort.destroyView( viewRef );
		}

		List<VimObject> vimobjs = new ArrayList<VimObject>( objects.size() );

		if (vimobjs != null) {
			for (ObjectContent o : objects) {
				vimobjs.add( new VimObject( o ) );
			}
		}

		return vimobjs;
	}

	public AboutInfo getAboutInfo() {
		return getServiceContent().getAbout();
	}

	/**
	 * Fetches the named properties of one object in a single retrieveProperties call. A null
	 * result becomes an empty map, and any property the server leaves out is an absent key.
	 */
	public Properties getProperties(ManagedObjectReference object, Collection<String> properties) throws Exception {

		PropertySpec propSpec = new PropertySpec();
		propSpec.setAll( false );
		propSpec.setType( object.getType() );
		propSpec.getPathSet().addAll( properties );

		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj( object );

		PropertyFilterSpec spec = new PropertyFilterSpec();
		spec.getPropSet().add( propSpec );
		spec.getObjectSet().add( objSpec );

		List<PropertyFilterSpec> propertyFilterSpecs = Arrays.asList( spec );

		List<ObjectContent> objects = vimPort
				.retrieveProperties( serviceContent.getPropertyCollector(), propertyFilterSpecs );

        if(objects == null){
            objects = new ArrayList<ObjectContent>(0);
        }

		return new Properties( objects );

	}

	/**
	 * The unchecked cast adapts to whatever type the caller expects, so a mismatch only fails
	 * where the caller uses the value. A property that is missing yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(ManagedObjectReference object, String property) throws Exception {
		return (T) getProperties( object, Arrays.asList( property ) ).get( property );
	}
}
