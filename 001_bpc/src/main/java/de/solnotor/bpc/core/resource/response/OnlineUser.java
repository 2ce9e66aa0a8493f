/*
 * Holds an immutable view of one signed-in user for a JSON response, built either from explicit
 * values or from a ClientSession. With a ClientSession, the user session supplies the names, email
 * and picture, and the websocket sessions decide whether the user is active. Jackson writes the
 * six getters under their JsonProperty names.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OnlineUser {
    private final String firstName;
    private final String lastName;
    private final String loginName;
    private final String email;
    private final boolean active;
    private final String picture;

    public OnlineUser(String firstName, String lastName, String loginName, String email, boolean active, String picture) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.loginName = loginName;
        this.email = email;
        this.active = active;
        this.picture = picture;
    }

    /**
     * Without a user session every field stays null and active is false; OnlineUsers then groups
     * all such sessions under a null login name.
     */
    public OnlineUser(ClientSession clientSession) {
        UserSession userSession = clientSession.getUserSession();
        if (userSession != null) {
            this.firstName = userSession.getFirstName();
            this.lastName = userSession.getLastName();
            this.loginName = userSession.getLoginName();
            this.email = userSession.getEmail();
            // Active means the client has at least one websocket session; a client with none is
            // still listed, but as inactive.
            this.active = !clientSession.getWebsocketSessions().isEmpty();
            this.picture = getPicture(userSession);
        } else {
            this.firstName = null;
            this.lastName = null;
            this.loginName = null;
            this.email = null;
            this.active = false;
            this.picture = null;
        }
    }

    @JsonProperty("firstName")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("lastName")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty("loginName")
    public String getLoginName() {
        return loginName;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("active")
    public boolean isActive() {
        return active;
    }

    @JsonProperty("picture")
    public String getPicture() {
        return picture;
    }

    @JsonIgnore
    private static String getPicture(@NotNull UserSession userSession) {
        // The picture is the "picture" entry of the custom data turned into text; a missing map or
        // entry yields an empty string rather than null.
        Map<String, Object> customData = userSession.getCustomData();
        Object pictureObj = customData != null ? customData.get("picture") : null;
        return pictureObj != null ? pictureObj.toString() : "";
    }
}
