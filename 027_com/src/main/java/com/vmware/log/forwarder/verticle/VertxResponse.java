/*
 * Mutable holder for an HTTP reply: a content type that defaults to JSON, a body object or raw
 * bytes, and extra response headers.
 */
package com.vmware.log.forwarder.verticle;

import io.netty.handler.codec.http.HttpHeaderValues;

import java.util.HashMap;
import java.util.Map;

public class VertxResponse {

   public String contentType = HttpHeaderValues.APPLICATION_JSON.toString();
   public Object body;
   public byte[] bytes;
   public Map<String, String> responseHeaders = new HashMap<String, String>();

   public VertxResponse() {
   }
}
