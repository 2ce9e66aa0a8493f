package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.auth.UserIdentification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;

/**
 * This class describes a session which is currently active.
 */
public class ActiveSession {
    /**
     * The date format.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

    /**
     * The id of the client session.
     */
    private final String sessionId;

    /**
     * The first name of the logged-in user.
     */
    private final String firstName;

    /**
     * The last name of the logged-in user.
     */
    private final String lastName;

    /**
     * The email address of the logged-in user.
     */
    private final String email;

    /**
     * The login name of the logged-in user.
     */
    private final String loginName;

    /**
     * The date when the client will got logged out.
     */
    private final Date expirationDate;

    /**
     * The active web socket session list of the client session.
     */
    private final List<ActiveWebsocketSession> activeWebsocketSessions;

    /**
     * The user identification object.
     */
    private final UserIdentification userIdentification;

    /**
     * Creates a new instance of this class.
     *
     * @param clientSession The client session to get the fields from which are used by this class.
     */
    public ActiveSession(final ClientSession clientSession) {
        // The serialized id is taken from getNonHijackableSessionId of the client session.
        this.sessionId = clientSession.getNonHijackableSessionId();

        // Get some user related data when a user is logged in.
        UserSession userSession = clientSession.getUserSession();
        // Without a user session, all user fields and the user identification stay null. The
        // expiration timestamp is then 0 and the formatted expiration date is null.
        if (userSession != null) {
            this.firstName = userSession.getFirstName();
            this.lastName = userSession.getLastName();
            this.email = userSession.getEmail();
            this.loginName = userSession.getLoginName();
            this.expirationDate = userSession.getExpirationDate();
            // The value stored under this key is cast unchecked. A missing entry leaves the field
            // null. A value of another type throws ClassCastException and fails the whole
            // constructor.
            this.userIdentification = (UserIdentification) userSession.getSensitiveCustomData().get("userIdentificationObject");
        } else {
            this.firstName = null;
            this.lastName = null;
            this.email = null;
            this.loginName = null;
            this.expirationDate = null;
            this.userIdentification = null;
        }

        // Get the active web socket session list.
        this.activeWebsocketSessions = new ArrayList<>();
        // Null entries are skipped, so the list never holds null. The collection itself must not
        // be null, or the loop throws NullPointerException. Each entry is a snapshot taken now and
        // does not follow later changes of the socket.
        for (Session websocketSession : clientSession.getWebsocketSessions()) {
            if (websocketSession != null) {
                this.activeWebsocketSessions.add(new ActiveWebsocketSession(websocketSession));
            }
        }
    }

    /**
     * Gets the id of the client session.
     *
     * @return The id of the client session.
     */
    @JsonProperty("sessionId")
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Gets the first name of the logged-in user.
     *
     * @return The first name of the logged-in user.
     */
    @JsonProperty("firstName")
    public String getFirstName() {
        return firstName;
    }

    /**
     * Gets the last name of the logged-in user.
     *
     * @return The last name of the logged-in user.
     */
    @JsonProperty("lastName")
    public String getLastName() {
        return lastName;
    }

    /**
     * Gets the email address of the logged-in user.
     *
     * @return The email address of the logged-in user.
     */
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    /**
     * Gets the login name of the logged-in user.
     *
     * @return The login name of the logged-in user.
     */
    @JsonProperty("loginName")
    public String getLoginName() {
        return loginName;
    }

    /**
     * Gets the date when the client will got logged out.
     *
     * @return The date when the client will got logged out.
     */
    @JsonIgnore
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Gets the date timestamp when the client will got logged out.
     *
     * @return The date timestamp when the client will got logged out.
     */
    @JsonProperty("expirationTimestamp")
    public long getExpirationTimestamp() {
        // 0 stands for "no expiration date", which happens when no user is logged in.
        return expirationDate == null ? 0 : expirationDate.getTime();
    }

    /**
     * Gets the formatted date when the client will got logged out.
     *
     * @return The formatted date when the client will got logged out.
     */
    @JsonProperty("expirationDate")
    public String getFormattedExpirationDate() {
        // SimpleDateFormat is not thread-safe, and this instance is shared by every call on this
        // object. Formatting uses the JVM default time zone and includes milliseconds.
        return expirationDate == null ? null : dateFormat.format(expirationDate);
    }

    /**
     * Gets the active web socket session list of the client session.
     *
     * @return The active web socket session list of the client session.
     */
    @JsonProperty("websocketSessions")
    public List<ActiveWebsocketSession> getActiveWebsocketSessions() {
        // The internal list is returned directly, so changes by the caller show up in later
        // serialization.
        return activeWebsocketSessions;
    }

    /**
     * Gets the user identification object.
     *
     * @return The user identification object.
     */
    @JsonProperty("remote")
    public UserIdentification getUserIdentification() {
        return userIdentification;
    }
}
