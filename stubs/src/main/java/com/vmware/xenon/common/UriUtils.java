// Stand-in for the Xenon service framework's UriUtils (the framework is not on Maven Central):
// joins URI paths and query parameters.
package com.vmware.xenon.common;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UriUtils {

    public static final String URI_PATH_CHAR = "/";

    public static String buildUriPath(String... segments) {
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (segment == null || segment.isEmpty()) {
                continue;
            }
            String s = segment.startsWith(URI_PATH_CHAR) ? segment : URI_PATH_CHAR + segment;
            if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
                path.setLength(path.length() - 1);
            }
            path.append(s);
        }
        return path.length() == 0 ? URI_PATH_CHAR : path.toString();
    }

    public static URI buildUri(String uri) {
        return URI.create(uri);
    }

    public static URI buildUri(URI base, String... path) {
        String p = buildUriPath(path);
        return URI.create(base.getScheme() + "://" + base.getRawAuthority() + p);
    }

    public static URI extendUri(URI uri, String path) {
        String base = uri.toString();
        if (base.endsWith(URI_PATH_CHAR)) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + (path.startsWith(URI_PATH_CHAR) ? path : URI_PATH_CHAR + path));
    }

    public static URI appendQueryParam(URI uri, String param, String value) {
        String sep = uri.getRawQuery() == null ? "?" : "&";
        return URI.create(uri.toString() + sep + param + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public static String getLastPathSegment(URI uri) {
        return getLastPathSegment(uri.getPath());
    }

    public static String getLastPathSegment(String path) {
        if (path.endsWith(URI_PATH_CHAR)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
