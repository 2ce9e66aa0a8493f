/*
 * Identifies one search request by session, component and custom id plus a millisecond timestamp,
 * and carries that identity as a single header string. asHeaderValue joins the four values with
 * "@@@" and from splits such a string back into an instance. matches compares a header with this
 * id but ignores the timestamp, so any request from the same session, component and custom id
 * matches whenever it was issued. equals and hashCode, by contrast, include the timestamp.
 */
package de.solnotor.bpc.module.monitor;

import de.solnotor.bpc.util.StringUtil;

import java.util.List;
import java.util.Objects;

public class SearchTaskId {
    private final String sessionId;
    private final String componentId;
    private final String customId;
    /**
     * Milliseconds since the epoch: the three-argument constructor takes it from the current
     * clock, while from takes it from the fourth header part.
     */
    private final long timestamp;

    public static SearchTaskId from(String input) {
        if (StringUtil.isNullOrEmpty(input)) {
            throw new IllegalArgumentException("No SearchTaskId given");
        }

        // Exactly four parts are required, so an id that itself contains "@@@" makes the header
        // unparseable. For "s1@@@grid@@@q7@@@42" the parts are s1, grid, q7 and 42.
        List<String> inputParts = StringUtil.explode(input, "@@@");

        if (inputParts.size() != 4) {
            throw new IllegalArgumentException("Invalid SearchTaskId: " + input);
        }

        String sessionId = inputParts.get(0);
        String componentId = inputParts.get(1);
        String customId = inputParts.get(2);
        // Throws NumberFormatException when the fourth part is not a decimal long.
        long timestamp = Long.parseLong(inputParts.get(3));

        return new SearchTaskId(sessionId, componentId, customId, timestamp);
    }

    public SearchTaskId(String sessionId, String componentId, String customId) {
        this.sessionId = sessionId;
        this.componentId = componentId;
        this.customId = customId;
        this.timestamp = System.currentTimeMillis();
    }

    public SearchTaskId(String sessionId, String componentId, String customId, long timestamp) {
        this.sessionId = sessionId;
        this.componentId = componentId;
        this.customId = customId;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getCustomId() {
        return customId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean matches(String searchTaskIdHeaderValue) {
        try {
            // Every parse failure, including a null, empty or malformed header, reaches the catch
            // and counts as no match.
            SearchTaskId otherSearchTaskId = SearchTaskId.from(searchTaskIdHeaderValue);
            return (
                    (Objects.equals(this.sessionId, otherSearchTaskId.sessionId)) &&
                    (Objects.equals(this.componentId, otherSearchTaskId.componentId)) &&
                    (Objects.equals(this.customId, otherSearchTaskId.customId))
            );
        }
        catch (Exception ex) {
            return false;
        }
    }

    public String asHeaderValue() {
        // A null field is written as the text "null", so from returns it as that string, not as
        // null.
        return this.sessionId + "@@@"
                + this.componentId + "@@@"
                + this.customId + "@@@"
                + this.timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchTaskId that)) return false;
        return (
            (timestamp == that.timestamp) &&
            (Objects.equals(sessionId, that.sessionId)) &&
            (Objects.equals(componentId, that.componentId)) &&
            (Objects.equals(customId, that.customId))
        );
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, componentId, customId, timestamp);
    }

    @Override
    public String toString() {
        return "SearchTaskId{" +
                "sessionId='" + sessionId + '\'' +
                ", componentId='" + componentId + '\'' +
                ", customId='" + customId + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
