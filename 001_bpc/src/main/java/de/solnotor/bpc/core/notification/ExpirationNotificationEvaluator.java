package de.solnotor.bpc.core.notification;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Evaluates if a notification should be sent for an expiring element at the current time based on the given {@code
 * ExpirationNotificationSettings} and the {@code expirationDate}.
 */
public class ExpirationNotificationEvaluator
{
    // region [Constants]

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LogManager.getLogger(ExpirationNotificationEvaluator.class);

    // endregion

    // region [Fields]

    /**
     * Expiration date of the element to be evaluated
     */
    private final LocalDate expirationDate;

    /**
     * Expiration notification Settings
     */
    private final ExpirationNotificationSettings expirationNotificationSettings;

    /**
     * Current local date (evaluated at construction/at the time of calling {@code updateForNow()})
     */
    private LocalDate currentDate;

    /**
     * Current time in format 'HH:mm' (evaluated at construction/at the time of calling {@code updateForNow()})
     */
    private String currentTime;

    /**
     * Flag indicates if the element should be notified for current time.
     */
    private boolean timeToNotify;

    /**
     * The element expires in that many days.
     */
    private long expiresInDays;

    /** The element expires in that many years, months and days. */
    private Period expiresInPeriod;

    // endregion

    // region [Constructor]

    /**
     * Creates a new evaluator for the given {@code expirationDate}.
     *
     * @param expirationDate
     *         expiration date for which the notification state should be determined.
     * @param expirationNotificationSettings
     *         expiration notification settings to determine if a notification should be sent based on the given
     *         expiration date.
     */
    public ExpirationNotificationEvaluator(LocalDate expirationDate,
            ExpirationNotificationSettings expirationNotificationSettings)
    {
        // Neither argument is checked, but updateForNow() reads both right away, so a null date or
        // null settings fail in the constructor.
        this.expirationDate = expirationDate;
        this.expirationNotificationSettings = expirationNotificationSettings;

        // Evaluate for current time the first time
        this.updateForNow();
    }

    // endregion

    // region [Getter]

    /**
     * Expiration date of the element to be evaluated
     */
    public LocalDate getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * The elements are to be notified at that time.
     */
    public String getSendNotificationsAtTime()
    {
        return expirationNotificationSettings.getSendAtTime();
    }

    /**
     * A notification for that element should be sent x days before the expiration date.
     */
    public List<Integer> getSendNotificationsDaysBeforeExpiration()
    {
        return expirationNotificationSettings.getSendDaysBeforeExpiration();
    }

    /**
     * Current local date (evaluated at construction/at the time of calling {@code updateForNow()})
     */
    public LocalDate getCurrentDate()
    {
        return currentDate;
    }

    /**
     * Current time in format 'HH:mm' (evaluated at construction/at the time of calling {@code updateForNow()})
     */
    public String getCurrentTime()
    {
        return currentTime;
    }

    /**
     * Flag indicates if the element should be notified for current time.
     */
    public boolean isTimeToNotify()
    {
        return timeToNotify;
    }

    /**
     * The element expires in that many days.
     */
    public long getExpiresInDays()
    {
        return expiresInDays;
    }

    /** The element expires in that many years, months and days. */
    public Period getExpiresInPeriod()
    {
        return expiresInPeriod;
    }

    // endregion

    // region [Methods]

    /**
     * Updates the states and flags to the current time.
     */
    public void updateForNow()
    {
        currentDate = LocalDate.now();
        // The result is zero-padded 24-hour time, e.g. "08:00". It is compared as a string with
        // the at_time setting, so "8:00" would never match.
        currentTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

        List<Integer> sendNotificationsDaysBeforeExpiration = expirationNotificationSettings.getSendDaysBeforeExpiration();
        String sendNotificationsAtTime = expirationNotificationSettings.getSendAtTime();

        // Positive before expiry, 0 on the expiration day and negative afterwards. An element
        // expiring 60 days from today gives 60, which matches an entry of 60 in
        // days_before_expiration.
        expiresInDays = ChronoUnit.DAYS.between(currentDate, expirationDate);
        // The Period splits the same span into years, months and days and is only used for logging
        // and the getter. Its day part is not the total day count.
        expiresInPeriod = Period.between(currentDate, expirationDate);

        // Log some information about the expiration of the element
        LOGGER.info("[{} {}]: Expires on {} ({} years, {} months and {} days)",
                currentDate, currentTime,
                expirationDate,
                expiresInPeriod.getYears(), expiresInPeriod.getMonths(), expiresInPeriod.getDays()
        );

        // The cast is needed because contains() compares with Integer.equals, and a boxed Long
        // never matches. The result is true only during the one minute whose "HH:mm" equals the
        // setting, so updateForNow() has to be called within that minute.
        timeToNotify = sendNotificationsDaysBeforeExpiration.contains((int) expiresInDays) &&
                sendNotificationsAtTime.equals(currentTime);
    }

    // endregion
}
