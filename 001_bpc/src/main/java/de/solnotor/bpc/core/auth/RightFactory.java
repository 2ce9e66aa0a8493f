/*
 * Turns right names or principals into Right objects, creating a new RightImpl for each name.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.Right;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RightFactory {


    public static Right getRight(Principal rightPrincipal) {
        return getRight(rightPrincipal.getName());
    }


    public static Right getRight(String rightName) {
        return new RightImpl(rightName);
    }


    public static Set<Right> getRights(Collection<String> rightNames) {
        Set<Right> result = new HashSet<>();
        // A null collection yields an empty set; duplicate names collapse only as far as
        // RightImpl's equals and hashCode allow.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                result.add(getRight(rightName));
            }
        }
        return result;
    }


}
