/*
 * Read access to a named license's entries, and to its expiration date measured from today in days
 * and as a period.
 */
package de.solnotor.bpc.core.license;

import java.time.LocalDate;
import java.time.Period;
import java.util.Set;

public interface License {

    String getName();

    Object getValue(String licenseKey);

    Object getValue(LicenseKey licenseKey);

    Set<String> getLicenseKeys();

    boolean isExpired();

    LocalDate getExpirationDate();

    Long getExpiresInDays();

    Period getExpiresInPeriod();

}
