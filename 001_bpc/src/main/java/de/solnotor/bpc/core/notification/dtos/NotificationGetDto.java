/*
 * Jackson data holder for a notification as read back, carrying its identity, timing, text,
 * addressing, display hints and read flag; each public field is bound to the JSON key of the same
 * name, and unknown keys in incoming JSON are skipped instead of failing deserialization.
 */
package de.solnotor.bpc.core.notification.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.util.ZonedDateTimeDeserializer;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationGetDto {
    @JsonProperty("id")
    public String id;
    /**
     * Primitive, so a JSON document without "version" leaves it at 0 rather than null.
     */
    @JsonProperty("version")
    public long version;
    @JsonProperty("priority")
    public Integer priority;
    /**
     * Both timestamps go through the project's own serializer and deserializer pair in each
     * direction, so their JSON form is whatever those classes define, not Jackson's default.
     */
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonProperty("date")
    public ZonedDateTime date;
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonProperty("validUntil")
    public ZonedDateTime validUntil;
    @JsonProperty("subject")
    public String subject;
    @JsonProperty("message")
    public String message;
    @JsonProperty("recipients")
    public Set<String> recipients;
    @JsonProperty("recipientsType")
    public String recipientsType;
    @JsonProperty("originator")
    public String originator;
    @JsonProperty("icon")
    public String icon;
    @JsonProperty("type")
    public String type;
    @JsonProperty("linkData")
    public Map<String, Object> linkData;
    /**
     * Primitive, so a missing "isRead" reads as false.
     */
    @JsonProperty("isRead")
    public boolean isRead;
    @JsonProperty("topic")
    public String topic;
}
