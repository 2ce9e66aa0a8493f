/*
 * Collects JAX-RS NewCookie objects through a chained builder and returns them as an array. Null
 * cookies are skipped, so callers can pass optional cookies without checks.
 */
package de.solnotor.bpc.core.resource;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.NewCookie;

/**
 * Builder which accepts multiple cookies and turns them into an array of cookies.
 */
public class CookiesList {

    /**
     * Starts a fresh builder with a first cookie, which may be null.
     */
    public static Builder add(NewCookie cookie) {
        return Builder.newInstance().add(cookie);
    }

    public static class Builder {

        private final List<NewCookie> cookies = new ArrayList<>();

        private Builder() {
            // Do nothing
        }

        private static Builder newInstance() {
            return new Builder();
        }

        public Builder add(NewCookie cookie) {
            if (cookie != null) {
                this.cookies.add(cookie);
            }
            return this;
        }

        /**
         * Builds a new array on every call; it is empty if only nulls were added.
         */
        public NewCookie[] asArray() {
            return this.cookies.toArray(new NewCookie[0]);
        }

    }

}
