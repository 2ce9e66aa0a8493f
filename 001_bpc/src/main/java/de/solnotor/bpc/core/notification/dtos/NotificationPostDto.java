/*
 * Jackson data holder for creating a notification: unlike the read form it carries a validity
 * duration in seconds and an online-only flag instead of absolute dates, version and read state,
 * and it ignores unknown JSON keys.
 */
package de.solnotor.bpc.core.notification.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationPostDto {
    @JsonProperty("id")
    public String id;
    /**
     * Boxed types here stay null when the key is absent, so a receiver can tell "not given" apart
     * from 0 or false.
     */
    @JsonProperty("priority")
    public Integer priority;
    @JsonProperty("validitySeconds")
    public Long validitySeconds;
    @JsonProperty("subject")
    public String subject;
    @JsonProperty("message")
    public String message;
    @JsonProperty("recipients")
    public Set<String> recipients;
    @JsonProperty("sendOnlyToOnlineUsers")
    public Boolean sendOnlyToOnlineUsers;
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
    @JsonProperty("topic")
    public String topic;
}
