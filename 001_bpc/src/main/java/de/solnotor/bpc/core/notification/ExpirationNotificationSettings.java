package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.Setting;

import java.util.List;
import java.util.Map;

/**
 * Sets when an element needs a notification day before expiration.
 */
public class ExpirationNotificationSettings
{
    // region [Fields]

    /**
     * A notification for that element should be sent x days before the expiration date.
     */
    private final List<Integer> sendDaysBeforeExpiration;

    /**
     * The elements are to be notified at that time.
     */
    private final String sendAtTime;

    // endregion

    // region [Constructors]

    /**
     * Creates a new expiration notification settings based on the given {@code Setting} value that should look like on e.g.
     * for the frontend section:
     * <pre>
     * {
     *  ...
     *    "notification": {
     *      "frontend": {
     *        "days_before_expiration": [56, 58, 60],
     *        "at_time": "08:00"
     *      }
     *    }
     *  ...
     * }
     * </pre>
     *
     * @param setting
     *         settings to create the object from
     *
     * @return expiration notification settings.
     */
    public static ExpirationNotificationSettings of(Setting setting)
    {
        // The setting value must be a Map holding a "frontend" entry; any other value type throws
        // ClassCastException.
        return of((Map) setting.getValue());
    }

    /**
     * Creates a new expiration notification settings based on the given {@code notificationSettings} that should look like e.g.
     * for the frontend section:
     * <pre>
     * {
     *   "frontend": {
     *     "days_before_expiration": [56, 58, 60],
     *     "at_time": "08:00"
     *   }
     * }
     * </pre>
     *
     * @param notificationSettings
     *         notification settings to create the object from
     *
     * @return expiration notification settings.
     */
    public static ExpirationNotificationSettings of(Map notificationSettings)
    {
        // Only the "frontend" section is read. If it is missing, this is null and the next
        // statement throws NullPointerException.
        Map frontendSettings = (Map) notificationSettings.get("frontend");

        // These casts are unchecked, so wrong element types in the list are not noticed here. A
        // missing key gives null, which ExpirationNotificationEvaluator later dereferences.
        return new ExpirationNotificationSettings(
                (List<Integer>) frontendSettings.get("days_before_expiration"),
                (String) frontendSettings.get("at_time")
        );
    }

    /**
     * Creates a new expiration notification setting object.
     *
     * @param sendDaysBeforeExpiration
     *         There is an amount of days before that the element is to be notified of expiring.
     * @param sendAtTime
     *         At that time the notification should be sent.
     */
    public ExpirationNotificationSettings(List<Integer> sendDaysBeforeExpiration, String sendAtTime)
    {
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.sendDaysBeforeExpiration = sendDaysBeforeExpiration;
        this.sendAtTime = sendAtTime;
    }

    // endregion

    // region [Getter]

    /**
     * A notification for that element should be sent x days before the expiration date.
     */
    public List<Integer> getSendDaysBeforeExpiration()
    {
        return sendDaysBeforeExpiration;
    }

    /**
     * The elements are to be notified at that time.
     */
    public String getSendAtTime()
    {
        return sendAtTime;
    }

    // endregion
}
