/*
 * Holds the discovery URI configuration either as one fixed URI or as an ordered list of
 * regex-to-URI entries, and resolves a request URL to the matching URI. The constructor sets
 * exactly one of single and patterns, and every lookup branches on which one is present.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OidcUri {
    private final URI single;
    private final List<OidcUriPattern> patterns;

    public OidcUri(Object configValue) throws URISyntaxException {
        if (configValue instanceof List) {
            List configValueAsList = (List) configValue;
            // A one-element list whose element is a map becomes single; a 'pattern' key in that
            // map is ignored.
            if (configValueAsList.size() == 1 && (configValueAsList).get(0) instanceof Map) {
                Map patternMap = (Map) configValueAsList.get(0);
                // in this case we treat the URI as "single"
                this.single = new URI(String.valueOf(patternMap.get("uri")));
                this.patterns = null;
            } else {
                this.single = null;
                this.patterns = this.createOidcRedirectPatterns(configValueAsList);
            }
        } else {
            // Any non-list value is turned into a string and trimmed before it is parsed as a URI.
            this.single = new URI(String.valueOf(configValue).trim());
            this.patterns = null;
        }

    }

    public boolean isSingle() {
        return this.single != null;
    }

    public Set<URI> getURIs() {
        // A set, so entries sharing the same URI collapse to one, and iteration order need not
        // follow the configuration.
        Set<URI> result = new HashSet<>();

        if (this.single != null) {
            result.add(this.single);
        } else if (this.patterns != null) {
            for (OidcUriPattern pattern : this.patterns) {
                result.add(pattern.getURI());
            }
        }

        return result;
    }

    /**
     * Keeps only map entries that have both 'pattern' and 'uri' and drops the rest without notice,
     * so the result can be empty.
     */
    private List<OidcUriPattern> createOidcRedirectPatterns(List<?> patterns) throws URISyntaxException {
        List<OidcUriPattern> result = new ArrayList<>();

        for (Object patternObject : patterns) {
            if (patternObject instanceof Map) {
                Map patternMap = (Map) patternObject;
                if (patternMap.containsKey("pattern") && patternMap.containsKey("uri")) {
                    result.add(new OidcUriPattern(String.valueOf(patternMap.get("pattern")), String.valueOf(patternMap.get("uri"))));
                }
            }
        }

        return result;
    }

    /**
     * Returns the URI of the entry whose pattern is exactly the given one, or the single URI.
     */
    public URI getURIforPattern(String pattern) {
        if (this.patterns != null) {
            for (OidcUriPattern oidcUriPattern : this.patterns) {
                if (oidcUriPattern.getRegEx().equals(pattern)) {
                    return oidcUriPattern.getURI();
                }
            }
            return null;
        }
        return this.single;
    }

    public URI getURIforRequestUrl(String url) {
        if (this.patterns != null) {
            if (!StringUtil.isNullOrEmpty(url)) {
                for (OidcUriPattern pattern : this.patterns) {
                    if (url.matches(pattern.getRegEx())) {
                        return pattern.getURI();
                    }
                }
            }
        } else {
            // a single entry should be always valid, so return this
            return this.single;
        }
        // if we reach this, we could not find a correct link ...
        return null;
    }


}
