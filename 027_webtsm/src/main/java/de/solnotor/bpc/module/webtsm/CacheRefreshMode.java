/*
 * Names the three ways a cache refresh can run, two of which count as full refreshes.
 */
package de.solnotor.bpc.module.webtsm;

public enum CacheRefreshMode {
    Full, FullPaginated, Incremental;

    public boolean isOneOfTheFullRefreshModes() {
        return this == Full || this == FullPaginated;
    }

    public static CacheRefreshMode fromString(String value) {
        for (CacheRefreshMode m : CacheRefreshMode.values()) {
            if (m.name().equalsIgnoreCase(value)) {
                return m;
            }
        }
        // Unmatched text, including null, falls back to Incremental rather than failing.
        return CacheRefreshMode.Incremental;
    }
}
