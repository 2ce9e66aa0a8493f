package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.ClientSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class describes the list of sessions which are currently active.
 */
public class ActiveSessions {
    /**
     * The active session list.
     */
    private final List<ActiveSession> activeSessions = new ArrayList<>();

    /**
     * Creates a new instance of this class.
     *
     * @param clientSessionList The client session list.
     */
    public ActiveSessions(final Collection<ClientSession> clientSessionList) {
        // A null collection gives an empty list and a count of 0.
        if (clientSessionList != null) {
            for (ClientSession clientSession : clientSessionList) {
                // A null element is not skipped. The ActiveSession constructor would throw
                // NullPointerException on it.
                this.activeSessions.add(new ActiveSession(clientSession));
            }
        }
    }

    /**
     * Gets the count of active sessions.
     *
     * @return The count of active sessions.
     */
    @JsonProperty("count")
    public int count() {
        // The "count" property is serialized from this method even though its name is not a getter
        // name.
        return activeSessions.size();
    }

    /**
     * Gets the active session list.
     *
     * @return The active session list.
     */
    @JsonProperty("sessions")
    public List<ActiveSession> getActiveSessions() {
        return activeSessions;
    }
}
