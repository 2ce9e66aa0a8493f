/*
 * Plain mutable holder that Jackson fills from notification records stored as JSON and writes back
 * to JSON. Because ignoreUnknown is true, keys in the stored data that match no field are skipped
 * instead of making reading fail.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.util.ZonedDateTimeDeserializer;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

/**
 * data holder class for deserialization of data stored in JSON format
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationData
{
    public String id;
    public long version;
    public Integer priority;

    /**
     * Both timestamps, date and validUntil, go through the project's own ZonedDateTime serializer
     * and deserializer in both directions, so their JSON form is whatever those two classes
     * define.
     */
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime date;

    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime validUntil;
    public String subject;
    public String message;
    public Set<String> recipients;
    public String recipientsType;
    public String originator;
    public String icon;
    public String type;
    public Map<String, Object> linkData;
    public Set<String> readByUserIds;

    public String topic;
}
