// Stand-in for the Xenon service framework's FileUtils (the framework is not on Maven Central).
package com.vmware.xenon.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtils {

    public static Properties readPropertiesFromResource(Class<?> clazz, String resourceName) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(resourceName)) {
            if (in != null) {
                properties.load(in);
            }
        }
        return properties;
    }
}
