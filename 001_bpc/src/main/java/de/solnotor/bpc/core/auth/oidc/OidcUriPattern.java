package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Each instance of this class contains a RegEx pattern and the according URI.
 */
class OidcUriPattern {

    private final String regex;
    private final URI uri;


    /**
     * The URI is trimmed and parsed here, so a malformed one fails when the config is read. The
     * regex stays uncompiled until matching.
     */
    public OidcUriPattern(String regex, String uri) throws URISyntaxException {
        this.regex = regex;
        this.uri = new URI(uri.trim());
    }


    /**
     * Gets the RegEx pattern.
     *
     * @return the RegEx pattern
     */
    public String getRegEx() {
        return regex;
    }


    /**
     * Gets the URI for this instance.
     *
     * @return the URI for this instance
     */
    public URI getURI() {
        return uri;
    }


    @Override
    public String toString() {
        return "OidcUriPattern{" +
                "regex='" + regex + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }
}
