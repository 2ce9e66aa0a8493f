/*
 * Holds static access checks on collaboration roles.
 */
package de.solnotor.bpc.module.collaboration.utils;

import de.solnotor.bpc.api.auth.UserSession;

public class AccessUtil {

    /**
     * This class is not meant to be instantiated.
     */
    private AccessUtil() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * Grants tag editing to holders of either the administrator role or the tags-editor role; the
     * session must be non-null.
     */
    public static boolean canEditTags(UserSession session) {

        return session.hasRole("collaboration-administrator") || session.hasRole("collaboration_tags-editor");

    }

}
