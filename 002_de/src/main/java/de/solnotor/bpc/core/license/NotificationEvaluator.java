/*
 * Decides whether a license-expiry notification is due at this moment. The constructor stores the
 * expiration date and the settings map and calls updateForNow. That call snapshots today's date
 * and the current HH:mm time, computes the whole days and the Period left until expiry, and sets
 * timeToNotify. The getters return this snapshot until updateForNow runs again. The settings must
 * contain a "frontend" map that holds a "days_before_expiration" List and an "at_time" String,
 * otherwise updateForNow throws NullPointerException.
 */
package de.solnotor.bpc.core.license;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class NotificationEvaluator {

    private static final Logger LOG = Logger.getLogger(NotificationEvaluator.class.getName());

    private final LocalDate expirationDate;
    private final Map notificationSettings;

    private LocalDate currentDate;
    private String currentTime;
    private boolean timeToNotify;
    private long expiresInDays;
    private Period expiresInPeriod;

    public NotificationEvaluator(LocalDate expirationDate, Map notificationSettings) {
        this.expirationDate = expirationDate;
        this.notificationSettings = notificationSettings;
        this.updateForNow();
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public String getSendNotificationsAtTime() {
        Map frontendNotificationSettings = (Map) notificationSettings.get("frontend");
        return (String) frontendNotificationSettings.get("at_time");
    }

    public List getSendNotificationsDaysBeforeExpiration() {
        Map frontendNotificationSettings = (Map) notificationSettings.get("frontend");
        return (List) frontendNotificationSettings.get("days_before_expiration");
    }

    public LocalDate getCurrentDate() {
        return currentDate;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public boolean isTimeToNotify() {
        return timeToNotify;
    }

    public long getExpiresInDays() {
        return expiresInDays;
    }

    public Period getExpiresInPeriod() {
        return expiresInPeriod;
    }

    public void updateForNow() {
        currentDate = LocalDate.now();
        // Minute precision in 24-hour form, so at_time matches only if it uses the same
        // zero-padded format, for example "09:00".
        currentTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

        Map frontendNotificationSettings = (Map) notificationSettings.get("frontend");
        List sendNotificationsDaysBeforeExpiration = (List) frontendNotificationSettings.get("days_before_expiration");
        String sendNotificationsAtTime = (String) frontendNotificationSettings.get("at_time");

        // This is negative once the expiration date is in the past.
        expiresInDays = ChronoUnit.DAYS.between(currentDate, expirationDate);
        expiresInPeriod = Period.between(currentDate, expirationDate);

        LOG.info("[" + currentDate + " " + currentTime + "]: Expires on " + expirationDate + " (" + expiresInPeriod.getYears() + " years, " + expiresInPeriod.getMonths() + " months and " + expiresInPeriod.getDays() + " days)");

        // The day count is boxed as an Integer, so a list holding Long 7 would not match Integer
        // 7. For example, with list [30, 7], 7 days left, at_time "09:00" and a current time of
        // "09:00", the result is true.
        timeToNotify = sendNotificationsDaysBeforeExpiration.contains(Long.valueOf(expiresInDays).intValue())
                && sendNotificationsAtTime.equals(currentTime);
    }
}
