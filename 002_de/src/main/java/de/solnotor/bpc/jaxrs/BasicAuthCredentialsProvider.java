/*
 * Extracts a username and password from an HTTP Basic Authorization header. CXF can inject the
 * result as a context object built from the current message, and BpcJAXRSInvoker calls the static
 * method directly with headers it already holds. An absent header, or one not in the expected
 * shape, yields null rather than an exception.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.core.utils.StringUtil;

import java.net.PasswordAuthentication;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.ext.ContextProvider;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;

public class BasicAuthCredentialsProvider implements ContextProvider<PasswordAuthentication> {
    private static final Logger LOG = Logger.getLogger(BasicAuthCredentialsProvider.class.getName());

    @Override
    public PasswordAuthentication createContext(Message message) {
        LOG.fine("createContext message=" + message);

        HttpHeaders httpHeaders = new HttpHeadersImpl(message);
        return getBasicAuthCredentials(httpHeaders);
    }

    /**
     * Splits the header on whitespace and requires the first token to be Basic in any letter case.
     * It decodes the second token as Base64, then splits the decoded text at its first colon and
     * trims both sides, so user:pa:ss gives user and pa:ss. A missing second token or invalid
     * Base64 throws inside the try, is logged as severe and ends in null; tokens after the second
     * are ignored.
     */
    public static PasswordAuthentication getBasicAuthCredentials(HttpHeaders httpHeaders) {
        LOG.fine("getBasicAuthCredentials");

        try {
            if (httpHeaders == null)
                return null;

            String authorizationHeader = httpHeaders.getHeaderString("Authorization");
            if (StringUtil.isNullOrEmpty(authorizationHeader)) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(authorizationHeader);
            if (!st.hasMoreTokens()) {
                return null;
            }

            String basicToken = st.nextToken();
            if (StringUtil.isNullOrEmpty(basicToken) || !basicToken.equalsIgnoreCase("Basic")) {
                return null;
            }

            String base64EncodedCredentialsToken = st.nextToken();
            if (StringUtil.isNullOrEmpty(base64EncodedCredentialsToken)) {
                return null;
            }

            // decode the base64 encoded string
            String credentials = new String(Base64.getDecoder().decode(base64EncodedCredentialsToken));
            // The decoded bytes are turned into text with the platform default charset.
            if (StringUtil.isNullOrEmpty(credentials)) {
                return null;
            }

            // credentials = username:password
            int colonIndex = credentials.indexOf(":");
            if (colonIndex == -1) {
                // no colon found in the credentials string
                return null;
            }

            String username = credentials.substring(0, colonIndex).trim();
            String password = credentials.substring(colonIndex + 1).trim();
            return new PasswordAuthentication(username, password.toCharArray());

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not get the basic auth credentials.", ex);
        }

        return null;
    }
}
