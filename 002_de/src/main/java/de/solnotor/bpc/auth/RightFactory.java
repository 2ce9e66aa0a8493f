/*
 * Builds Right objects from names, principals or name collections, always as a new RightImpl.
 */
package de.solnotor.bpc.auth;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RightFactory {

    public static Right getRight(Principal rightPrincipal) {
        return getRight(
                rightPrincipal.getName()
        );
    }

    public static Right getRight(String rightName) {
        return new RightImpl(rightName);
    }

    public static Set<Right> getRights(Collection<String> rightNames) {
        Set<Right> result = new HashSet<>();
        // Null input gives an empty set; the HashSet keeps one entry per equal Right, so repeated
        // names can collapse.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                result.add(
                        getRight(rightName)
                );
            }
        }
        return result;
    }
}
