package de.solnotor.bpc.core.httpproxy;

import de.solnotor.bpc.api.exception.HttpProxyException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.StringUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a target URL.
 */
public class HttpProxyTargetUrl {

    final private static Logger LOGGER = LogManager.getLogger(HttpProxyTargetUrl.class);

    private String baseUrl;
	private String targetPath;
	private String targetUrl;
	private MultivaluedMap<String, String> queryParams;

	private HttpProxyTargetUrl() {

	}


	/**
	 * This is the only way to get an instance, because the constructor is private. The base URL
	 * may be null or empty, in which case build applies no host restriction.
	 */
	public static HttpProxyTargetUrl withBaseUrl(String baseUrl) {
		HttpProxyTargetUrl builder = new HttpProxyTargetUrl();
		builder.baseUrl = baseUrl;
		return builder;
	}

	public HttpProxyTargetUrl withTargetPath(String targetPath) {
		this.targetPath = targetPath;
		return this;
	}

	public HttpProxyTargetUrl withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public HttpProxyTargetUrl withQueryParams(MultivaluedMap<String, String> queryParams) {
		this.queryParams = queryParams;
		return this;
	}


	public String build() throws HttpProxyException {
	    LOGGER.debug("build with baseUrl={}, targetPath={}, targetUrl={}, queryParams={}", this.baseUrl, this.targetPath, this.targetUrl,
                this.queryParams);
	    try {
            // The raw parts are checked before joining, so a '..' segment is refused even if URL
            // parsing would resolve it.
            if (hasParentSegment(this.targetPath) || hasParentSegment(this.targetUrl)) {
                LOGGER.error("Target path must not leave the base url.");
                throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "Target path must not leave the base url.");
            }

            String urlString = prepareUrlParts(this.baseUrl, this.targetPath, this.targetUrl) + prepareQueryParams(this.queryParams);
            LOGGER.info("Target url: {}", urlString);
            URL url = new URL(urlString);

            if (!StringUtil.isNullOrEmpty(this.baseUrl)) {
                URL base = new URL(this.baseUrl);
                if (!base.getProtocol().equalsIgnoreCase(url.getProtocol())
                        || !base.getHost().equalsIgnoreCase(url.getHost())
                        || base.getPort() != url.getPort()) {
                    LOGGER.error("Target url must point to the host of the base url.");
                    throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "Target url must point to the host of the base url.");
                }
            }

            // Allow the proxy to access the destination server as local host
            if (Arrays.asList("LOCALHOST", "127.0.0.1").contains(url.getHost().toUpperCase())) {
                try {
                    String realHost = InetAddress.getLocalHost().getHostName();

                    // The four-argument URL constructor takes only the file part (path and query),
                    // so the fragment has to be appended again.
                    if (url.getRef() != null) {
                        url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile() + "#" + url.getRef());
                    } else {
                        url = new URL(url.getProtocol(), realHost, url.getPort(), url.getFile());
                    }
                } catch (UnknownHostException ex) {
                    LOGGER.error("No URLs to local interface allowed.", ex);
                    throw new HttpProxyException(CoreErrorCode.HTTPPROXY_ILLEGAL_ACCESS, "No URLs to local interface allowed.");
                }
            }

            LOGGER.info("Final target url: {}", url);
            return url.toExternalForm();
        } catch (MalformedURLException ex) {
            LOGGER.error("Malformed URL.", ex);
            throw new HttpProxyException(CoreErrorCode.HTTPPROXY_MALFORMED_URL, "Malformed URL.");
        }
    }


    /**
     * Example: 'a/%2E%2e/b?x=../' is cut at '?' to 'a/%2E%2e/b', decoded to 'a/../b' and split
     * into a, .. and b, so it returns true. A '..' after '?' or '#' is ignored, and 'a..b' is a
     * single segment and passes.
     */
    private static boolean hasParentSegment(String part) {
        if (StringUtil.isNullOrEmpty(part)) return false;
        int end = part.length();
        int queryIndex = part.indexOf('?');
        if (queryIndex >= 0) end = Math.min(end, queryIndex);
        int refIndex = part.indexOf('#');
        if (refIndex >= 0) end = Math.min(end, refIndex);
        String path = part.substring(0, end).replaceAll("(?i)%2e", ".");
        // Splits on slash, backslash and their percent-encoded forms in either letter case.
        for (String segment : path.split("[/\\\\]|(?i)%2f|(?i)%5c")) {
            if ("..".equals(segment)) return true;
        }
        return false;
    }

    /**
     * A null base becomes empty, so a lone target URL must then be absolute for build to parse it.
     * Null or empty path and target URL are skipped.
     */
    private static String prepareUrlParts(String baseUrl, String targetPath, String targetUrl) {
        LOGGER.debug("prepareUrlParts baseUrl={}, targetPath={}, targetUrl={}", baseUrl, targetPath, targetUrl);

        String concattedUrl = (baseUrl == null) ? "" : baseUrl;

        if (!StringUtil.isNullOrEmpty(targetPath)) {
            concattedUrl = StringUtil.glue(concattedUrl, targetPath, '/');
        }

        if (!StringUtil.isNullOrEmpty(targetUrl)) {
            concattedUrl = StringUtil.glue(concattedUrl, targetUrl, '/');
        }

        return concattedUrl;
    }

    /**
     * @param queryParams Query parameters to append, may be {@code null}
     * @return Query parameters, starting with '?', or an empty string if there are none
     */
    private static String prepareQueryParams(MultivaluedMap<String, String> queryParams) {
	    LOGGER.debug("prepareQueryParams queryParams={}", queryParams);

        // Values are appended as given, without encoding. For example, a=[1,2] and b=[3] give
        // ?a=1&a=2&b=3, with keys in the map's iteration order.
        if (queryParams != null && !queryParams.isEmpty()) {
            String paramString = "?";

            for (String theKey : queryParams.keySet()) {
                for(String theValue : queryParams.get(theKey)) {
                    // A separator goes before every pair except the first, which is detected by
                    // the string still being just '?'.
                    if (!paramString.equals("?")) {
                        paramString += "&";
                    }

                    paramString += theKey + "=" + theValue;
                }
            }

            return paramString;
        }

        return "";
    }
}
