/*
 * Jackson request body that sets one read state for a list of notification ids; unknown keys are
 * ignored and a missing "isRead" becomes false.
 */
package de.solnotor.bpc.core.notification.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationsMarkReadStatusPostDto {
    @JsonProperty("notificationIds")
    public List<String> notificationIds;
    @JsonProperty("isRead")
    public boolean isRead;
}
