/*
 * Sends hand-built SOAP requests to a vCenter web-service endpoint over HTTPS with Apache
 * HttpClient, and can parse the reply through a SAX handler. The constructor fixes the endpoint
 * URL and configures the per-client parser factory. login posts a Login request and keeps the
 * returned session cookie, which each later invoke sends back. Each invoke builds a fresh client
 * and connection manager, buffers the response and throws with the body text for any status other
 * than 200. It shuts the connection down before returning.
 */
package com.vmware.loginsight.vsphere.client;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vsphere.config.Credentials;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SOAPClient {

	private static final Logger	logger	= CustomLogger.getLogger(SOAPClient.class);

	/**
	 * SAX handler that keeps the text content of the last element whose name equals target. After
	 * parsing, value holds that text, or stays null if no such element appeared.
	 */
	public static class SimpleHandler extends DefaultHandler {

		public SimpleHandler()
		{
			
		}

		@Override
		public void startElement (String uri, String localName, String element, Attributes attributes) {
			// Reset on every start tag, so text holds only the characters seen since the most
			// recent start tag. For <returnval>abc</returnval> it ends as abc.
			text = "";
		}

		@Override
		public void characters (char[] buf, int start, int length) {
			// A parser may deliver one text node in several chunks, so chunks are appended rather
			// than assigned.
			text += new String(buf, start, length);
		}

		@Override
		public void endElement (String uri, String localName, String element) {
			// Compared with the qualified name as written, so a prefixed tag does not match a bare
			// target. A later match overwrites an earlier one.
			if (element.equals(target)) {
				value = text;
			}
		}

		public String	target = "returnval";
		public String	value  = null;

		private String	text;
	}

	private static final String	SCHEME			= "https";
	/**
	 * The port the https scheme is registered on in each invoke.
	 */
	private static final int			PORT			= 443;

    /**
     * Set in the constructor so the factory rejects DOCTYPE declarations and neither resolves
     * external entities nor loads external DTDs.
     */
    private static final String     DISALLOW_DOCTYPE_FEATURE        = "http://apache.org/xml/features/disallow-doctype-decl";
    private static final String     GENERAL_ENTITIES_FEATURE        = "http://xml.org/sax/features/external-general-entities";
    private static final String     EXTERNAL_PARAMETER_ENTITIES_FEATURE     = "http://xml.org/sax/features/external-parameter-entities";
    private static final String     LOAD_EXTERNAL_DTD_FEATURE_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

		
	/**
	 * Applies one feature to the shared factory. If the parser does not support it, the error is
	 * only logged at info level, so construction never fails here.
	 */
	private void setFactoryFeature( String featureName, boolean value )
	{
		try {
		    saxFactory.setFeature(featureName, value);
  		} catch (ParserConfigurationException e) {
  		    logger.info("ParserConfigurationException was thrown. The feature '" + featureName + "' is probably " +
  		        "not supported SAX XML processor.");
  		} catch (SAXException e) {
  		    logger.info("SAXException occoured when setting feature '" + featureName + "': " + e.getMessage());
  		}		
		
	}
	
	/**
	 * @param _credentials - creds
	 */
	public SOAPClient( Credentials _credentials, boolean _verifySslCert ) 
	{
		credentials = _credentials;
		verifySslCert = _verifySslCert;
		try {
			// On a malformed host the error is only logged, and url stays null.
			url = NetUtils.httpsURL( credentials.getHost(), "/sdk/webService");
		} 
		catch (MalformedURLException e) {
			logger.error( "Can't create URL: " + e, e );
		}
		
		setFactoryFeature(DISALLOW_DOCTYPE_FEATURE, true);
        setFactoryFeature(GENERAL_ENTITIES_FEATURE, false);
        setFactoryFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
        setFactoryFeature(LOAD_EXTERNAL_DTD_FEATURE_FEATURE, false);
		saxFactory.setXIncludeAware(false);
	}

	// Escapes XML special characters so credentials cannot break the request markup
	private static String escapeXml( String text )
	{
		// String.valueOf turns a null argument into the text null. Ampersands are replaced first
		// so the entities added afterwards are not escaped again: a&b<c becomes a&amp;b&lt;c.
		return String.valueOf( text ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "'", "&apos;" ).replace( "\"", "&quot;" );
	}

	/**
	 * Must run before calls that need a session. It stores the whole Set-Cookie header value,
	 * attributes included, and invoke sends it back as the Cookie header.
	 */
	public void login() throws Exception 
	{
		String body = "<Login xmlns='urn:vim25'>" 
				+ "<_this type='SessionManager'>SessionManager</_this>" 
				+ "<userName>" + escapeXml( credentials.getUsername() ) + "</userName>" 
				+ "<password>" + escapeXml( credentials.getPassword() ) + "</password>" 
				+ "</Login>";

		HttpResponse response = invoke( body );
		// A reply without Set-Cookie makes getFirstHeader return null, which ends in a
		// NullPointerException here.
		cookie = response.getFirstHeader( "Set-Cookie" ).getValue();
	}

	public HttpResponse invoke( String body ) throws Exception 
	{
		return invoke( body, null );
	}
	
	/**
	 * Wraps body in the SOAP envelope and posts it. If a handler is given, the response stream is
	 * parsed through it after the status check. The returned response keeps a buffered entity that
	 * can still be read.
	 */
	public HttpResponse invoke( String body, DefaultHandler handler) throws Exception 
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		SSLSocketFactory sslf;
		
		// Certificate checking is chosen on each call from the flag fixed at construction.
		if (!verifySslCert) {
			logger.debug( "verifySslCertificate is set to false, trusting all https certificates" );
			sslf = new SSLSocketFactory( SSLFullTrustManager.getSSLSocketFactory(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER );
		} else {
			logger.debug( "verifySslCertificate is set to true, check for https certificates to be trusted" );
			sslf = new SSLSocketFactory( UrlConnectionManager.getSocketFactory( true ), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );
		}

		schemeRegistry.register( new Scheme( SCHEME, sslf, PORT ) );

		DefaultHttpClient httpClient0 = new DefaultHttpClient();
		// A single-connection manager bound to the https registry above. The second client below
		// uses it together with the first client's parameters.
		SingleClientConnManager mgr = new SingleClientConnManager(httpClient0.getParams(), schemeRegistry );
		HttpPost post = new HttpPost(url);
		// Encoded as UTF-8, matching both the XML declaration in SOAP_HEAD and the charset in
		// TEXT_XML.
		post.setEntity(new StringEntity(SOAP_HEAD + body + SOAP_TAIL, "UTF-8"));
		post.addHeader( "SOAPAction", SOAP_ACTION );
		post.addHeader( "Content-Type", TEXT_XML );
		if (cookie != null)
			post.addHeader("Cookie", cookie );

		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpClient0.getParams());
		try {
			HttpResponse resp = httpClient.execute( post );
			// Buffered so the content can be read for the error text or by the parser, and again
			// by the caller after the manager is shut down.
			resp.setEntity( new BufferedHttpEntity( resp.getEntity() ) );
			
			int code = resp.getStatusLine().getStatusCode();
			InputStream is = resp.getEntity().getContent();

			if (code != 200) {
				try (Scanner s = new Scanner(is)) {
					// The \A delimiter makes next() return the whole stream as one token. An empty
					// body reads as <empty>.
					s.useDelimiter("\\A");
					String body_ = s.hasNext() ? s.next() : "<empty>";
					throw new Exception("Bad SOAP response: code = " + code + "; body = " + body_);
				}	
			}

			if (handler != null) {
				saxFactory.newSAXParser().parse( is, handler );
			}

			return resp;
		} finally {
			// Runs after success, a bad status or any exception alike, so no connection outlives
			// the call.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * One factory per client, configured in the constructor. Each invoke with a handler creates a
	 * new parser from it.
	 */
	private SAXParserFactory		saxFactory		= SAXParserFactory.newInstance();

	private Credentials				credentials;

	private String url;
	/**
	 * Null until login succeeds. After that it is added to every request.
	 */
	private String cookie;
	private boolean verifySslCert;

	private static final String	SOAP_HEAD	    = "<?xml version='1.0' encoding='UTF-8'?>"
																						+ "<soapenv:Envelope"
																						+ " xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/'"
																						+ " xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'"
																						+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
																						+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
																						+ "><soapenv:Body>";
	private static final String	SOAP_TAIL	      = "</soapenv:Body></soapenv:Envelope>";
	private static final String	SOAP_ACTION	    = "urn:vim25/5.0";
	private static final String	TEXT_XML	      = "text/xml; charset=UTF-8";
}
