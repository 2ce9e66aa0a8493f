/*
 * Turns an object into a Boolean: Boolean values pass through, strings are parsed, and anything
 * else, null included, yields the fallback, which defaults to FALSE.
 */
package de.solnotor.bpc.core.utils;

import java.util.logging.Logger;

public class BoolUtil {
    private final static Logger LOG = Logger.getLogger(BoolUtil.class.getName());

    public static Boolean getBoolean(Object boolObject) {
        return getBoolean(boolObject, Boolean.FALSE);
    }

    public static Boolean getBoolean(Object boolObject, Boolean fallbackValue) {
        Boolean returnValue = fallbackValue;
        if (boolObject instanceof Boolean) {
            returnValue = (Boolean) boolObject;
        } else if (boolObject instanceof String) {
            // Any string other than a case-insensitive "true", e.g. "yes", gives false, not the
            // fallback.
            returnValue = Boolean.parseBoolean((String) boolObject);
        }
        return returnValue;
    }

}
