package de.solnotor.bpc.util;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeZoneUtil {

    private static final Logger LOGGER = LogManager.getLogger(TimeZoneUtil.class);

    /**
     * @param timezoneOffset Time zone offset according to {@link java.text.SimpleDateFormat} format 'Z' or 'X', e.g. +0200, +02:00, -05:00.
     * @param timezoneName   Java time zone id name, e.g. {@link TimeZone#getID()}.
     * @return
     */
    public static String evalTimeZoneId(String timezoneOffset, String timezoneName) {
        LOGGER.info("evalTimeZoneId timezoneOffset={}, timezoneName={}", timezoneOffset, timezoneName);

        String result = null;

        if (timezoneName != null && !timezoneName.equals("")) {
            List<String> timeZoneNames = Arrays.asList(TimeZone.getAvailableIDs());

            if (timeZoneNames.contains(timezoneName)) {
                // given value is valid java time zone id name (e.g. Europe/Berlin)
                result = timezoneName;
            } else {
                LOGGER.warn("No valid Java timezone name given: '" + timezoneName + "'. Valid names:" + timeZoneNames);
                // NOP. retry with timezoneOffset!
            }
        }

        if (result == null && timezoneOffset != null && !timezoneOffset.equals("")) {
            char c = timezoneOffset.charAt(0);
            if (c != '+' && c != '-') {
                // e.g. valid Java Time Zone name (GMT, UTC, Europe/Berlin)
                result = timezoneOffset;
            } else {
                // e.g. +01:00, +2h, -02:30 etc. => use prefix GMT for Java's getTimeZone
                result = "GMT" + timezoneOffset;
            }
        }

        return result;
    }

}
