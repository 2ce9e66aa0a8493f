package de.solnotor.bpc.core.utils;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Chooses a Java time zone ID from a browser-supplied zone name, falling back to the offset.
 */
public class TimeZoneUtil {

    private static final Logger LOG = Logger.getLogger(TimeZoneUtil.class.getName());

    /**
     * Returns a Java-compatible timezone ID (more details: {@link java.util.TimeZone#getTimeZone(String)}). The method expects the timesoneOffset
     * given by the browser via jstz and the timezone name of Momentjs to decide which value is 'the more compatible'.
     * In a first step, the given timezoneName is evaluated whether a valid Java timezone.
     * If this timezone name is valid, then the method returns this timezone name.
     * Otherwise, the timezone will only be unambiguously determinable by the given one timezone offset.
     * This is used then to differentiate the real used timezone much more accurately.
     *
     * @param timezoneOffset The timezone offset calculated by jstz.js(e.g. GMT+01:00).
     * @param timezoneName The timezone name returned by momentjs (if used, e.g. Europe/Berlin).
     * @return The Java compatible timezone ID.
     */
    public static String evalTimeZoneId(String timezoneOffset, String timezoneName) {
        LOG.info("evalTimeZoneId timezoneOffset=" + timezoneOffset + ", timezoneName=" + timezoneName);

        String result = null;
        // A null or empty name skips straight to the offset.
        if (timezoneName != null && !timezoneName.equals("")) {
            List<String> timeZoneNames = Arrays.asList(TimeZone.getAvailableIDs());
            // Exact, case-sensitive match against the IDs the JVM knows.
            if (timeZoneNames.contains(timezoneName)) {
                result = timezoneName;
            } else {
                LOG.warning("No valid Java timezone name given: '" + timezoneName + "'. Valid names:" + timeZoneNames);
            }
        }

        if (result == null) {
            if (timezoneOffset != null && !timezoneOffset.equals("")) {
                char firstChar = timezoneOffset.charAt(0);
                // A bare signed offset gets a prefix: "+01:00" becomes "GMT+01:00". Anything else,
                // such as "GMT+01:00", is passed through unchanged.
                if (firstChar == '+' || firstChar == '-') {
                    result = "GMT" + timezoneOffset;
                } else {
                    result = timezoneOffset;
                }
            }
        }

        // Null when neither a known name nor a non-empty offset is given.
        return result;
    }
}
