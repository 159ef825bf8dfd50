/*
 * Each test makes a temporary installation root, writes a web.xml or a context.xml into it, sets
 * one flag on a LogUiConfig and calls a private static step of TomcatController through
 * reflection. It then reads the file back and checks that the flag's value was written into it.
 * The steps find their files through FileManager, so the root must be reset before they run.
 */
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.LogUiConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * The start's steps that write the UI settings into the install's Tomcat files: the web UI's
 * web.xml (with the header security filter that build/start-daemon.sh gives it) and its
 * META-INF/context.xml (as 027_com/application ships it).
 */
public class TomcatControllerTest {
    /**
     * Relative both to the temporary install root and to the 027_com source tree.
     */
    private static final String ROOT = "application/3rd_party/apache-tomcat/webapps/ROOT/";

    @Test
    public void antiClickJackingSettingReachesTheWebXml() throws Exception {
        Path webXml = install().resolve(ROOT + "WEB-INF/web.xml");
        Files.createDirectories(webXml.getParent());
        // A minimal web.xml whose filter starts with antiClickJackingEnabled set to false, so a
        // true afterwards can only come from the step.
        Files.write(webXml, ("<web-app><filter><filter-name>httpHeaderSecurity</filter-name>"
                + "<filter-class>org.apache.catalina.filters.HttpHeaderSecurityFilter</filter-class>"
                + "<init-param><param-name>antiClickJackingEnabled</param-name><param-value>false</param-value></init-param>"
                + "<init-param><param-name>hstsPreload</param-name><param-value>false</param-value></init-param>"
                + "</filter></web-app>").getBytes(StandardCharsets.UTF_8));
        LogUiConfig ui = new LogUiConfig();
        ui.setAntiClickJackingEnabled(true);

        // Must run after the file exists, since the step rewrites it in place.
        configure("configureTomcatWebXml", ui);

        String xml = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8);
        // The param-value must have changed to true.
        assertTrue(xml, xml.contains("<param-name>antiClickJackingEnabled</param-name><param-value>true</param-value>"));
    }

    @Test
    public void sameSiteSettingReachesTheWebUiContextXml() throws Exception {
        Path contextXml = install().resolve(ROOT + "META-INF/context.xml");
        Files.createDirectories(contextXml.getParent());
        // Copies the shipped context.xml, read relative to the working directory, so the step
        // edits the real file layout.
        Files.copy(Paths.get("027_com", ROOT, "META-INF/context.xml"), contextXml);
        LogUiConfig ui = new LogUiConfig();
        ui.setSameSiteEnabled(true);

        configure("configureMetaContextXml", ui);

        String xml = new String(Files.readAllBytes(contextXml), StandardCharsets.UTF_8);
        // Enabling SameSite must give cookies the Strict setting.
        assertTrue(xml, xml.contains("sameSiteCookies=\"Strict\""));
    }

    private static Path install() throws IOException {
        Path root = Files.createTempDirectory("install");
        // Redirects FileManager so the steps read and write under the temporary tree.
        FileManager.resetInstallationRootDirLocation(root.toString());
        return root;
    }

    /** Runs one of the private steps that TomcatController.start runs before launching Tomcat. */
    private static void configure(String step, LogUiConfig ui) throws Exception {
        // Looks up the private step that takes a LogUiConfig.
        Method method = TomcatController.class.getDeclaredMethod(step, LogUiConfig.class);
        method.setAccessible(true);
        // The target is null because the step is static. setAccessible was needed to reach it.
        method.invoke(null, ui);
    }
}
