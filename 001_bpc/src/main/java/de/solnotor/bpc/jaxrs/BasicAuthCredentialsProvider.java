/*
 * Extracts HTTP Basic credentials from a request's Authorization header. CXF calls createContext
 * to build the injected PasswordAuthentication, while the static parser also accepts any
 * HttpHeaders directly. The header must hold the scheme token followed by a Base64 token whose
 * decoded text is split at its first colon into username and password. Every missing, malformed or
 * undecodable input yields null instead of an exception.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.util.StringUtil;

import java.net.PasswordAuthentication;
import java.util.Base64;
import java.util.StringTokenizer;

import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicAuthCredentialsProvider implements ContextProvider<PasswordAuthentication> {

    private static final Logger LOGGER = LogManager.getLogger(BasicAuthCredentialsProvider.class);

    @Override
    public PasswordAuthentication createContext(Message message) {
        // the message holds the request headers, so it is not logged
        LOGGER.debug("createContext");
        // The CXF message is wrapped as HttpHeaders so that the same header-based parser serves
        // both entry points.
        HttpHeaders httpHeaders = new HttpHeadersImpl(message);
        return getBasicAuthCredentials(httpHeaders);
    }
    
    public static PasswordAuthentication getBasicAuthCredentials(HttpHeaders httpHeaders) {
        LOGGER.debug("getBasicAuthCredentials");
        try {
            if (httpHeaders == null) {
                return null;
            }
            
            String authorizationHeader = httpHeaders.getHeaderString("Authorization");
            if (StringUtil.isNullOrEmpty(authorizationHeader)) {
                return null;
            }

            // Tokens are split on whitespace, so extra spaces between the scheme and the value are
            // tolerated; the scheme check below ignores case.
            StringTokenizer st = new StringTokenizer(authorizationHeader);
            if (!st.hasMoreTokens()) {
                return null;
            }

            String basicToken = st.nextToken();
            if (StringUtil.isNullOrEmpty(basicToken) || !basicToken.equalsIgnoreCase("Basic")) {
                return null;
            }

            // If the header holds only the scheme, nextToken throws, and the catch below turns
            // that into null.
            String base64EncodedCredentialsToken = st.nextToken();
            if (StringUtil.isNullOrEmpty(base64EncodedCredentialsToken)) {
                return null;
            }
            String credentials = new String(Base64.getDecoder().decode(base64EncodedCredentialsToken));
            if (StringUtil.isNullOrEmpty(credentials)) {
                return null;
            }

            // Only the first colon splits, so decoded "user:pa:ss" gives username "user" and
            // password "pa:ss"; both parts are then trimmed.
            int colonIndex = credentials.indexOf(":");
            if (colonIndex == -1) {
                return null;
            }

            String username = credentials.substring(0, colonIndex).trim();
            String password = credentials.substring(colonIndex + 1).trim();
            return new PasswordAuthentication(username, password.toCharArray());
        } catch (Exception ex) {
            // Invalid Base64 also ends up here, so it is logged as an error and yields null.
            LOGGER.error("Could not get the basic auth credentials.", ex);
            return null;
        }
    }


}
