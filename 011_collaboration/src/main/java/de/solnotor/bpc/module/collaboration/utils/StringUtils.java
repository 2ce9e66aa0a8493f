package de.solnotor.bpc.module.collaboration.utils;

/**
 * String helpers for property names and audit log texts of the collaboration module.
 */
public class StringUtils {

    /**
     * This class is not meant to be instantiated.
     */
    private StringUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * Upper-cases the first character; null and empty strings are returned unchanged.
     */
    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }


    /**
     * Joins the parts to one camel-case name: the first part as given, each further part
     * capitalized, e.g. ("artefact", "acknowledge", "count") gives "artefactAcknowledgeCount".
     */
    public static String camelCaseProperty(String first, String... parts) {
        StringBuilder property = new StringBuilder(first);
        for (String part : parts) {
            property.append(capitalize(part));
        }
        return property.toString();
    }

}
