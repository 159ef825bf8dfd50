/*
 * Joins path segments with single slashes and takes the last segment of a path.
 */
package com.vmware.log.forwarder.utils;

/**
 * Path helpers of the forwarder's handlers.
 */
public class UriUtils {

    public static String buildUriPath(String... segments) {
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (segment == null || segment.isEmpty()) {
                continue;
            }
            // A trailing slash is dropped before the next segment is added, so ("a/", null, "b")
            // gives "/a/b" and not "/a//b". Null and empty segments are skipped.
            if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
                path.setLength(path.length() - 1);
            }
            path.append(segment.startsWith("/") ? segment : "/" + segment);
        }
        return path.toString();
    }

    public static String getLastPathSegment(String path) {
        // "/a/b/" gives "b", a path with no slash is returned whole, and "/" gives "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
