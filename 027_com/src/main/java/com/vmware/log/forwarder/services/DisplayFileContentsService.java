/*
 * Serves a GET that returns the text of one file, named by the file query parameter, as
 * text/plain, provided its real path lies inside the configured sandbox directory. Every failure
 * from parsing to reading is caught and reported through RequestUtils.setException with status
 * 500.
 */
package com.vmware.log.forwarder.services;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.utils.RequestUtils;

import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class DisplayFileContentsService implements BaseService {
    public static final String SELF_LINK = "/log-forwarder/file-contents";

    @Override
    public void handleGet(CompletableFuture f, RoutingContext request) {
        processGet(f,request);
    }
    private void processGet(CompletableFuture future, RoutingContext routingContext ) {
        try {
            URI uri = URI.create(routingContext.request().absoluteURI());
            List<NameValuePair> parse = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
            // Collectors.toMap rejects a repeated key and a null value, so a query such as
            // ?file=a&file=b or a bare ?file throws here and ends as a 500.
            Map<String, String> mapped = parse.stream()
                    .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
            String filepath = mapped.get("file");
            // Only files of the forwarder's sandbox are shown.
            Path file = new File(filepath).toPath().toRealPath();
            // Path.startsWith compares whole name elements, so with a sandbox of /data,
            // /data/x/log passes while /database/log does not.
            if (!file.startsWith(LogForwarderConfigProperties.logForwarderArgs.sandbox.toRealPath())) {
                throw new AccessDeniedException(filepath);
            }
            String fileContents = FileUtils.readFileToString(file.toFile(), Charset.defaultCharset());
            future.complete(RequestUtils.createVertxResponse(fileContents, "text/plain", new HashMap<>()));
        } catch (Exception e) {
            // A CompletionException is unwrapped so the response carries the underlying cause's
            // message.
            Throwable exp = e instanceof CompletionException ? e.getCause() : e;
            RequestUtils.setException(future, exp, 500, exp.getMessage());
        }
    }

}
