/*
 * Builds and parses snapshot names of the form prefix-name-timestamp, keeping the three text parts
 * together with the instant the timestamp stands for. createForName fixes the prefix to "snapshot"
 * and stamps the current UTC time with milliseconds and a trailing z. parse tries three timestamp
 * layouts and throws IllegalArgumentException if none fits. asString glues the stored parts back
 * together, so a parsed name is written out exactly as it was read.
 */
package de.solnotor.bpc.api.backup;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SnapshotName class represents snapshot name, i.e. a name of a BPC snapshot.
 * A SnapshotName instance is immutable.
 *
 */
public class SnapshotName {

    /**
     * Both local formatters read and write in the JVM default zone captured when the class loads.
     */
    private static final DateTimeFormatter TIMESTAMP_WITHOUT_MILLISECONDS_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter TIMESTAMP_WITH_MILLISECONDS_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss_SSS").withZone(ZoneId.systemDefault());
    /**
     * The literal z marks the UTC layout so it can be told apart from the local one with
     * milliseconds.
     */
    private static final DateTimeFormatter UTC_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss_SSS'z'").withZone(ZoneOffset.UTC);

    enum DetectedDateTimeFormat {
        UTC_TIMESTAMP,
        LOCAL_TIMESTAMP_WITH_MILLISECONDS,
        LOCAL_TIMESTAMP_WITHOUT_MILLISECONDS
    }

    public static SnapshotName createForName(String name) {
        return new SnapshotName("snapshot", name, UTC_TIMESTAMP_FORMATTER.format(Instant.now()), DetectedDateTimeFormat.UTC_TIMESTAMP);
    }

    public static SnapshotName parse(String snapshotNameAsString) {
        SnapshotName snapshotName = null;

        if (snapshotName == null) {
            // The three patterns differ only in their timestamp suffix, so at most one of them can
            // match a string. The prefix stops at the first hyphen, and the name takes everything
            // up to the timestamp. For example, "p-a-b-" followed by a timestamp gives prefix "p"
            // and name "a-b".
            snapshotName = parse(snapshotNameAsString,
                    "^([^-]+)-(.+)-([0-9]{8}-[0-9]{6}_[0-9]{1,3}z)$", DetectedDateTimeFormat.UTC_TIMESTAMP);
        }

        if (snapshotName == null) {
            snapshotName = parse(snapshotNameAsString,
                    "^([^-]+)-(.+)-([0-9]{8}-[0-9]{6}_[0-9]{1,3})$", DetectedDateTimeFormat.LOCAL_TIMESTAMP_WITH_MILLISECONDS);
        }

        if (snapshotName == null) {
            snapshotName = parse(snapshotNameAsString,
                    "^([^-]+)-(.+)-([0-9]{8}-[0-9]{6})$", DetectedDateTimeFormat.LOCAL_TIMESTAMP_WITHOUT_MILLISECONDS);
        }

        if (snapshotName != null) {
            return snapshotName;
        }

        throw new IllegalArgumentException("Invalid BPC related OpenSearch snapshot name: " + snapshotNameAsString);
    }

    /**
     * Matching covers the whole string; the method returns null on a miss so the caller can try
     * the next layout.
     */
    private static SnapshotName parse(String snapshotName, String regex, DetectedDateTimeFormat detectedDateTimeFormat) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(snapshotName);

        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String name = matcher.group(2);
            String createdDate = matcher.group(3);

            return new SnapshotName(prefix, name, createdDate, detectedDateTimeFormat);
        }

        return null;
    }

    private final String prefixPart;
    private final String namePart;
    private final String createdDatePart;
    private final Instant createdDate;

    SnapshotName(String prefix, String name, String createdDate, DetectedDateTimeFormat detectedDateTimeFormat) {
        this.prefixPart = prefix;
        this.namePart = name;
        this.createdDatePart = createdDate;
        // The timestamp is parsed eagerly. Digits that fit the pattern but not the calendar make
        // construction throw a DateTimeParseException from java.time instead.
        this.createdDate = parseCreatedDatePart(createdDate, detectedDateTimeFormat);
    }

    /**
     * The two local layouts are read in the default zone, so the same text can give different
     * instants on hosts with different zones.
     */
    static Instant parseCreatedDatePart(String createdDatePart, DetectedDateTimeFormat detectedDateTimeFormat) {
        Instant instant;

        switch (detectedDateTimeFormat) {
            case UTC_TIMESTAMP:
                instant = ZonedDateTime.parse(createdDatePart, UTC_TIMESTAMP_FORMATTER).toInstant();
                break;

            case LOCAL_TIMESTAMP_WITH_MILLISECONDS:
                instant = ZonedDateTime.parse(createdDatePart, TIMESTAMP_WITH_MILLISECONDS_FORMATTER).toInstant();
                break;

            case LOCAL_TIMESTAMP_WITHOUT_MILLISECONDS:
                instant = ZonedDateTime.parse(createdDatePart, TIMESTAMP_WITHOUT_MILLISECONDS_FORMATTER).toInstant();
                break;

            default:
                throw new IncompatibleClassChangeError();
        }

        return instant;
    }

    public String getPrefixPart() {
        return this.prefixPart;
    }

    /**
     * Unlike getPrefixPart, the result includes the name and a trailing hyphen; prefix "p" with
     * name "a-b" gives "p-a-b-".
     */
    public String getPrefix() {
        return this.prefixPart + "-" + this.namePart + "-";
    }

    /**
     * The check runs against the whole text, so it can include the name part, not only the first
     * segment.
     */
    public boolean hasPrefix(String snapshotNamePrefix) {
        return asString().startsWith(snapshotNamePrefix);
    }

    public String getNamePart() {
        return this.namePart;
    }

    public String getCreatedDatePart() {
        return this.createdDatePart;
    }

    public Instant getCreatedDate() {
        return this.createdDate;
    }

    public String asString() {
        return getPrefix() + this.createdDatePart;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SnapshotName that = (SnapshotName) o;

        // Both the raw timestamp text and the instant are compared. Names for the same moment
        // written in different layouts are therefore unequal.
        return Objects.equals(this.prefixPart, that.prefixPart)
                && Objects.equals(this.namePart, that.namePart)
                && Objects.equals(this.createdDatePart, that.createdDatePart)
                && Objects.equals(this.createdDate, that.createdDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.prefixPart, this.namePart, this.createdDatePart, this.createdDate);
    }

    @Override
    public String toString() {
        return asString();
    }
}
