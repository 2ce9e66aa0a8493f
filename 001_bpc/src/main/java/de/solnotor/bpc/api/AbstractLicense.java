/*
 * Stores license entries in a string-keyed map and derives expiry from its LICENSE_EXPIRATION_DATE
 * entry. getExpirationDate parses that entry as yyyy-MM-dd, getExpiresInDays and
 * getExpiresInPeriod measure from today's local date, and isExpired builds on the day count.
 * Subclasses can swap in a new map through setLicenseMap.
 */
package de.solnotor.bpc.api;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractLicense implements License {
    private static final Logger LOG = Logger.getLogger(AbstractLicense.class.getName());

    protected static final String LICENSE_EXPIRATION_DATE_FORMAT = "yyyy-MM-dd";

    private String name;
    private Map<String, Object> licenseMap;

    public AbstractLicense(String name) {
        this(name, new HashMap<>());
    }

    protected AbstractLicense(String name, Map<String, Object> licenseMap){
        this.name = name;
        this.licenseMap = licenseMap;
    }

    public String getName() {
        return name;
    }

    public Object getValue(String licenseKey) {
        if (licenseMap == null) {
            return null;
        }

        return licenseMap.get(licenseKey);
    }

    @Override
    public Object getValue(LicenseKey licenseKey) {
        // The enum constant's name is the map key, so stored keys must match LicenseKey names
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

    public String toString() {
        String s = "";
        for (Map.Entry<String, Object> entry : licenseMap.entrySet()) {
            s += entry.getKey() + " : " + entry.getValue() + "\n";
        }

        return s;
    }

    /**
     * Interface method implementation for License
     */

    @Override
    public boolean isExpired() {
        Long expiresInDays = getExpiresInDays();
        // A missing or unparseable date yields null and counts as expired. A date equal to today
        // gives 0 days and is also expired, while tomorrow gives 1 and is not.
        return expiresInDays == null || expiresInDays <= 0;
    }

    @Override
    public LocalDate getExpirationDate() {
        try {
            // A value that is not a String throws ClassCastException here, which the catch below
            // turns into null.
            String formattedDate = (String) getValue(LicenseKey.LICENSE_EXPIRATION_DATE.name());
            if (formattedDate == null) {
                LOG.log(Level.WARNING, "Invalid license. The " + LicenseKey.LICENSE_EXPIRATION_DATE.name() + " entry is missing or not set.");
                return null;
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LICENSE_EXPIRATION_DATE_FORMAT).withZone(ZoneId.systemDefault());

            return LocalDate.parse(formattedDate, formatter);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Invalid license. Failed to parse the license expiration date.", t);
            return null;
        }
    }

    @Override
    public Long getExpiresInDays() {
        LocalDate expirationDate = getExpirationDate();
        // Counts whole days from today to the expiration date, so the result is negative once that
        // date has passed.
        return expirationDate != null ? ChronoUnit.DAYS.between(LocalDate.now(), expirationDate) : null;
    }

    @Override
    public Period getExpiresInPeriod() {
        LocalDate expirationDate = getExpirationDate();
        // Unlike the day count, this splits the gap into years, months and days, which turn
        // negative after expiry.
        return expirationDate != null ? Period.between(LocalDate.now(), expirationDate) : null;
    }

}
