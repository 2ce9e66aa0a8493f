package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.core.utils.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Checks via the Content-Encoding header whether content is gzipped, decompresses it if needed
 * and returns the content as string.
 */
public class GZipContentUtil {

  private static final Logger LOG = Logger.getLogger(GZipContentUtil.class.getName());

  /**
   * If needed gunzips the content and returns the string value.
   * The content is decoded as UTF-8 so that non ascii chars (like äüö) are converted correctly.
   *
   * @param r the response
   * @return the decoded string. For example the content of the response
   * @throws IOException if unzipping fails
   */
  public static String getContentAsString(Response r) throws IOException {
    LOG.fine("getContentAsString r=...");

    String result = null;

    // A null response yields null.
    if (r != null) {
      String contentEncoding = r.getHeaderString(HttpHeaders.CONTENT_ENCODING);

      // Only the exact, case-sensitive value "gzip" triggers decompression. Any other value, such
      // as "GZIP" or a list of codings, is read as plain content.
      if (contentEncoding != null && contentEncoding.equals("gzip")) {
        //the content is gzipped, so unzip the response entity stream and convert it to a result string
        result = new String(StreamUtil.unzip((InputStream) r.getEntity()), StandardCharsets.UTF_8);
      } else {
        //the content is not gzipped, so read it normal
        result = r.readEntity(String.class);
      }
    }

    return result;
  }

  /**
   * If needed gunzips the content and returns the string value.
   *
   * @param postedContent   optional (if null, null will be returned) the posted content
   * @param hh              the HTTP header to check if the content is gzipped
   * @return the decoded string of the posted content
   * @throws IOException if unzipping fails
   */
  public static String getContentAsString(byte[] postedContent, HttpHeaders hh) throws IOException {
    LOG.fine("getContentAsString postedContent=..., hh=...");

    String result = null;

    if (postedContent != null) {
      // hh must not be null whenever postedContent is given.
      String contentEncoding = hh.getHeaderString(HttpHeaders.CONTENT_ENCODING);

      if (contentEncoding != null && contentEncoding.equals("gzip")) {
        //the content is gzipped, so unzip the posted content and convert it to a result string
        result = new String(StreamUtil.unzip(new ByteArrayInputStream(postedContent)), StandardCharsets.UTF_8);
      } else {
        //the content is not gzipped, so read it normal
        result = new String(postedContent, StandardCharsets.UTF_8);
      }
    }

    return result;
  }
}
