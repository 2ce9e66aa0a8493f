/*
 * Holds the OpenSearch version once it is known and, while it is unknown, allows a new lookup at
 * most once per 60 seconds after a failure.
 */
package de.solnotor.bpc.core.service;

import java.util.concurrent.TimeUnit;

// caches the version of opensearch and allows retrying the lookup after a failed attempt

class OpenSearchVersionCache {

    private String version;
    private final long retryIntervalMillis = TimeUnit.SECONDS.toMillis(60);
    private Long lookupFailedAtMillis;

    public OpenSearchVersionCache() {}

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
        // A successful lookup clears the failure time, so after a later invalidate the next lookup
        // is due at once.
        lookupFailedAtMillis = null;
    }

    public boolean isLookupDue() {
        if (version != null) {
            return false;
        }
        if (lookupFailedAtMillis == null) {
            return true;
        }
        // E.g. after a failure at 0 ms, a lookup is still not due 59,999 ms later and becomes due
        // from 60,000 ms.
        return System.currentTimeMillis() - lookupFailedAtMillis >= retryIntervalMillis;
    }

    public void markLookupFailed() {
        lookupFailedAtMillis = System.currentTimeMillis();
    }

    public void invalidate() {
        version = null;
        lookupFailedAtMillis = null;
    }

}
