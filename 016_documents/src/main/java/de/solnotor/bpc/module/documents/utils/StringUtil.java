package de.solnotor.bpc.module.documents.utils;

public class StringUtil {

    /**
     * True for null and for strings of whitespace only.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
