package de.solnotor.bpc.module.tasklist.utils;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InubitProxyUtil {
    private static final Logger LOG = Logger.getLogger(InubitProxyUtil.class.getName());
    
    private static final String REST_URL_PART = "/ibis/rest/rc/";
    private static final String HTTP_URL_PART = "/ibis/servlet/IBISHTTPUploadServlet/";
    private static final String CONNECTOR = "connector";
    private static final String CONNECTOR_TYPE = "type";
    private static final String CONNECTOR_TYPE_HTTP = "http";
    private static final String CONNECTOR_TYPE_REST = "rest";
    public static final String INUBIT_REPOSITORY_SCHEMA = "inubitrepository://";
    public static final String INUBIT_REPOSITORY_SCHEMA_PATH = "/inubitrepository:";
    public static final String LOCALHOST = "localhost";
    public static final String LOCALHOST_IP = "127.0.0.1";
    
    private InubitProxyUtil() { 
        throw new IllegalStateException("Utility class"); 
    }
    
    /**
     * Takes the first occurrence of paramName anywhere in the raw query string. "url=" already
     * contains the '=', so the value starts right after it. For other names one more character,
     * the '=', is skipped. The value ends at the next '&' and is URL-decoded as UTF-8, e.g.
     * "connector=c1&type=rest" with "connector" gives "c1".
     */
    private static String getFromQueryString(HttpServletRequest request, String paramName) {
        String result = null;
        String qs = request.getQueryString();
        if (qs != null) {
            int i = qs.indexOf(paramName);
            if (i >= 0) {
                if(paramName.equalsIgnoreCase("url=")){
                    result = qs.substring(i + paramName.length());
                } else {
                    result = qs.substring(Math.min(i + paramName.length() + 1, qs.length()));
                }
                i = result.indexOf('&');
                if (i >= 0) {
                    result = result.substring(0, i);
                }
                result = URLDecoder.decode(result, StandardCharsets.UTF_8);
            }
        }
        return result;
    }

    /**
     * The target is taken from the first source that yields one: "url" header, "url" query
     * parameter, connector, then a repository path info. Whatever is found must pass validateUrl,
     * otherwise an InteractionException is thrown.
     */
    public static String buildInubitUrl(HttpServletRequest request, String inubitBaseUrl) throws InteractionException {
        final String isBaseUrlParam = inubitBaseUrl + HTTP_URL_PART;
        // Generic urls are never allowed here, so accepted prefixes always derive from the base
        // url of the iS.
        boolean allowGenericUrls = false;
        List<String> checkUrls = getCheckUrls(isBaseUrlParam, allowGenericUrls);
        // First, check earliest if the url is specified via 'url' http header, or 'url' query param
        String url = request.getHeader("url");
        if (url == null) {
            url = getFromQueryString(request, "url=");
        }
        if (url == null) {
            // If not, check to see if the url was specified via connector
            url = buildUrl(request, isBaseUrlParam, null);
        }
        // If still not found, check to see if the path info was provided
        if (url == null) {
            final String path = request.getPathInfo();
            // Only use this mode if the PathInfo is known to contain a repository URL
            if (path != null && path.startsWith(INUBIT_REPOSITORY_SCHEMA_PATH)) {
                url = INUBIT_REPOSITORY_SCHEMA + path.substring(INUBIT_REPOSITORY_SCHEMA_PATH.length());
            }
        }
        url = validateUrl(inubitBaseUrl, checkUrls, url);
        LOG.log(Level.INFO, "target url : {0}", url);
        return url;
    }

    /**
     * Builds the inubit url from the connector (header or query parameter) and the base url of the current iS.<br>
     * If the connector type is "rest", the REST connector path is used instead of the HTTP upload servlet.<br>
     * The query string of the request is appended to the resulting url.
     *
     * @param request http servlet input
     * @param isBaseUrlParam base url of the HTTP upload servlet of the current iS
     * @param url url to start with, may be null
     * @return the built url, or null if no connector was given and no url was passed in
     */
    private static String buildUrl(HttpServletRequest request, String isBaseUrlParam, String url) {
        String connector = request.getHeader(CONNECTOR);
        if (connector == null) {
            connector = getFromQueryString(request, CONNECTOR);
        }
        String connectorType = request.getHeader(CONNECTOR_TYPE);
        if (connectorType == null) {
            connectorType = getFromQueryString(request, CONNECTOR_TYPE);
        }
        if (connectorType == null) {
            // Without a header or query value the HTTP upload servlet is used.
            connectorType = CONNECTOR_TYPE_HTTP;
        }
        if (isSet(connector)) {
            url = isBaseUrlParam;
            if (connectorType.equals(CONNECTOR_TYPE_REST)) {
                //replaces IBISHTTPUpload servlet with rest connector path
                url = url.replace(HTTP_URL_PART, REST_URL_PART);
            }
            url += connector;
        }
        // The whole incoming query string, including connector and type, is passed on to the
        // target.
        if (url != null && request.getQueryString() != null) {
            if(url.indexOf('?') == -1) {
                url += "?" + request.getQueryString();
            } else {
                url += "&" + request.getQueryString();
            }
        }
        return url;
    }

    /**
     * @param inubitBaseUrl          the base url of the current iS (used if the IS is the target of the request)
     * @param checkUrls              url locations that are checked
     * @param url                    url that has to be checked if redirection is permitted
     * @return the validated url, repository urls resolved against the iS
     * @throws InteractionException if no url is given or the url check fails
     */
    private static String validateUrl(String inubitBaseUrl, List<String> checkUrls, String url) throws InteractionException {
        if (url == null) {
            LOG.log(Level.SEVERE, "no url given!");
            throw new InteractionException("No url given!");
        }

        if (!isUrlSecure(url, checkUrls)) {
            LOG.log(Level.SEVERE, "url check was not successful! {0}", url);
            throw new InteractionException("Url check was not successful!");
        }
        //repository urls are resolved to the repository path of the iS, derived from its soap servlet url
        if (url.startsWith(INUBIT_REPOSITORY_SCHEMA)) {
            String serverUrl = inubitBaseUrl + "/ibis/servlet/IBISSoapServlet";
            url = getRepositoryUrlFromSoapUrl(url, serverUrl);
        }
        return url;
    }
    
    /**
     * Replaces the inubitrepository:// prefix of the given url with the repository url of the server,
     * which is derived from the soap url.
     *
     * @param inubitRepositoryUrl    url starting with inubitrepository://
     * @param soapUrl                soap servlet url of the server
     * @return repository url that matches the server configuration
     */
    public static String getRepositoryUrlFromSoapUrl(String inubitRepositoryUrl, String soapUrl) {
        String repositoryUrl = soapUrl.substring(0, soapUrl.indexOf("IBISSoapServlet")) + "Repository";
        return repositoryUrl + inubitRepositoryUrl.substring(INUBIT_REPOSITORY_SCHEMA.length());
    }
    
    /**
     * Checks if the url is secure: it has to start with one of the checkUrls,
     * must not contain "../" before its query (a repository url nowhere) and must not end with "//".
     *
     * @return true, if it is secure
     */
    private static boolean isUrlSecure(String url, List<String> checkUrls) {
        // Empty entries are skipped because every url starts with an empty prefix.
        for (String checkUrl : checkUrls) {
            if (checkUrl == null || checkUrl.isEmpty() || !url.startsWith(checkUrl)) {
                continue;
            }
            if ((url.contains(INUBIT_REPOSITORY_SCHEMA) && url.contains("../")) || url.split("\\?")[0].contains("../") || url.endsWith("//")) {
                continue;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the list of urls to be checked for validity
     */
    public static List<String> getCheckUrls(String isBaseUrlParam, boolean allowGenericUrls) {
        ArrayList<String> checkUrls = new ArrayList<>();
        // The repository scheme and the relative REST path are accepted prefixes in every mode.
        checkUrls.add(INUBIT_REPOSITORY_SCHEMA);
        checkUrls.add(REST_URL_PART);
        if (isBaseUrlParam == null || allowGenericUrls) {
            // Without a base url only urls starting with the literal servlet name are accepted
            // besides the two above.
            checkUrls.add("IBISHTTPUploadServlet");
        } else {
            addBaseUrlVariants(checkUrls, isBaseUrlParam);
            // The REST form of the base url is accepted too, matching what buildUrl produces for
            // connector type "rest".
            addBaseUrlVariants(checkUrls, isBaseUrlParam.replace(HTTP_URL_PART, REST_URL_PART));
        }
        return checkUrls;
    }
    
    private static void addBaseUrlVariants(List<String> checkUrls, String baseUrl) {
        checkUrls.add(baseUrl);
        
        if (baseUrl.contains(LOCALHOST) || baseUrl.contains(LOCALHOST_IP)) {
            String hostName = "";
            try {
                hostName = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                LOG.log(Level.WARNING, "Error while getting host name of the server!");
            }
            
            if (baseUrl.contains(LOCALHOST)) {
                checkUrls.add(baseUrl.replace(LOCALHOST, LOCALHOST_IP));
                checkUrls.add(baseUrl.replace(LOCALHOST, hostName));
            } else {
                checkUrls.add(baseUrl.replace("127.0.0.1", LOCALHOST));
                checkUrls.add(baseUrl.replace("127.0.0.1", hostName));
            }
        }
    }
    
    /**
     * Null, empty and whitespace-only values count as not set.
     */
    public static boolean isSet(String value) {
        return value != null && !value.trim().isEmpty();
    }
    
}
