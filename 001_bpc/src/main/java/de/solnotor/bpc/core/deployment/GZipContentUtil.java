/*
 * Turns an HTTP body into a UTF-8 string, gunzipping it first when the Content-Encoding header is
 * gzip. One overload reads a JAX-RS Response; the other takes bytes already received together with
 * their headers. Both return null when given no response or no content.
 */
package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GZipContentUtil {

  private static final Logger LOGGER = LogManager.getLogger(GZipContentUtil.class);

  public static String getContentAsString(Response r) throws IOException {
    LOGGER.debug("getContentAsString r=...");
    String result = null;
    if(r != null) {
      String contentEncoding = r.getHeaderString(HttpHeaders.CONTENT_ENCODING);
      // The match is exact and case-sensitive, so a header such as GZIP or gzip, br falls through
      // to a plain read.
      if(contentEncoding != null && contentEncoding.equals("gzip")) {
        // This branch reads the raw entity, which must be an InputStream, otherwise the cast
        // throws.
        result = new String(StreamUtil.unzip((InputStream) r.getEntity()), StandardCharsets.UTF_8);
      } else {
        result = r.readEntity(String.class);
      }
    }
    return result;
  }

  public static String getContentAsString(byte[] postedContent, HttpHeaders hh) throws IOException {
    LOGGER.debug("getContentAsString postedContent=..., hh=...");
    String result = null;
    if (postedContent != null) {
      // hh must be non-null whenever postedContent is, since the header is read before any
      // decoding.
      String contentEncoding = hh.getHeaderString(HttpHeaders.CONTENT_ENCODING);
      if (contentEncoding != null && contentEncoding.equals("gzip")) {
        result = new String(StreamUtil.unzip(new ByteArrayInputStream(postedContent)), StandardCharsets.UTF_8);
      } else {
        result = new String(postedContent, StandardCharsets.UTF_8);
      }
    }
    return result;
  }
}
