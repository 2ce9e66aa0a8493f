package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InubitProxyUtil {

  /**
   * Throwing here means even a reflective call cannot create an instance.
   */
  private InubitProxyUtil() {
    throw new IllegalStateException("Utility class");
  }

  private static final Logger LOG = Logger.getLogger(InubitProxyUtil.class.getName());

  public static final String INUBIT_REPOSITORY_SCHEMA = "inubitrepository://";
  public static final String INUBIT_REPOSITORY_SCHEMA_PATH = "/inubitrepository:";

  private static final String REST_URL_PART = "/ibis/rest/rc/";
  private static final String HTTP_URL_PART = "/ibis/servlet/IBISHTTPUploadServlet/";

  private static final String CONNECTOR = "connector";
  private static final String CONNECTOR_TYPE = "type";
  private static final String CONNECTOR_TYPE_HTTP = "http";
  private static final String CONNECTOR_TYPE_REST = "rest";

  public static final String LOCALHOST = "localhost";
  public static final String LOCALHOST_IP = "127.0.0.1";

  /**
   * Returns null when there is no query string or no match. A matching parameter written without
   * "=" yields the empty string. URLDecoder throws IllegalArgumentException on a malformed percent
   * escape.
   */
  private static String getFromQueryString(HttpServletRequest request, String paramName) throws UnsupportedEncodingException {
    String result = null;
    String qs = request.getQueryString();
    if (qs != null) {
      // Only "url=" carries its own "="; other names are matched without one. For
      // example, "connector" in "connector=c1&x=1" yields "c1". The match is the first
      // parameter whose name equals paramName without its trailing "=".
      String name = paramName.endsWith("=") ? paramName.substring(0, paramName.length() - 1) : paramName;
      for (String pair : qs.split("&")) {
        int i = pair.indexOf('=');
        // The result == null test keeps the first match, so later duplicates are ignored even
        // though the loop runs on.
        if (result == null && (i >= 0 ? pair.substring(0, i) : pair).equals(name)) {
          result = URLDecoder.decode(i >= 0 ? pair.substring(i + 1) : "", "UTF-8");
        }
      }
    }
    return result;
  }

  public static String buildInubitUrl(HttpServletRequest request, HttpServletResponse response, String inubitBaseUrl) throws UnsupportedEncodingException {
    String isBaseUrlParam = inubitBaseUrl + HTTP_URL_PART;
    String urlParam = null;
    boolean allowGenericUrls = false;

    List<String> checkUrls = getCheckUrls(isBaseUrlParam, allowGenericUrls);

    // These headers are set before validation, so they stay on the response even when validateUrl
    // later throws.
    response.setDateHeader("Expires", 0);
    response.setDateHeader("Last-Modified", System.currentTimeMillis());

    String url = request.getHeader("url");
    if (url == null) {
      url = getFromQueryString(request, "url=");
    }
    if (url == null) {
      url = urlParam;
    }

    if (url == null) {
      // buildUrl is given null here, so its result is non-null only when a connector name is
      // present.
      url = buildUrl(request, isBaseUrlParam, url);
    }
    if (url == null) {
      String path = request.getPathInfo();
      if (path != null) {
        if (path.startsWith(INUBIT_REPOSITORY_SCHEMA_PATH)) {
          url = INUBIT_REPOSITORY_SCHEMA + path.substring(INUBIT_REPOSITORY_SCHEMA_PATH.length());
        }
      }
    }

    url = validateUrl(inubitBaseUrl, checkUrls, url);

    LOG.log(Level.INFO, "target url : {0}", url);
    return url;
  }

  /**
   * For both connector and type, the header wins over the query parameter, and type defaults to
   * http. With base B, connector "c1" and type "rest", the result is B/ibis/rest/rc/c1. The raw
   * query string "connector=c1&x=1" is then appended, giving B/ibis/rest/rc/c1?connector=c1&x=1.
   */
  private static String buildUrl(HttpServletRequest request, String isBaseUrlParam, String url) throws UnsupportedEncodingException {
    String connector = request.getHeader(CONNECTOR);
    if (connector == null) {
      connector = getFromQueryString(request, CONNECTOR);
    }
    String connectorType = request.getHeader(CONNECTOR_TYPE);
    if (connectorType == null) {
      connectorType = getFromQueryString(request, CONNECTOR_TYPE);
    }
    if (connectorType == null) {
      connectorType = CONNECTOR_TYPE_HTTP;
    }

    if (InubitWebAppEndpointUtil.isValueSet(connector)) {
      url = isBaseUrlParam;
      if (connectorType.equals(CONNECTOR_TYPE_REST)) {
        url = url.replace(HTTP_URL_PART, REST_URL_PART);
      }
      url = url + connector;
    }
    // "&" is used only when the built URL already holds "?", which can happen if the decoded
    // connector name contains one.
    if (url != null && request.getQueryString() != null) {
      if (url.indexOf('?') == -1) {
        url = url + "?" + request.getQueryString();
      } else {
        url = url + "&" + request.getQueryString();
      }
    }
    return url;
  }

  /**
   * The prefix check runs on the URL as given. The Repository URL produced by the rewrite below is
   * not checked again.
   */
  private static String validateUrl(String inubitBaseUrl, List<String> checkUrls, String url) {
    if (url == null) {
      LOG.log(Level.WARNING, "no url given!");
      throw new WebAppException("No url given!");
    }

    if (!isUrlSecure(url, checkUrls)) {
      LOG.log(Level.WARNING, "url check was not successful! {0}", url);
      throw new WebAppException("Url check was not successful!");
    }

    if (url.startsWith(INUBIT_REPOSITORY_SCHEMA)) {
      String serverUrl = inubitBaseUrl + "/ibis/servlet/IBISSoapServlet";
      url = getRepositoryUrlFromSoapUrl(url, serverUrl);
    }

    return url;
  }

  public static String getRepositoryUrlFromSoapUrl(String inubitRepositoryUrl, String soapUrl) {
    String repositoryUrl = soapUrl.substring(0, soapUrl.indexOf("IBISSoapServlet")) + "Repository";
    return repositoryUrl + inubitRepositoryUrl.substring(INUBIT_REPOSITORY_SCHEMA.length());
  }

  // A url is accepted if it starts with one of the allowed urls, with
  // no path traversal in its path and no trailing "//".
  private static boolean isUrlSecure(String url, List<String> checkUrls) {
    int idx = -1;

    for (String checkUrl : checkUrls) {
      // idx is reset for each candidate, so one passing prefix is enough to return true.
      idx = url.startsWith(checkUrl) ? 0 : -1;
      if (idx >= 0) {
        // For repository URLs, "../" is refused anywhere, including in the query string.
        // hasTraversal looks only at the path.
        if (url.contains(INUBIT_REPOSITORY_SCHEMA) && url.contains("../")) {
          idx = -1;
        }
        if (hasTraversal(url)) {
          idx = -1;
        }
        if (url.endsWith("//")) {
          idx = -1;
        }
      }
      if (idx >= 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Strips the query, percent-decodes once and maps backslashes to slashes. For example,
   * "a/%2e%2e/b" becomes "a/../b" and returns true. A path that cannot be decoded is treated as
   * traversal.
   */
  private static boolean hasTraversal(String url) {
    int q = url.indexOf('?');
    String path = q >= 0 ? url.substring(0, q) : url;
    try {
      path = URLDecoder.decode(path, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      return true;
    }
    path = path.replace('\\', '/');
    return path.contains("/../") || path.endsWith("/..") || path.startsWith("../") || path.equals("..");
  }

  public static List<String> getCheckUrls(String isBaseUrlParam, boolean allowGenericUrls) {
    List<String> checkUrls = new ArrayList<>();

    // The repository scheme is always allowed, whatever the base URL.
    checkUrls.add(INUBIT_REPOSITORY_SCHEMA);

    if (isBaseUrlParam != null && !allowGenericUrls) {
      addBaseUrl(checkUrls, isBaseUrlParam);

      if (isBaseUrlParam.contains(LOCALHOST) || isBaseUrlParam.contains(LOCALHOST_IP)) {
        String hostName = "";
          try {
          hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
          LOG.log(Level.WARNING, "Error while getting host name of the server!");
        }
        if (isBaseUrlParam.contains(LOCALHOST)) {
          addBaseUrl(checkUrls, isBaseUrlParam.replace(LOCALHOST, LOCALHOST_IP));
          addBaseUrl(checkUrls, isBaseUrlParam.replace(LOCALHOST, hostName));
        } else {
          addBaseUrl(checkUrls, isBaseUrlParam.replace(LOCALHOST_IP, LOCALHOST));
          addBaseUrl(checkUrls, isBaseUrlParam.replace(LOCALHOST_IP, hostName));
        }
      }
    } else {
      // These entries are path fragments rather than full URLs, and they are matched with
      // startsWith.
      checkUrls.add(REST_URL_PART);
      checkUrls.add("IBISHTTPUploadServlet");
    }

    return checkUrls;
  }

  /**
   * Each base adds two prefixes: its HTTP upload servlet form and the same URL with that part
   * swapped for /ibis/rest/rc/.
   */
  private static void addBaseUrl(List<String> checkUrls, String baseUrl) {
    checkUrls.add(baseUrl);
    checkUrls.add(baseUrl.replace(HTTP_URL_PART, REST_URL_PART));
  }
}
