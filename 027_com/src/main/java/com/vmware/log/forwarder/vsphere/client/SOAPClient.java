/*
 * Sends raw SOAP envelopes to a vSphere SDK endpoint over HTTPS with Apache HttpClient and can
 * parse the reply with SAX. The constructor builds the endpoint URL from the credentials and sets
 * features on the SAX factory. login posts a Login call and keeps the returned Set-Cookie value.
 * Every invoke wraps the caller's XML in a fixed envelope and adds that cookie once it exists. It
 * then buffers the response, throws on any status other than 200, and streams the body into the
 * given handler. SimpleHandler captures the text of the last element named by target.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.security.SSLFullTrustManager;
import com.vmware.log.forwarder.vsphere.utils.NetUtils;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Perform SOAP operations against SDK
 */
public class SOAPClient {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
   private static final String SCHEME = "https";
   /**
    * Static and read on every invoke, so a change here affects every later request of every
    * client.
    */
   protected static int PORT = 443;

   private static final String DISALLOW_DOCTYPE_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
   private static final String GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
   private static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
   private static final String LOAD_EXTERNAL_DTD_FEATURE_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

   /**
    * One factory per client; the parsers made in invoke take the features set in the constructor.
    */
   private SAXParserFactory saxFactory = SAXParserFactory.newInstance();

   /**
    * Sets parser feature in saxParser factory, handles the exceptions
    *
    * @param feature
    * @param value
    */
   private void setFactoryFeature(String feature, boolean value) {
      // Failures are only logged, so construction carries on and the factory keeps its default for
      // that feature.
      try {
         saxFactory.setFeature(feature, value);
      } catch (ParserConfigurationException e) {
         logger.error("ParserConfigurationException was thrown. The feature '" + feature + "' is probably not supported SAX XML processor.");
      } catch (SAXException e) {
         logger.error("SAXException occurred when setting feature '" + feature + "': " + e.getMessage());
      }
   }

   private VsphereConfigDto credentials;
   protected String url;
   /**
    * Null until login succeeds; while null, requests go out without a Cookie header.
    */
   protected String cookie;
   /**
    * When false, invoke accepts any server certificate and any host name.
    */
   private boolean verifySslCert;

   public SOAPClient(VsphereConfigDto _credentials, boolean _verifySslCert) {
      this.credentials = _credentials;
      this.verifySslCert = _verifySslCert;

      try {
         // If this throws, the error is only logged and url stays null for later requests.
         this.url = NetUtils.httpsURL(credentials.hostname, "/sdk/webService");
      } catch (MalformedURLException e) {
         logger.error("Can't create URL: " + e, e);
      }


      //to solve XXE secure processing flaw recommendations
      setFactoryFeature(DISALLOW_DOCTYPE_FEATURE, true);
      setFactoryFeature(GENERAL_ENTITIES_FEATURE, false);
      setFactoryFeature(EXTERNAL_PARAMETER_ENTITIES_FEATURE, false);
      setFactoryFeature(LOAD_EXTERNAL_DTD_FEATURE_FEATURE, false);
      saxFactory.setXIncludeAware(false);
   }

   /**
    * Fixed envelope prefix; invoke places the caller's XML between this and SOAP_TAIL, inside the
    * Body element.
    */
   private static final String SOAP_HEAD = "<?xml version='1.0' encoding='UTF-8'?>" +
           "<soapenv:Envelope xmlns:soapenc='http://schemas.xmlsoap.org/soap/encoding/'" +
           " xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'" +
           " xmlns:xsd='http://www.w3.org/2001/XMLSchema'" +
           " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
           "<soapenv:Body>";

   private static final String SOAP_TAIL = "</soapenv:Body></soapenv:Envelope>";
   private static final String SOAP_ACTION = "urn:vim25/5.0";
   private static final String TEXT_XML = "text/xml; charset=UTF-8";

   /**
    * Builds login message to ensure connectivity
    */
   public void login() throws Exception {
      // Username and password are XML-escaped so characters such as < or & cannot break the
      // envelope; for example, a password a&b is sent as a&amp;b.
      String login = "<Login xmlns='urn:vim25'>" +
              "<_this type='SessionManager'>SessionManager</_this>" +
              "<userName>" + StringEscapeUtils.escapeXml10(credentials.username) + "</userName>" +
              "<password>" + StringEscapeUtils.escapeXml10(credentials.password) + "</password>" +
              "</Login>";

      HttpResponse response = this.invoke(login);
      // Later invokes send this value back as the Cookie header, which ties them to the logged-in
      // session.
      cookie = response.getFirstHeader("Set-Cookie").getValue();
   }

   /**
    * Invokes method on vSphere using provided xml string
    */
   public HttpResponse invoke(String xmlString) throws Exception {
      // With no handler the body is not parsed; only the status check runs.
      return invoke(xmlString, null);
   }

   /**
    * Invokes method on vSphere using provided xml string and parse response
    * with given saxHandler
    */
   public HttpResponse invoke(String xmlString, DefaultHandler saxHandler) throws Exception {
      // A new registry, connection manager and client are built on each call, so no connection is
      // reused between requests.
      SchemeRegistry registry = new SchemeRegistry();
      // Certificates are only verified when requested
      SSLSocketFactory sf = verifySslCert ? SSLSocketFactory.getSocketFactory()
              : new SSLSocketFactory(SSLFullTrustManager.getSSLSocketFactory(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      registry.register(new Scheme(SCHEME, sf, PORT));

      // This first client only supplies default parameters for the connection manager; it is
      // replaced below by a client bound to that manager.
      DefaultHttpClient client = new DefaultHttpClient();
      SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);


      // Use HTTPClient and HTTPPost to send SOAPAction
      HttpPost post = new HttpPost(url);
      // The full request is SOAP_HEAD, then the caller's XML, then SOAP_TAIL, encoded as UTF-8.
      HttpEntity entity = new StringEntity(SOAP_HEAD + xmlString + SOAP_TAIL, "UTF-8");
      post.setEntity(entity);
      post.addHeader("SOAPAction", SOAP_ACTION);
      post.addHeader("Content-Type", TEXT_XML);
      if (cookie != null)
         post.addHeader("Cookie", cookie);
      HttpResponse resp;
      client = new DefaultHttpClient(mgr, client.getParams());
      // The body is read in full, so the connection manager can be shut down right away.
      try {
         resp = client.execute(post);
         // Buffering copies the body into memory, so it can still be read after the manager below
         // closes the connection.
         resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
      } finally {
         // Runs even when execute throws, so the connection is released on every path.
         mgr.shutdown();
      }
      //SOAP body and check code
      int code = resp.getStatusLine().getStatusCode();
      InputStream inputStream = resp.getEntity().getContent();
      // Any status other than 200 becomes an exception that carries the whole body.
      if (code != 200) {
         try (Scanner scanner = new Scanner(inputStream)) {
            // The pattern \A matches only at the start of input, so next returns everything that
            // remains; an empty body yields <empty> instead.
            scanner.useDelimiter(("\\A"));
            String message = scanner.hasNext() ? scanner.next() : "<empty>";
            throw new Exception("Bad SOAP response: code = " + code + "; body = " + message);
         }
      }
      // Parsing happens only after the status check, on a parser made from the configured factory.
      if (saxHandler != null) {
         //parse with saxParser
         SAXParser saxParser = saxFactory.newSAXParser();
         saxParser.parse(inputStream, saxHandler);
      }
      return resp;
   }

   /*
    * SAX Handler implementation to read response value
    */
   public static class SimpleHandler extends DefaultHandler {
      /**
       * Qualified element name whose text is captured; it is compared with qName, so a prefixed
       * name must include its prefix.
       */
      public String target = "returnval";
      /**
       * Null until a matching element closes; if several elements match, the last one wins.
       */
      public String value = null;
      private String text;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) {
         // Because text is cleared at each start tag, a match keeps only the text after its last
         // child's opening tag; for example, <returnval>a<x>b</x>c</returnval> yields bc.
         text = null;
      }

      @Override
      public void characters(char[] ch, int start, int length) {
         // SAX may deliver one run of text in several calls, so each chunk is appended rather than
         // replacing text.
         text = (text == null ? "" : text) + new String(ch, start, length);
      }

      @Override
      public void endElement(String uri, String localName, String element) {
         if(element.equals(target)) {
            value = text;
         }

      }
   }
}
