/*
 * Chooses the URI for a request URL. A List input becomes regex-to-URI patterns that are tried in
 * order, and any other value becomes one URI used for every request. getURIs returns the distinct
 * URIs of either form.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.core.utils.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds either a single URI or a list of RegEx patterns with their URIs,
 * from which the URI for a request URL is chosen.
 */
public class OidcUri {

    private final URI single;
    private final List<OidcUriPattern> patterns;

    /**
     * Any value that is not a List is stringified and trimmed, so a null value throws here.
     */
    public OidcUri(Object value) throws URISyntaxException {

        if (value instanceof List) {
            single = null;
            patterns = createOidcRedirectPatterns((List<Object>) value);
        } else {
            single = new URI(value.toString().trim());
            patterns = null;
        }
    }


    public Set<URI> getURIs() {
        Set<URI> result = new HashSet<>();
        if (single != null) {
            result.add(single);
        } else if (patterns != null) {
            for (OidcUriPattern pattern : patterns) {
                result.add(pattern.getURI());
            }
        }
        return result;
    }

    private List<OidcUriPattern> createOidcRedirectPatterns(List<?> patterns) throws URISyntaxException {

        List<OidcUriPattern> result = new ArrayList<>();

        // Entries that are not maps, or that lack either the pattern or the uri key, are skipped
        // without notice. A malformed uri throws URISyntaxException.
        for (Object patternObject : patterns) {
            if (patternObject instanceof Map) {
                Map patternMap = (Map) patternObject;
                if (patternMap.containsKey("pattern") && patternMap.containsKey("uri")) {
                    result.add(new OidcUriPattern(patternMap.get("pattern").toString(), patternMap.get("uri").toString()));
                }
            }
        }

        return result;
    }


    public URI getURIforRequestUrl(String url) {
        if (patterns != null) {
            if (!StringUtil.isNullOrEmpty(url)) {
                for (OidcUriPattern pattern : patterns) {
                    // String.matches requires the whole URL to match the regex, and the first
                    // match in list order wins. In pattern mode a null, empty or unmatched URL
                    // gives null.
                    if (url.matches(pattern.getRegEx())) {
                        return pattern.getURI();
                    }
                }
            }
            return null;
        } else {
            return single;
        }
    }

}
