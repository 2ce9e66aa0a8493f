package de.solnotor.bpc.opensearch.plugin.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/**
 * Timestamp helpers. Timestamps travel between the BPC servers and the plugin as ISO-8601 instant
 * strings in UTC, e.g. "2024-05-01T10:15:30.123Z".
 */
public class TimestampUtil {

    public static Instant nowInUtc() {
        return Instant.now();
    }

    /**
     * The instant as wall-clock time of the system default zone; null gives null.
     */
    public static LocalDateTime asLocalDateTime(Instant instant) {
        return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    public static String formatAsIsoInstantString(Instant instant) {
        return instant == null ? null : DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    /**
     * Parses an ISO-8601 date-time with an offset or zone; one without either is read as UTC.
     * Null, empty or unparsable text gives null.
     */
    public static Instant parseAsInstant(String text) {
        if (StringUtil.isNullOrEmpty(text)) {
            return null;
        }
        try {
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from, LocalDateTime::from);
            if (parsed instanceof ZonedDateTime) {
                return ((ZonedDateTime) parsed).toInstant();
            }
            return ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
