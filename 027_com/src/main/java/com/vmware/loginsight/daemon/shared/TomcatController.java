/*
 * Runs the web UI's Tomcat as a child process of this daemon and writes Tomcat's configuration
 * files from the current settings before each start. start() fills placeholders in a server.xml
 * template, copies a context.xml template with optional session-manager removal, edits SameSite
 * cookie settings and HttpHeaderSecurityFilter parameters in place through DOM, writes
 * logging.properties, and then launches catalina through a ProcessExecutor. The executor is held
 * in one field that createTomcatProcess replaces each time, and serversStarted records whether a
 * process was launched. When the SSL certificate changes, a listener regenerates server.xml and
 * restarts the process, keeping the registered observers.
 */
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.IProcessObserver;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.ssl.ISslCertificateChangedListener;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.StrataServices;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.web.security.Http11AprProtocolEncrypted;
import com.vmware.loginsight.web.security.Http11Nio2ProtocolEncrypted;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service that starts and controls tomcat embedded service.
 */
public class TomcatController extends EmbeddedService {

   private static final Logger logger = CustomLogger.getLogger(TomcatController.class);

   /**
    * Placeholder tokens in the server.xml template; they are used as replaceAll regex patterns,
    * and they hold no metacharacters, so each matches literally.
    */
   private static final String TOMCAT_HTTP_PORT_TEMPLATE = "XX_STRATA_HTTP_PORT_XX";
   private static final String TOMCAT_HTTPS_PORT_TEMPLATE = "XX_STRATA_HTTPS_PORT_XX";
   private static final String TOMCAT_SHUTDOWN_PORT_TEMPLATE = "XX_STRATA_SHUTDOWN_PORT_XX";
   private static final String TOMCAT_AJP_PORT_TEMPLATE = "XX_STRATA_AJP_PORT_XX";
   /**
    * Matches a Manager element that may span up to three lines, because '.' does not cross a
    * newline; for example "<Manager ...>\n</Manager>" is replaced whole by TOMCAT_SESSION_DISABLE.
    */
   private static final String TOMCAT_SESSION_MANAGER_REGEX = "<Manager.*(\n)*.*(\n)*.*Manager>";
   private static final String TOMCAT_SESSION_DISABLE = "<Manager pathname=\"\" />";
   private static final String KEYSTORE_PASSWORD_REGEX = "XX_STRATA_KEYSTORE_PASSWORD_XX";
   private static final String TOMCAT_WORKDIR = "XX_STRATA_WORKDIR_XX";
   private static final String TOMCAT_KEYSTORE_ALIAS = "XX_STRATA_KEYSTORE_ALIAS_XX";
   private static final String TOMCAT_KEYSTORE = "XX_STRATA_KEYSTORE_XX";
   private static final String TOMCAT_KEYSTORE_TYPE = "XX_STRATA_KEYSTORE_TYPE_XX";
   private static final String TOMCAT_ALGORITHM_TYPE = "XX_STRATA_ALGORITHM_XX";
   private static final String TOMCAT_PROTOCOL_TYPE = "XX_STRATA_PROTOCOL_XX";
   private static final String cipherTransformation = "AES/CBC/PKCS5PADDING";

   /**
    * Element and attribute names and values used when editing the SameSite cookie setting in the
    * meta context.xml.
    */
   private static final String TAG_COOKIE_PROCESSOR = "CookieProcessor";
   private static final String ATT_SAME_SITE_COOKIES = "sameSiteCookies";
   private static final String ATT_VAL_NONE = "None";
   private static final String ATT_VAL_STRICT = "Strict";
   /**
    * Xerces feature that makes parsing fail on any document containing a DOCTYPE declaration; both
    * DOM edits below set it before building their parser.
    */
   private static final String XML_DTD_DISABLE = "http://apache.org/xml/features/disallow-doctype-decl";
   /**
    * Executor for the current Tomcat process; null until createTomcatProcess first runs, and
    * replaced with a new executor on each start or restart.
    */
   private ProcessExecutor tomcat;
   /**
    * True between a successful start and the next stop; restartTomcat reads it to decide whether a
    * certificate change needs a restart.
    */
   private AtomicBoolean serversStarted = new AtomicBoolean(false);

   /**
    * Deletes Tomcat's compiled-page cache so a new process starts without stale output; the
    * directory is "work" under catalinaHome on the appliance or in Docker, otherwise the
    * configured cache directory. A failed delete is only logged, and the method returns true in
    * every case.
    */
   private static boolean resetServlet(String catalinaHome) throws IOException {
      String cache = FileUtils.join(catalinaHome, IInstallationNames.WEBUI_TOMCAT_CACHE_DIR);
      if (VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer()) {
         cache = FileUtils.join(catalinaHome, "work");
      }

      if (!FileUtils.deleteFile(new File(cache))) {
         logger.warn("Cannot clear tomcat cache " + cache);
      }

      return true;
   }

   /**
    * Reads the custom server.xml template, replaces each placeholder with a port, keystore or path
    * value, and writes the result over Tomcat's server.xml. Runs on every start and after each SSL
    * certificate change, so the file always reflects the current configuration.
    */
   public static void configureTomcatServerXml(LogUiConfig uiConfig, LogImporterConfig logImporterConfig)
         throws Exception {
      File customServerXml = FileManager.getFileInApplication(IInstallationNames.CUSTOM_SERVERXML);

      String xml = FileUtils.getFileAsString(customServerXml);

      xml = xml.replaceAll(TOMCAT_HTTP_PORT_TEMPLATE, String.valueOf(uiConfig.getWebuiPort()));
      xml = xml.replaceAll(TOMCAT_HTTPS_PORT_TEMPLATE, String.valueOf(uiConfig.getWebuiSecurePort()));
      xml = xml.replaceAll(TOMCAT_SHUTDOWN_PORT_TEMPLATE, String.valueOf(uiConfig.getWebuiShutdownPort()));
      xml = xml.replaceAll(TOMCAT_AJP_PORT_TEMPLATE, String.valueOf(uiConfig.getWebuiAJPPort()));
      // The keystore password is stored in server.xml only in the form produced by
      // SecurityUtil.encryptTomcatKeystorePass, while the plain password is still needed below to
      // open the keystore.
      String pass = logImporterConfig.getSyslogSslKeystorePassword();
      String encryptedPass = SecurityUtil.encryptTomcatKeystorePass(pass);
      // Replace keystore pass.
      xml = xml.replaceAll(KEYSTORE_PASSWORD_REGEX, encryptedPass);
      // Here we are updating the keystore alias
      KeyStore keystore = FIPS.getInstance().getKeyStoreInstance();
      // The keystore is opened only to learn its alias; try-with-resources closes the stream even
      // when load throws on a wrong password.
      try (FileInputStream keystoreStream =
            new FileInputStream(FileManager.getFileInApplication(FIPS.getInstance().getTomcatKeyStorePath()))) {
         keystore.load(keystoreStream, logImporterConfig.getSyslogSslKeystorePassword().toCharArray());
      }
      // Takes the first alias the keystore enumerates; an empty keystore makes nextElement throw
      // NoSuchElementException, and server.xml is then not written.
      String keystoreAlias = keystore.aliases().nextElement();
      xml = xml.replaceAll(TOMCAT_KEYSTORE_ALIAS, keystoreAlias);
      // Paths go through Matcher.quoteReplacement so that backslashes in Windows paths are not
      // read as group references by replaceAll.
      xml = xml.replaceAll(TOMCAT_KEYSTORE, Matcher.quoteReplacement(FIPS.getInstance().getTomcatKeyStoreShortPath()));
      xml = xml.replaceAll(TOMCAT_KEYSTORE_TYPE, FIPS.getInstance().getKeyStoreType());
      // Picks the APR-based connector protocol on the virtual appliance and the NIO2-based one
      // elsewhere.
      xml = xml.replaceAll(TOMCAT_PROTOCOL_TYPE,
            VirtualApplianceUtils.isVirtualAppliance() ? Http11AprProtocolEncrypted.class.getName()
                  : Http11Nio2ProtocolEncrypted.class.getName());
      xml = xml.replaceAll(TOMCAT_ALGORITHM_TYPE, FIPS.getInstance().getKeyAlgorithm());
      // collect and fill tomcat workdir path
      File workdir = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOMCAT_WORKDIR_PATH);
      if (!workdir.exists()) {
         logger.info(
               "Creating Tomcat's workdir at '" + workdir.getAbsolutePath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
         workdir.mkdir();
      }
      xml = xml.replaceAll(TOMCAT_WORKDIR, Matcher.quoteReplacement(workdir.getAbsolutePath()));

      // Here we are writting to tomcat's server.xml from custom server.xml,
      // after processing out various replacements in it.
      String tomcatServerXmlPath =
            FileUtils.join(FileManager.applicationLocation(), IInstallationNames.TOMCAT_SERVERXML);
      File tomcatServerXml = new File(tomcatServerXmlPath);

      FileUtils.writeStringToFile(xml, tomcatServerXml);
   }

   /**
    * Copies the custom context.xml over Tomcat's context.xml; when session sharing is off, the
    * Manager element is first replaced by TOMCAT_SESSION_DISABLE. With sharing on, the template is
    * copied unchanged.
    */
   private static void configureTomcatContextXml(LogUiConfig uiConfig) throws Exception {
      File tomcatContextXml = FileManager.getFileInApplication(IInstallationNames.TOMCAT_CONTEXTXML);
      File customContextXml = FileManager.getFileInApplication(IInstallationNames.CUSTOM_CONTEXTXML);

      String xml = FileUtils.getFileAsString(customContextXml);

      if (!uiConfig.getEnableSessionSharing()) {
         xml = xml.replaceAll(TOMCAT_SESSION_MANAGER_REGEX, TOMCAT_SESSION_DISABLE);
      }

      FileUtils.writeStringToFile(xml, tomcatContextXml);
   }

   /**
    * Makes every CookieProcessor element in the meta context.xml carry sameSiteCookies set to
    * Strict when SameSite is enabled and None otherwise. The file is rewritten only when a value
    * was added or changed.
    */
   private static void configureMetaContextXml(LogUiConfig uiConfig) throws Exception {
      File metaContextXml = FileManager.getFileInApplication(IInstallationNames.META_CONTEXTXML);

      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilderFactory.setFeature(XML_DTD_DISABLE, true);
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(metaContextXml);

      boolean changed = false;
      boolean sameSiteEnabled = uiConfig.getSameSiteEnabled();
      NodeList nodeList = document.getElementsByTagName(TAG_COOKIE_PROCESSOR);
      if (nodeList != null && nodeList.getLength() > 0) {
         for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            NamedNodeMap attrs = node.getAttributes();

            // A missing attribute is created as None and then corrected below; for example, with
            // SameSite enabled it is created as None and then set to Strict, and changed becomes
            // true in both steps.
            Node sameSiteNode = attrs.getNamedItem(ATT_SAME_SITE_COOKIES);
            if (sameSiteNode == null) {
               changed = true;
               sameSiteNode = document.createAttribute(ATT_SAME_SITE_COOKIES);
               sameSiteNode.setNodeValue(ATT_VAL_NONE);
               attrs.setNamedItem(sameSiteNode);
            }

            String sameSiteCookiesValue = sameSiteNode.getNodeValue();
            // Any other existing value is overwritten, so "Lax" becomes "Strict" when enabled or
            // "None" when disabled.
            if (sameSiteEnabled) {
               if (!sameSiteCookiesValue.equals(ATT_VAL_STRICT)) {
                  changed = true;
                  sameSiteNode.setNodeValue(ATT_VAL_STRICT);
               }
            } else {
               if (!sameSiteCookiesValue.equals(ATT_VAL_NONE)) {
                  changed = true;
                  sameSiteNode.setNodeValue(ATT_VAL_NONE);
               }
            }
         }
      } else {
         // With no CookieProcessor at all, one is appended as the last child of the root element,
         // holding the value for the current setting.
         changed = true;
         Element root = document.getDocumentElement();
         Element rootElement = document.createElement(TAG_COOKIE_PROCESSOR);
         if (sameSiteEnabled) {
            rootElement.setAttribute(ATT_SAME_SITE_COOKIES, ATT_VAL_STRICT);
         } else {
            rootElement.setAttribute(ATT_SAME_SITE_COOKIES, ATT_VAL_NONE);
         }
         root.appendChild(rootElement);
      }

      if (changed) {
         TransformerFactory transformerFactory = TransformerFactory.newInstance();
         Transformer transformer = transformerFactory.newTransformer();
         DOMSource source = new DOMSource(document);
         StreamResult result = new StreamResult(FileManager.getFileInApplication(IInstallationNames.META_CONTEXTXML));
         transformer.transform(source, result);
      }
   }

   /**
    * Syncs the HttpHeaderSecurityFilter init-params in web.xml with the UI settings:
    * antiClickJackingEnabled and hstsPreload get "true" or "false", and
    * antiClickJackingOption=DENY is added when anti-clickjacking is on and removed when it is off.
    * The node list is evaluated once before any edit, so a param added here is not in it.
    */
   private static void configureTomcatWebXml(LogUiConfig uiConfig) throws Exception {
      File tomcatWebXml = FileManager.getFileInApplication(IInstallationNames.TOMCAT_WEBXML);
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilderFactory.setFeature(XML_DTD_DISABLE, true);
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(tomcatWebXml);

      XPath xPath = XPathFactory.newInstance().newXPath();

      NodeList nodeList = (NodeList) xPath.compile("/web-app/filter/init-param/param-name").evaluate(
            document, XPathConstants.NODESET);
      boolean antiClickJackingStatus = uiConfig.getAntiClickJackingEnabled();
      boolean hstsPreload = uiConfig.getHstsPreload();
      String antiClickJackingEnabledString = "antiClickJackingEnabled";
      String hstsPreloadString = "hstsPreload";

      boolean changed = false;
      // Each helper call is written before "|| changed" so that it always runs; with the operands
      // swapped, a true changed would short-circuit and skip the later edits.
      changed = modifyValueFor(nodeList, antiClickJackingStatus, antiClickJackingEnabledString) || changed;
      changed = modifyValueFor(nodeList, hstsPreload, hstsPreloadString) || changed;
      if (antiClickJackingStatus) {
         changed = putParam(nodeList, document, "antiClickJackingOption", "DENY",
               antiClickJackingEnabledString) || changed;
      } else {
         changed = removeParam(nodeList, "antiClickJackingOption") || changed;
      }

      if (changed) {
         TransformerFactory transformerFactory = TransformerFactory.newInstance();
         Transformer transformer = transformerFactory.newTransformer();
         DOMSource source = new DOMSource(document);
         StreamResult result = new StreamResult(FileManager.getFileInApplication(IInstallationNames.TOMCAT_WEBXML));
         transformer.transform(source, result);
      }
   }

   /**
    * Finds the first param-name whose text equals paramName and sets the text of its sibling
    * param-value to "true" or "false". Returns true only when the text changed; an equal value
    * returns false at once. A param-name without a param-value sibling is passed over, and when no
    * pair matches an error is logged and false is returned.
    */
   private static boolean modifyValueFor(NodeList nodeList, boolean newStatus, String paramName) throws Exception {
      for (int i = 0; i < nodeList.getLength(); i++) {
         Node node = nodeList.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE && node.getTextContent().equals(paramName)) {
            NodeList nodes = node.getParentNode().getChildNodes();

            for (int p = 0; p < nodes.getLength(); p++) {
               if (nodes.item(p).getNodeType() == Node.ELEMENT_NODE && nodes.item(p).getNodeName()
                     .equals("param-value")) {
                  String val = nodes.item(p).getTextContent();
                  if (val.equals(String.valueOf(newStatus))) {
                     logger.info(paramName + "value already set correctly: " + newStatus);
                     return false;
                  } else {
                     nodes.item(p).setTextContent(String.valueOf(newStatus));
                     logger.info(paramName + " value updated: " + newStatus);
                     return true;
                  }
               }
            }
         }
      }
      logger.error("web.xml file is corrupted, please fix HttpHeaderSecurityFilter section.");
      return false;
   }

   /**
    * Adds an init-param holding paramName and paramValue unless a param-name with that text
    * already exists, returning whether it added one. The new init-param is appended as the last
    * child of the element that holds the init-param named nextParamName; when nextParamName is
    * null or not found, nothing is added and false is returned.
    */
   private static boolean putParam(NodeList nodeList
         , Document document
         , String paramName
         , String paramValue
         , String nextParamName) throws XPathExpressionException {
      for (int i = 0; i < nodeList.getLength(); i++) {
         Node node = nodeList.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE && node.getTextContent().equals(paramName)) {
            logger.debug("param-name for " + paramName + "found already exists.");
            return false;
         }
      }
      Node nextNode = null;
      if (nextParamName != null) {
         for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getTextContent().equals(nextParamName)) {
               nextNode = node.getParentNode();
               break;
            }
         }
      }

      if (nextNode == null) {
         logger.error("Unable to get position for adding new element.");
         return false;
      }
      Element newInitParam = document.createElement("init-param");
      Element newParamName = document.createElement("param-name");
      newParamName.setTextContent(paramName);
      newInitParam.appendChild(newParamName);
      Element newParamValue = document.createElement("param-value");
      newParamValue.setTextContent(paramValue);
      newInitParam.appendChild(newParamValue);
      nextNode.getParentNode().appendChild(newInitParam);
      return true;
   }

   /**
    * Removes the whole init-param whose param-name text equals paramName, taking only the first
    * match, and returns true; returns false when none matches.
    */
   private static boolean removeParam(NodeList nodeList, String paramName) {
      for (int i = 0; i < nodeList.getLength(); i++) {
         Node node = nodeList.item(i);
         if (node.getNodeType() == Node.ELEMENT_NODE && node.getTextContent().equals(paramName)) {
            Node nextNode = node.getParentNode();
            nextNode.getParentNode().removeChild(nextNode);
            return true;
         }
      }
      logger.debug("Element with name " + paramName + " is not detected");
      return false;
   }

   /**
    * Writes Tomcat's logging.properties from the custom template, replacing LOGINSIGHT_LOG_PATH
    * with the absolute Tomcat log directory; when the template File is null, the existing file is
    * left as is.
    */
   private static void configureTomcatLoggingProperties() throws Exception {
      File tomcatLoggingProperties =
            new File(FileUtils.join(FileManager.applicationLocation(), IInstallationNames.TOMCAT_LOGGINGPROP));
      File customLoggingProperties = FileManager.getFileInApplication(IInstallationNames.CUSTOM_LOGGINGPROP);
      if (customLoggingProperties != null) {
         String properties = FileUtils.getFileAsString(customLoggingProperties);
         String loggingPath =
               FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOMCAT_LOGGING_PATH).getAbsolutePath();
         String updatedProperties = properties.replaceAll("LOGINSIGHT_LOG_PATH", Matcher.quoteReplacement(loggingPath));
         FileUtils.writeStringToFile(updatedProperties, tomcatLoggingProperties);
      }
   }

   /**
    * Lazily created singleton, guarded by the class lock in getServiceInstance.
    */
   private static TomcatController instance;

   /**
    * Registers interest in the four configuration sections read below and adds a certificate
    * listener. That listener regenerates server.xml and then restarts Tomcat, so the new process
    * loads the new keystore.
    */
   protected TomcatController() {
      super(TomcatController.class.getName());
      configurationHolder.addSectionInterestedByItself(ServiceRuntimeConfig.class)
            .addSectionInterestedByItself(DistributedConfig.class)
            .addSectionInterestedByItself(LogImporterConfig.class)
            .addSectionInterestedByItself(LogUiConfig.class);

      SslCertificateManager.getInstance().registerListener(new ISslCertificateChangedListener() {
         @Override
         public void onSslCertificateChanged() throws Exception {
            logger.info("onSslCertificateChanged() - generate server.xml from template");
            LogUiConfig uiConfig = configurationHolder.getConfiguration(LogUiConfig.class);
            LogImporterConfig logImporterConfig = configurationHolder.getConfiguration(LogImporterConfig.class);
            configureTomcatServerXml(uiConfig, logImporterConfig);
            logger.info("onSslCertificateChanged() - restarting the Tomcat process");
            restartTomcat();
         }
      });
   }

   /**
    * Sets the child process environment on the current executor, so tomcat must already be
    * assigned; createTomcatProcess calls this right after assigning it.
    */
   protected void prepareTomcatEnv(String catalinaHome) throws Exception {
      String liHome = FileManager.unsafeInstallationRootLocation();
      ServiceRuntimeConfig runtimeConfig = configurationHolder.getConfiguration(ServiceRuntimeConfig.class);
      tomcat.addEnvironmentVar("LOGINSIGHT_HOME", liHome);

      if (!SystemUtils.IS_MAC && !SystemUtils.IS_WINDOWS) {
         String javaHome = FileManager.getUnsafeLocationInApplication(IInstallationNames.THIRD_PARTY);
         tomcat.addEnvironmentVar("JAVA_HOME", javaHome);
      }

      // For example, inside Docker JAVA_OPTS becomes "-server -DDOCKER=1" after trim, and
      // elsewhere just "-server".
      String javaOpts = "-server ";
      if (VirtualApplianceUtils.isDockerContainer()) {
         javaOpts += String.format("-D%s=1 ", "DOCKER");
      }

      tomcat.addEnvironmentVar("JAVA_OPTS", javaOpts.trim());
      // The daemon's own CATALINA_OPTS, when set, is appended after all options built here.
      String existingOpts = System.getenv("CATALINA_OPTS");
      String catalinaOpts =
            "-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true -Djava.awt.headless=true -Dorg.apache.jasper.runtime.JspFactoryImpl.USE_POOL=false -Djdk.tls.rejectClientInitiatedRenegotiation=true "
                  + runtimeConfig.getMaxHeapArgForService(StrataServices.tomcatService()) + " ";

      if (SystemUtils.IS_WINDOWS) {
         catalinaOpts += "-XX:MaxHeapSize=256m -DLOGINSIGHT_HOME=" + liHome + " ";
      }
      if (NetUtils.isIPv6Favored()) {
         catalinaOpts += "-Djava.net.preferIPv4Stack=false -Djava.net.preferIPv6Addresses=true ";
      }
      if (existingOpts != null) {
         catalinaOpts += existingOpts;
      }
      tomcat.addEnvironmentVar("CATALINA_OPTS", catalinaOpts);
      tomcat.addEnvironmentVar("CATALINA_HOME", catalinaHome);
      tomcat.addEnvironmentVar("CATALINA_PID", getCatalinaPid());
   }

   /**
    * Builds the pid file path <projects root>/var/tomcat.pid, which prepareTomcatEnv passes as
    * CATALINA_PID.
    */
   public static String getCatalinaPid() {
      return FileUtils
            .join(FileManager.unsafeProjectsRootLocation(), "var", "tomcat.pid");
   }

   /**
    * Config files are written before the process is created because Tomcat reads them at launch. A
    * web.xml failure is only logged, so Tomcat still starts with the file as it was.
    * serversStarted is set only after startProcess returns, so a throw anywhere above leaves it
    * false.
    */
   @Override
   protected synchronized void start(ServiceRegistryClient registry) throws Exception {

      LogUiConfig uiConfig = configurationHolder.getConfiguration(LogUiConfig.class);
      LogImporterConfig logImporterConfig = configurationHolder.getConfiguration(LogImporterConfig.class);
      configureTomcatServerXml(uiConfig, logImporterConfig);
      configureTomcatContextXml(uiConfig);
      configureMetaContextXml(uiConfig);
      configureTomcatLoggingProperties();
      try {
         configureTomcatWebXml(uiConfig);
      } catch (Exception e) {
         logger.error("Unable to update antiClickJacking status in web.xml", e);
      }

      createTomcatProcess();

      tomcat.startProcess();

      serversStarted.set(true);
   }

   /**
    * Clears the servlet cache and builds a new executor for catalina, then fills its environment.
    * On Windows catalina.bat is run through "cmd /c" with "start"; elsewhere catalina.sh is run
    * with "run". LI_DEBUG_TOMCAT=1 inserts "jpda" in both cases.
    */
   private void createTomcatProcess() throws Exception {
      String catalinaHome = FileManager.unsafeServletLocation();

      if (!resetServlet(catalinaHome)) {
         Errors.printErrorAndExit(Errors.TOMCAT_SERVICE_START_FAILURE);
      }

      if (SystemUtils.IS_WINDOWS) {
         String catalinaPath = FileUtils.join(catalinaHome, "bin", "catalina.bat");
         if ("1".equals(System.getenv("LI_DEBUG_TOMCAT"))) {
            tomcat = new ProcessExecutor(MaskedCommand.fromList("cmd", "/c", catalinaPath, "jpda", "start"), true);
         } else {
            tomcat = new ProcessExecutor(MaskedCommand.fromList("cmd", "/c", catalinaPath, "start"), true);
         }
      } else {
         String catalinaPath = FileUtils.join(catalinaHome, "bin", "catalina.sh");
         MaskedCommand catalinaCmd;
         String debugTomcat = System.getenv("LI_DEBUG_TOMCAT");
         if (debugTomcat != null && debugTomcat.equals("1")) {
            catalinaCmd = MaskedCommand.fromList(catalinaPath, "jpda", "run");
         } else {
            catalinaCmd = MaskedCommand.fromList(catalinaPath, "run");
         }
         tomcat = new ProcessExecutor(catalinaCmd, true);
      }
      prepareTomcatEnv(catalinaHome);
   }

   /**
    * tomcat is null when start never reached createTomcatProcess. Clearing serversStarted makes
    * later certificate changes skip the restart.
    */
   @Override
   protected synchronized void stop(ServiceRegistryClient registry) {
      if (tomcat != null) {
         tomcat.stopProcess();
      }
      serversStarted.set(false);
   }

   /**
    * No settings are applied here; the configuration sections are read directly in start and in
    * the certificate listener.
    */
   @Override
   protected void configureItself() throws ConfigurationException {
   }

   /**
    * Returns false without inspecting the sections, whatever dryRun is.
    */
   @Override
   protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun)
         throws ConfigurationException {
      return false;
   }

   /**
    * Attaches the observer to the current executor only; before the first start the call does
    * nothing. restartTomcat moves the observers to each new executor.
    */
   public void registerFailureObserver(IProcessObserver observer) {
      if (tomcat != null) {
         tomcat.registerObserver(observer);
      }
   }

   /**
    * Synchronized on the class so that concurrent callers get one shared instance.
    */
   public static synchronized EmbeddedService getServiceInstance() {
      if (instance == null) {
         instance = new TomcatController();
      }
      return instance;
   }

   /**
    * Runs under the same monitor as start and stop, so a restart cannot interleave with them. It
    * does nothing unless a start has completed without a stop since.
    */
   private synchronized void restartTomcat() throws Exception {
      if (!serversStarted.get()) {
         logger.info("No need to restart Tomcat since they have not been started yet");
         return;
      }

      // Observers are taken off the old executor before it is stopped and added to the new one
      // only after it has started.
      List<IProcessObserver> observers = tomcat.getObservers();
      tomcat.deregisterAllObservers();
      tomcat.stopProcess();
      // Blocks until the old process has exited, so the new one is not launched while the old one
      // still runs.
      tomcat.process().waitFor();

      // Creates a new executor and re-clears the cache. Only server.xml was regenerated by the
      // caller, and the other configuration files stay as the last start wrote them.
      createTomcatProcess();

      tomcat.startProcess();

      for (IProcessObserver observer : observers) {
         tomcat.registerObserver(observer);
      }
   }
}
