/*
 * Reads an entire stream into UTF-8 text or a Base64 string and always closes it afterwards, while
 * closeQuietly closes resources without letting a failing close escape.
 */
package de.solnotor.bpc.module.tasklist.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StreamUtils {
    
    private StreamUtils() {}
    
    /**
     * A null argument is ignored, and any exception thrown by close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
        try {
            c.close();
        } catch (Exception e) {

          }
        }
    }

    public static String inputStreamToString(InputStream is) throws IOException {
        try {
            // The whole content is held in memory; a read failure still propagates as IOException
            // after the finally block has closed the stream.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Encodes the whole stream as Base64 without line breaks and closes the stream.
     */
    public static String inputStreamToBase64(InputStream is) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(is.readAllBytes());
        } finally {
            closeQuietly(is);
        }
    }
}
