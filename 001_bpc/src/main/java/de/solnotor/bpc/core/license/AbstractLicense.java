/*
 * Stores license entries in a string-keyed map and derives the expiration state from the
 * LICENSE_EXPIRATION_DATE entry. getExpirationDate parses that entry, getExpiresInDays and
 * getExpiresInPeriod measure from today's local date to it, and isExpired is built on the day
 * count. A missing or unparsable date makes all three derived values null and the license count as
 * expired. Subclasses supply the map at construction or replace it later through setLicenseMap.
 */
package de.solnotor.bpc.core.license;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractLicense implements License {

    private static final Logger LOGGER = LogManager.getLogger(AbstractLicense.class);

    /**
     * Pattern of the expiration entry: four-digit year, two-digit month and two-digit day joined
     * by hyphens.
     */
    protected static final String LICENSE_EXPIRATION_DATE_FORMAT = "yyyy-MM-dd";

    private final String name;

    /**
     * Not final, so a subclass can swap it through setLicenseMap; when it is null, getValue
     * returns null for every key.
     */
    private Map<String, Object> licenseMap;


    public AbstractLicense(String name) {
        this(name, new HashMap<>());
    }

    protected AbstractLicense(String name, Map<String, Object> licenseMap) {
        this.name = name;
        this.licenseMap = licenseMap;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(String licenseKey) {
        if (licenseMap == null) {
            return null;
        } else {
            return licenseMap.get(licenseKey);
        }
    }

    @Override
    public Object getValue(LicenseKey licenseKey) {
        // Looks the entry up by the constant's name, so the map keys must match the enum names
        // exactly.
        return getValue(licenseKey.name());
    }

    @Override
    public Set<String> getLicenseKeys() {
        return licenseMap.keySet();
    }

    protected void setLicenseMap(Map<String, Object> licenseMap) {
        this.licenseMap = licenseMap;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // One "key : value" line per entry, in the map's iteration order.
        licenseMap.forEach((key,value)-> s.append(key).append(" : ").append(value).append("\n"));
        return s.toString();
    }

    @Override
    public boolean isExpired() {
        Long expiresInDays = getExpiresInDays();
        // A null day count, from a missing or unparsable date, counts as expired. A date that
        // falls today gives 0, which is not expired; yesterday gives -1, which is.
        return expiresInDays == null || expiresInDays < 0;
    }

    @Override
    public LocalDate getExpirationDate() {
        try {
            // An entry that is not a String throws ClassCastException here, which the catch below
            // turns into null.
            String formattedDate = (String) getValue(LicenseKey.LICENSE_EXPIRATION_DATE);
            if (formattedDate == null) {
                LOGGER.warn("Invalid license. The {} entry is missing or not set.", LicenseKey.LICENSE_EXPIRATION_DATE);
                return null;
            } else {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LICENSE_EXPIRATION_DATE_FORMAT).withZone(ZoneId.systemDefault());
                return LocalDate.parse(formattedDate, formatter);
            }
        } catch (Throwable t) {
            // Any parse or cast failure is logged and handled like a missing date, so callers only
            // ever see a date or null.
            LOGGER.error("Invalid license. Failed to parse the license expiration date.", t);
            return null;
        }
    }

    @Override
    public Long getExpiresInDays() {
        LocalDate expirationDate = getExpirationDate();
        // Counts whole days, so a date 40 days ahead gives 40 and a date 2 days in the past gives
        // -2.
        return expirationDate != null ? ChronoUnit.DAYS.between(LocalDate.now(), expirationDate) : null;
    }

    @Override
    public Period getExpiresInPeriod() {
        LocalDate expirationDate = getExpirationDate();
        // Splits the distance into years, months and days, so a date 1 year, 2 months and 5 days
        // ahead gives exactly those three parts rather than a total day count.
        return expirationDate != null ? Period.between(LocalDate.now(), expirationDate) : null;
    }

}
