/*
 * Carries a notification's fields as public members for JSON binding, ignoring unknown properties
 * and using custom serializers for the date. Absent fields stay null or 0, and
 * Notification.Builder turns these into its defaults.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.core.utils.ZonedDateTimeDeserializer;
import de.solnotor.bpc.core.utils.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationData {
    public String id;
    public long version;
    public int priority;

    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime date;

    public String subject;
    public String message;
    public String recipient;
    public String recipientType;
    public String originator;
    public String icon;
    public String type;
    public Map<String, Object> typeSpecificData;
}
