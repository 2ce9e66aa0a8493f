/*
 * Holds one notification in final fields and builds it only through the nested Builder, which can
 * start from an existing Notification, from posted NotificationData or from just an originator.
 * Each starting point fills gaps with defaults: a random UUID id, a version of at least 1, a
 * priority of at least 0, the current time and type "info". build() then rejects a missing
 * originator, type, subject, recipient or recipient type, rejects an unknown recipient type, and
 * stores the type in lower case. hasAccessRight matches the recipient against a UserSession, and
 * equality and hashing use the id alone.
 */
package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.response.UserSession;
import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.core.utils.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The constructor is private, so every instance passes through Builder.build() and its checks.
 */
public class Notification {
    private final String id;
    private final long version;
    private final int priority;
    private final ZonedDateTime date;
    private final String subject;
    private final String message;
    private final String recipient;
    private final String recipientType;
    private final String originator;
    private final String icon;
    private final String type;
    /**
     * Extra data whose meaning depends on type; the getter hands out this map itself rather than a
     * copy.
     */
    private final Map<String, Object> typeSpecificData;

    /**
     * Notification type 'info' for simple notifications with subject - message.
     */
    public static final String TYPE_INFO = "info";

    /**
     * Notification type 'link'.
     */
    public static final String TYPE_LINK = "link";

    /**
     * Specifies that the recipient of the notification is a single user.
     */
    public static final String RECIPIENT_TYPE_USER = "user";

    /**
     * Specifies that the recipient of the notification is all users of a specific role.
     */
    public static final String RECIPIENT_TYPE_ROLE = "role";

    /**
     * Specifies that the recipient of the notification is all users of a specific organisation.
     */
    public static final String RECIPIENT_TYPE_ORGANISATION = "organisation";

    /**
     * All valid recipient types.
     *
     * @see #RECIPIENT_TYPE_USER
     * @see #RECIPIENT_TYPE_ROLE
     * @see #RECIPIENT_TYPE_ORGANISATION
     */
    public static final Set<String> ValidRecipientTypes = Set.of(RECIPIENT_TYPE_USER,
                                                                 RECIPIENT_TYPE_ROLE,
                                                                 RECIPIENT_TYPE_ORGANISATION);

    @Override
    public String toString() {
        return "Notification{" + "id='" + id + '\'' + ", version=" + version + ", priority=" + priority + ", date=" +
                date + ", subject='" + subject + '\'' + ", message='" + message + '\'' + ", recipient='" + recipient +
                '\'' + ", recipientType='" + recipientType + '\'' + ", originator='" + originator + '\'' + ", icon='" +
                icon + '\'' + ", type='" + type + '\'' + ", typeSpecificData=" + typeSpecificData + '}';
    }

    /**
     * Copies the builder's values unchanged, because Builder has already applied the defaults and
     * build() the checks.
     */
    private Notification(Builder notificationBuilder) {
        this.id = notificationBuilder.id;
        this.version = notificationBuilder.version;
        this.priority = notificationBuilder.priority;
        this.date = notificationBuilder.date;
        this.subject = notificationBuilder.subject;
        this.message = notificationBuilder.message;
        this.recipient = notificationBuilder.recipient;
        this.recipientType = notificationBuilder.recipientType;
        this.originator = notificationBuilder.originator;
        this.icon = notificationBuilder.icon;
        this.type = notificationBuilder.type;
        this.typeSpecificData = notificationBuilder.typeSpecificData;
    }

    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public int getPriority() {
        return priority;
    }

    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime getDate() {
        return date;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public String getOriginator() {
        return originator;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getTypeSpecificData() {
        return typeSpecificData;
    }

    /**
     * Dispatches on the recipient type. A user recipient must equal the session login name
     * ignoring case, while role and organisation recipients are checked by the session itself. A
     * null session gives false, and so would a recipient type outside the three constants. build()
     * lower-cases the type, so "ROLE" set on the builder still matches the constant here.
     */
    @JsonIgnore
    public boolean hasAccessRight(UserSession userSession) {
        if (userSession != null) {
            if (RECIPIENT_TYPE_USER.equals(recipientType)) {
                // Example: recipient "JDoe" grants access to a session whose login name is "jdoe".
                return recipient.equalsIgnoreCase(userSession.getLoginName());
            }
            else if (RECIPIENT_TYPE_ROLE.equals(recipientType)) {
                return userSession.hasRole(recipient);
            }
            else if (RECIPIENT_TYPE_ORGANISATION.equals(recipientType)) {
                return userSession.hasOrganisation(recipient);
            }
        }

        return false;
    }

    /**
     * Two notifications with the same id are equal even when version, subject or any other field
     * differs; hashCode hashes the same id, so hash-based collections stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Notification that = (Notification) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Mutable and fluent: each setter stores its value and returns this, and nothing is validated
     * until build().
     */
    public static class Builder {
        private String id;
        private long version;
        private int priority;
        private ZonedDateTime date;
        private String subject;
        private String message;
        private String recipient;
        private String recipientType;
        private String originator;
        private String icon;
        private String type;
        private Map<String, Object> typeSpecificData;

        /**
         * Copies an existing notification and reapplies the defaults. typeSpecificData goes into a
         * new HashMap, so later puts or removals on the source map do not reach the builder's map.
         */
        public Builder(Notification notification) {
            this.id = getNewIdIfNotSet(notification.id);
            this.version = getInitialVersionIfNotSet(notification.version);
            this.priority = getInitialPriorityIfNotSet(notification.priority);
            this.date = getCurrentDateTimeIfNotSet(notification.date);
            this.subject = notification.subject;
            this.message = notification.message;
            this.recipient = notification.recipient;
            this.recipientType = notification.recipientType;
            this.originator = notification.originator;
            this.icon = notification.icon;
            this.type = getDefaultTypeIfNotSet(notification.type);
            this.typeSpecificData = notification.typeSpecificData == null ? null : new HashMap<>(notification.typeSpecificData);
        }

        /**
         * Seeds the builder from posted JSON, where absent numbers arrive as 0. Version 0 becomes
         * 1, priority 0 stays 0, a missing date becomes now, and a null or empty id becomes a new
         * UUID.
         */
        public Builder(NotificationData notificationData) {
            this.id = getNewIdIfNotSet(notificationData.id);
            this.version = getInitialVersionIfNotSet(notificationData.version);
            this.priority = getInitialPriorityIfNotSet(notificationData.priority);
            this.date = getCurrentDateTimeIfNotSet(notificationData.date);
            this.subject = notificationData.subject;
            this.message = notificationData.message;
            this.recipient = notificationData.recipient;
            this.recipientType = notificationData.recipientType;
            this.originator = notificationData.originator;
            this.icon = notificationData.icon;
            this.type = getDefaultTypeIfNotSet(notificationData.type);
            this.typeSpecificData = notificationData.typeSpecificData == null ? null : new HashMap<>(notificationData.typeSpecificData);
        }

        /**
         * Passes -1 and null so every default applies: a new id, version 1, priority 0, the
         * current time and type "info". Subject and recipient stay null, so build() fails until
         * they are set.
         */
        public Builder(String originator) {
            this.id = getNewIdIfNotSet(null);
            this.version = getInitialVersionIfNotSet(-1);
            this.priority = getInitialPriorityIfNotSet(-1);
            this.date = getCurrentDateTimeIfNotSet(null);
            this.originator = originator;
            this.type = getDefaultTypeIfNotSet(null);
        }

        private String getNewIdIfNotSet(String id) {
            return StringUtil.isNullOrEmpty(id) ? UUID.randomUUID().toString() : id;
        }

        private String getDefaultTypeIfNotSet(String type) {
            return StringUtil.isNullOrEmpty(type) ? TYPE_INFO : type;
        }

        private long getInitialVersionIfNotSet(long version) {
            // Example: 0 or -5 gives 1, while 7 stays 7.
            return version < 1 ? 1 : version;
        }

        private int getInitialPriorityIfNotSet(int priority) {
            // Example: -1 gives 0, while 3 stays 3.
            return priority < 0 ? 0 : priority;
        }

        private ZonedDateTime getCurrentDateTimeIfNotSet(ZonedDateTime date) {
            return date == null ? ZonedDateTime.now() : date;
        }

        /**
         * Setters store values as given without the defaults the constructors apply, so version(0)
         * yields version 0.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder version(long version) {
            this.version = version;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder date(ZonedDateTime date) {
            this.date = date;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Recipient and its type are set together; the type is only checked against
         * ValidRecipientTypes in build().
         */
        public Builder recipient(String recipient, String recipientType) {
            this.recipient = recipient;
            this.recipientType = recipientType;
            return this;
        }

        public Builder originator(String originator) {
            this.originator = originator;
            return this;
        }

        public Builder icon(String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Stores the given map itself, without the copy the constructors make.
         */
        public Builder type(String type, Map<String, Object> typeSpecificData) {
            this.type = type;
            this.typeSpecificData = typeSpecificData;
            return this;
        }

        /**
         * Checks run in this order and the first failure throws IllegalStateException, so a
         * builder missing both originator and subject reports only the originator.
         */
        public Notification build() {
            if (this.originator == null) {
                throw new IllegalStateException("Originator must not be null.");
            }

            if (this.type == null) {
                throw new IllegalStateException("Type must not be null.");
            }

            if (this.subject == null) {
                throw new IllegalStateException("Subject must not be null.");
            }

            // The recipient type is compared in lower case, so "Organisation" passes while "group"
            // fails with a message listing the valid types.
            if (this.recipient == null || this.recipientType == null) {
                throw new IllegalStateException("Recipient and recipient type must not be null.");
            }
            else if (!ValidRecipientTypes.contains(this.recipientType.toLowerCase())) {
                throw new IllegalStateException("Recipient type must be one of the following: " + ValidRecipientTypes);
            }

            // Stored in the same lower-case form that is validated and that hasAccessRight() checks.
            this.recipientType = this.recipientType.toLowerCase();

            return new Notification(this);
        }
    }
}
