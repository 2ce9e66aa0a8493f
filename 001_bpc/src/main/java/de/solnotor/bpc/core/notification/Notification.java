package de.solnotor.bpc.core.notification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.solnotor.bpc.api.auth.ClientSession;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.notification.dtos.NotificationGetDto;
import de.solnotor.bpc.core.notification.dtos.NotificationPostDto;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.ZonedDateTimeSerializer;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A notification with a subject and a message, that is directed to a certain group of users
 */
public class Notification
{
    // region bpc Notification lib type definitions

    /**
     * Type of the notification as in (String notification type field)
     */
    public static final String TYPE_INFO = "info";

    /**
     * Type of the notification as in (String notification type  field)
     */
    public static final String TYPE_LINK = "link";

    /**
     * Type of the recipients type
     */
    public static final String RECIPIENTS_TYPE_USER = "user";

    /** Type of the recipients type */
    public static final String RECIPIENTS_TYPE_ROLE = "role";

    /** Type of the recipients type */
    public static final String RECIPIENTS_TYPE_ORGANISATION = "organisation";

    /**
     * Priority of the notification
     */
    public enum Priority
    {
        /**
         * These numbers are what is stored in the priority field and the only values build()
         * accepts. TOAST (5) is used when no priority was set.
         */
        SILENT(0),
        TOAST(5),
        POPUP(10);

        public final int value;

        Priority(int value)
        {
            this.value = value;
        }
    }

    /**
     * A set of strings that define valid types of recipients that can be stored in a notification.
     */
    public static final Set<String> ValidRecipientsTypes = SetUtil.setOf(new String[]{
            RECIPIENTS_TYPE_USER, RECIPIENTS_TYPE_ROLE, RECIPIENTS_TYPE_ORGANISATION
    });

    // endregion

    // region [Fields]

    /**
     * Id of the notification
     */
    private final String id;

    /**
     * Version of the notification entry
     */
    private final long version;

    /**
     * Priority of the notification
     */
    private final int priority;

    /**
     * Date object with date and time
     */
    private final ZonedDateTime date;

    /**
     * Validity of the notification
     */
    private final ZonedDateTime validUntil;

    /**
     * Subject of the notification
     */
    private final String subject;

    /**
     * Message of the notification
     */
    private final String message;

    /**
     * Recipients of the notification
     */
    private final Set<String> recipients;

    /**
     * Recipients type of the recipients field.
     * It is one of the following strings: 'user', 'role' and 'organisation'.
     *
     * @see #RECIPIENTS_TYPE_USER
     * @see #RECIPIENTS_TYPE_ROLE
     * @see #RECIPIENTS_TYPE_ORGANISATION
     */
    private final String recipientsType;

    /**
     * Origin of the notification
     */
    private final String originator;

    /**
     * Optional icon name
     */
    private final String icon;

    /**
     * Type of the notification
     */
    private final String type;

    /**
     * Link data that should be sent to the client if the notification entry is of data type 'link'
     */
    private final Map<String, Object> linkData;

    /**
     * Ids of users which have read the notification
     */
    private final Set<String> readByUserIds;

    /**
     * Additional string field for the notification, for example for a comparison of notification from different origins
     */
    private final String topic;

    // endregion

    // region [Getter]

    public String getId()
    {
        return id;
    }

    public long getVersion()
    {
        return version;
    }

    public int getPriority()
    {
        return priority;
    }

    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime getDate()
    {
        return date;
    }

    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    public ZonedDateTime getValidUntil()
    {
        return validUntil;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getMessage()
    {
        return message;
    }

    public Set<String> getRecipients()
    {
        return recipients;
    }

    public String getRecipientsType()
    {
        return recipientsType;
    }

    public String getOriginator()
    {
        return originator;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getType()
    {
        return type;
    }

    public Map<String, Object> getLinkData()
    {
        return linkData;
    }

    public Set<String> getReadByUserIds()
    {
        return readByUserIds;
    }

    public boolean isReadByUser(String userId)
    {
        // readByUserIds is never null: every Builder constructor either copies a non-null set or
        // creates an empty one.
        return readByUserIds.contains(userId);
    }

    /**
     * This is the only mutable state of a Notification. The set may be shared with copies made
     * through Builder(Notification).
     */
    public void setReadByUser(String userId, boolean read)
    {
        if (read)
        {
            addReadByUser(userId);
        }
        else
        {
            removeReadByUser(userId);
        }
    }

    public void addReadByUser(String userId)
    {
        readByUserIds.add(userId);
    }

    public void removeReadByUser(String userId)
    {
        readByUserIds.remove(userId);
    }

    public String getTopic()
    {
        return topic;
    }

    // endregion

    // region [Access]

    /**
     * Checks if the given user session is one of the recipients of this notification, depending on the recipients
     * type (login name, role or organisation).
     *
     * @param userSession
     *         user session to check
     *
     * @return true if the user session may access this notification, false otherwise (also if no session is given)
     */
    @JsonIgnore
    public boolean hasAccessRight(UserSession userSession)
    {
        // A null session has no access.
        if (userSession != null)
        {
            // Only the exact lower-case constants match here; any other type falls through to
            // false.
            if (RECIPIENTS_TYPE_USER.equals(recipientsType))
            {
                for (String recipient : recipients)
                {
                    // Login names match case-insensitively here, as in the online-user filter of
                    // the Builder.
                    if (recipient.equalsIgnoreCase(userSession.getLoginName()))
                        return true;
                }
                return false;
            }

            if (RECIPIENTS_TYPE_ROLE.equals(recipientsType))
                return userSession.hasAnyRole(recipients);

            if (RECIPIENTS_TYPE_ORGANISATION.equals(recipientsType))
                return userSession.hasAnyOrganisation(recipients);
        }

        return false;
    }

    // endregion

    // region [Constructors & Builder]

    /**
     * Private constructor. It is only to be built from the {@link Builder}.
     *
     * @param notificationBuilder
     *         notification builder to base the build notification on.
     */
    private Notification(Builder notificationBuilder)
    {
        // Collections are taken over by reference, so recipients, linkData and readByUserIds are
        // the builder's own instances.
        this.id = notificationBuilder.id;
        this.version = notificationBuilder.version;
        this.priority = notificationBuilder.priority;
        this.date = notificationBuilder.date;
        this.validUntil = notificationBuilder.validUntil;
        this.subject = notificationBuilder.subject;
        this.message = notificationBuilder.message;
        this.recipients = notificationBuilder.recipients;
        this.recipientsType = notificationBuilder.recipientsType;
        this.originator = notificationBuilder.originator;
        this.icon = notificationBuilder.icon;
        this.type = notificationBuilder.type;
        this.linkData = notificationBuilder.linkData;
        this.readByUserIds = notificationBuilder.readByUserIds;
        this.topic = notificationBuilder.topic;
    }

    public static class Builder
    {
        // region [Fields]

        /**
         * Id of the notification
         */
        private String id;

        /** Version of the notification entry */
        private long version;

        /**
         * Priority of the notification
         */
        private Integer priority;

        /**
         * Date Object of the notification
         */
        private ZonedDateTime date;

        /** Timestamp until the notification is valid */
        private ZonedDateTime validUntil;

        /**
         * Subject of the notification
         */
        private String subject;

        /**
         * Message of the notification
         */
        private String message;

        /**
         * List with allowed users to get the notification
         */
        private Set<String> recipients;

        /**
         * Recipients type of the recipients field.
         * It is one of the following string: 'user', 'role' and 'organisation'.
         *
         * @see #RECIPIENTS_TYPE_USER
         * @see #RECIPIENTS_TYPE_ROLE
         * @see #RECIPIENTS_TYPE_ORGANISATION
         */
        private String recipientsType;

        /**
         * Flag remember if the notification should be sent only to online users.
         * In that case the recipients are set to the online users matching the recipient filter when building.
         */
        private Boolean sendOnlyToOnlineUsers;

        /**
         * All client sessions of all users (online) to determine the online recipients of the notification.
         */
        private List<ClientSession> clientSessions;

        /**
         * Origin of the notification
         */
        private String originator;

        /**
         * Icon name of the notification
         */
        private String icon;

        /**
         * Type of the notification
         */
        private String type;

        /**
         * Additional data that should be sent to the client if the notification entry is of data type 'link'
         */
        private Map<String, Object> linkData;

        /** Ids of users which have read the notification */
        private Set<String> readByUserIds;

        /**
         * Additional string field for the notification, for example for a comparison of notification from different origins
         */
        private String topic;

        // endregion

        // region [Constructor]

        /**
         * Copy constructor that cares about some necessary default values that were not set at all time.
         *
         * @param notification
         *         notification to copy
         */
        public Builder(Notification notification)
        {
            // Copying fills defaults: an empty id gets a new UUID, a version below 1 becomes 1, a
            // null date becomes now and an empty type becomes "info".
            this.id = getNewIdIfNotSet(notification.id);
            this.version = getInitialVersionIfNotSet(notification.version);
            // Priority comes from an int here, so it is never null and build() only re-checks its
            // range.
            this.priority = notification.priority;
            this.date = getCurrentDateTimeIfNotSet(notification.date);
            this.validUntil = notification.validUntil;
            this.subject = notification.subject;
            this.message = notification.message;
            this.recipients = notification.recipients;
            this.recipientsType = notification.recipientsType;
            this.sendOnlyToOnlineUsers = false;
            this.originator = notification.originator;
            this.icon = notification.icon;
            this.type = getDefaultTypeIfNotSet(notification.type);
            // linkData gets its own map, but recipients and readByUserIds below stay shared with
            // the source notification.
            this.linkData = notification.linkData == null ? null : new HashMap<>(notification.linkData);
            this.readByUserIds = notification.readByUserIds;
            this.topic = notification.topic;
        }

        public Builder(NotificationData notificationData)
        {
            this.id = getNewIdIfNotSet(notificationData.id);
            this.version = getInitialVersionIfNotSet(notificationData.version);
            this.priority = notificationData.priority;
            this.date = getCurrentDateTimeIfNotSet(notificationData.date);
            this.validUntil = notificationData.validUntil == null ? null : notificationData.validUntil;
            this.subject = notificationData.subject;
            this.message = notificationData.message;
            this.recipients = notificationData.recipients;
            this.recipientsType = notificationData.recipientsType;
            this.sendOnlyToOnlineUsers = false;
            this.originator = notificationData.originator;
            this.icon = notificationData.icon;
            this.type = getDefaultTypeIfNotSet(notificationData.type);
            this.linkData = notificationData.linkData == null ? null : new HashMap<>(notificationData.linkData);
            // A missing read set is replaced by an empty one so isReadByUser() never hits null.
            this.readByUserIds = notificationData.readByUserIds == null ? new HashSet<>() : notificationData.readByUserIds;
            this.topic = notificationData.topic;
        }

        /**
         * Create a builder from a notification post dto. Values are priority, subject, message, destinatary,
         * originator, icon, type, linkData, topic. It is the builder from a e.g. post request.
         *
         * @param notificationPostDto
         *         notification dto to create builder from.
         */
        public Builder(NotificationPostDto notificationPostDto)
        {
            this.id = getNewIdIfNotSet(notificationPostDto.id);
            // A posted notification always starts at version 1, whatever the client sends.
            this.version = getInitialVersionIfNotSet(0);
            this.priority = notificationPostDto.priority;
            // The date is always the server time; any client value is ignored, and validUntil is
            // derived from it.
            this.date = getCurrentDateTimeIfNotSet(null);
            // For example, validitySeconds 3600 gives validUntil one hour after date. Null or 0
            // means no expiry, and a negative value gives a time in the past.
            this.validUntil = getValidUntilDateTimeIfSet(this.date, notificationPostDto.validitySeconds);
            this.subject = notificationPostDto.subject;
            this.message = notificationPostDto.message;
            this.recipients = notificationPostDto.recipients;
            this.recipientsType = notificationPostDto.recipientsType;
            // This may be null; build() only filters to online users when it is exactly TRUE.
            this.sendOnlyToOnlineUsers = notificationPostDto.sendOnlyToOnlineUsers;
            this.originator = notificationPostDto.originator;
            this.icon = notificationPostDto.icon;
            this.type = getDefaultTypeIfNotSet(notificationPostDto.type);
            this.linkData = notificationPostDto.linkData == null ? null : new HashMap<>(notificationPostDto.linkData);
            this.readByUserIds = new HashSet<>();
            this.topic = notificationPostDto.topic;
        }

        /**
         * Basic constructor that sets default values.
         */
        public Builder()
        {
            // The defaults are a random id, version 1 (since -1 is raised to 1), the current date,
            // type "info", an empty topic and no readers. Subject, originator and recipients must
            // still be set before build().
            this.id = getNewIdIfNotSet(null);
            this.version = getInitialVersionIfNotSet(-1);
            // Left null on purpose so build() applies the TOAST default.
            this.priority = null;
            this.date = getCurrentDateTimeIfNotSet(null);
            this.validUntil = null;
            this.originator = null;
            this.type = getDefaultTypeIfNotSet(null);
            this.topic = "";
            this.readByUserIds = new HashSet<>();
            this.sendOnlyToOnlineUsers = false;
        }

        private String getNewIdIfNotSet(String id)
        {
            // A null or empty id gets a fresh random UUID; any other value is kept as it is.
            return StringUtil.isNullOrEmpty(id) ? UUID.randomUUID().toString() : id;
        }

        private String getDefaultTypeIfNotSet(String type)
        {
            return StringUtil.isNullOrEmpty(type) ? TYPE_INFO : type;
        }

        private long getInitialVersionIfNotSet(long version)
        {
            // 0 and negative values become 1, so stored versions start at 1.
            return version < 1 ? 1 : version;
        }

        private ZonedDateTime getCurrentDateTimeIfNotSet(ZonedDateTime date)
        {
            return date == null ? ZonedDateTime.now() : date;
        }

        private ZonedDateTime getValidUntilDateTimeIfSet(ZonedDateTime date, Long validitySeconds)
        {
            // A zero duration means "no expiry", the same as a missing one.
            if (date == null || validitySeconds == null || validitySeconds == 0)
                return null;

            return date.plusSeconds(validitySeconds);
        }

        // endregion

        // region [Builder Setter]

        /**
         * Sets the notification id.
         *
         * @param id
         *         id of the notification
         *
         * @return builder
         */
        public Builder id(String id)
        {
            // Unlike the constructors, this applies no default. equals() and hashCode() depend on
            // a non-null id.
            this.id = id;
            return this;
        }

        /**
         * Version of the notification entry
         */
        public Builder version(long version)
        {
            // No minimum is enforced here; a version below 1 is only raised when the notification
            // is copied through Builder(Notification).
            this.version = version;
            return this;
        }

        /**
         * Priority of the notification
         */
        public Builder priority(Priority priority)
        {
            // Only the enum's number is stored; a null priority throws here.
            this.priority = priority.value;
            return this;
        }

        /**
         * Date object of the notification.
         *
         * @param date
         *         should represent the date and time on which the notification was sent.
         *
         * @return builder
         */
        public Builder date(ZonedDateTime date)
        {
            this.date = date;
            return this;
        }

        /** Set a timestamp until when the notification is valid */
        public Builder validUntil(ZonedDateTime validUntil)
        {
            this.validUntil = validUntil;
            return this;
        }

        /**
         * Subject of the notification
         */
        public Builder subject(String subject)
        {
            this.subject = subject;
            return this;
        }

        /**
         * Message of the notification
         */
        public Builder message(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * List with allowed users to get the notification
         */
        public Builder recipients(Set<String> recipients, String recipientsType)
        {
            // Both parts go together because the meaning of each recipient string depends on the
            // type. The set is stored by reference.
            this.recipients = recipients;
            this.recipientsType = recipientsType;
            return this;
        }

        /**
         * Origin of the notification
         */
        public Builder originator(String originator)
        {
            this.originator = originator;
            return this;
        }

        /**
         * Icon name of the notification
         */
        public Builder icon(String icon)
        {
            this.icon = icon;
            return this;
        }

        /**
         * Type of the notification
         */
        public Builder type(String type, Map<String, Object> linkData)
        {
            // type and linkData are set together; build() rejects a null type.
            this.type = type;
            this.linkData = linkData;
            return this;
        }

        /**
         * Sets the topic of the notification
         */
        public Builder topic(String topic)
        {
            this.topic = topic;
            return this;
        }

        /**
         * Sets the clientSessions field that are needed for #setRecipientsToOnlineUsers()
         *
         * @param clientSessions
         *         the client sessions to determine the online recipients from
         *
         * @return The Builder
         *
         * @see #sendOnlyToOnlineUsers
         */
        public Builder clientSessions(List<ClientSession> clientSessions)
        {
            this.clientSessions = clientSessions;
            return this;
        }

        private void setRecipientsToOnlineUsers()
        {
            // Only an explicit FALSE returns early. build() calls this only for TRUE.
            if (Boolean.FALSE.equals(this.sendOnlyToOnlineUsers))
                return;

            // clientSessions(...) must be called before build() whenever sendOnlyToOnlineUsers is
            // set.
            if (clientSessions == null)
                throw new IllegalStateException(
                        "If sendOnlyToOnlineUsers is set clientSessions must be set as well."
                );

            HashSet<String> userNameMatches = new HashSet<>();
            for (ClientSession clientSession : clientSessions)
            {
                // A client counts as online only while it has at least one websocket session.
                if (clientSession.getWebsocketSessions().isEmpty())
                    continue;

                UserSession userSession = clientSession.getUserSession();
                // The set removes duplicates for users with several client sessions. Sessions
                // without a user are skipped.
                if (userSession != null && isRecipientFilterMatch(userSession))
                    userNameMatches.add(userSession.getLoginName());
            }

            // The original role, organisation or user filter is replaced by the matching login
            // names. If nobody matching is online, the result is an empty set, which still builds.
            this.recipients = userNameMatches;
            this.recipientsType = RECIPIENTS_TYPE_USER;
        }

        private boolean isRecipientFilterMatch(UserSession userSession)
        {
            boolean hasAnyRole;
            // build() rejects a null type before this runs; a switch on a null String would throw
            // NullPointerException.
            switch (recipientsType)
            {
                case RECIPIENTS_TYPE_ROLE:
                    hasAnyRole = userSession.hasAnyRole(recipients);
                    break;
                case RECIPIENTS_TYPE_ORGANISATION:
                    hasAnyRole = userSession.hasAnyOrganisation(recipients);
                    break;
                case RECIPIENTS_TYPE_USER:
                    // This matches case-insensitively, like the check in hasAccessRight().
                    hasAnyRole = recipients.stream().anyMatch(r -> r.equalsIgnoreCase(userSession.getLoginName()));
                    break;
                default:
                    hasAnyRole = false;
            }
            return hasAnyRole;
        }

        // endregion

        // region [Build]

        public Notification build()
        {
            // These null checks run first so that the online filter below can rely on recipients
            // and recipientsType.
            if (originator == null)
                throw new IllegalStateException("Originator must not be null.");

            if (type == null)
                throw new IllegalStateException("Type must not be null.");

            if (subject == null)
                throw new IllegalStateException("Subject must not be null.");

            if (recipients == null || recipientsType == null)
                throw new IllegalStateException("Recipients and recipients type must not be null.");

            recipientsType = recipientsType.toLowerCase();

            // This runs before validation, so the type check below sees the replaced type "user".
            if (Boolean.TRUE.equals(sendOnlyToOnlineUsers))
                setRecipientsToOnlineUsers();

            // Set the default priority if not set
            if (priority == null)
                priority = Priority.TOAST.value;
            else if (!SetUtil.setOf(new Integer[]{Priority.SILENT.value, Priority.TOAST.value, Priority.POPUP.value}).contains(priority))
                throw new IllegalStateException(
                        "Priority must be one of the following: " +
                        Priority.SILENT.value + " (Silent), " +
                        Priority.TOAST.value + " (Toast), " +
                        Priority.POPUP.value + " (Popup)"
                );

            // The value was lower-cased above, so it is stored in the same form that is validated.
            if (!ValidRecipientsTypes.contains(recipientsType.toLowerCase()))
                throw new IllegalStateException(
                        "Recipients type must be one of the following: " + ValidRecipientsTypes
                );

            // The Notification takes over this builder's collections, so changing the builder
            // afterwards also changes the notification.
            return new Notification(this);
        }

        // endregion
    }

    // endregion

    // region [equals and hashcode]

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Notification that = (Notification) o;

        // Identity is the id alone, so two versions of the same notification are equal.
        return id.equals(that.id);
    }


    @Override
    public int hashCode()
    {
        // This hashes only the id, to stay consistent with equals().
        return Objects.hash(id);
    }

    // endregion

    // region [ToString & toDto]

    @Override
    public String toString()
    {
        return "Notification{" +
               "id='" + id + '\'' +
               ", version=" + version +
               ", priority=" + priority +
               ", date=" + date +
               ", validUntil=" + validUntil +
               ", subject='" + subject + '\'' +
               ", message='" + message + '\'' +
               ", recipients='" + recipients + '\'' +
               ", recipientsType='" + recipientsType + '\'' +
               ", originator='" + originator + '\'' +
               ", icon='" + icon + '\'' +
               ", type='" + type + '\'' +
               ", linkData=" + linkData +
               ", readByUserIds=" + readByUserIds +
               ", topic='" + topic + '\'' +
               '}';
    }

    /**
     * Return a dto representation that can be sent to the client.
     *
     * @return a dto object from this notification
     */
    public NotificationGetDto toGetDto()
    {
        NotificationGetDto getDto = new NotificationGetDto();
        getDto.id = this.id;
        getDto.version = this.version;
        getDto.priority = this.priority;
        getDto.date = this.date;
        getDto.validUntil = this.validUntil;
        getDto.subject = this.subject;
        getDto.message = this.message;
        // Recipients are copied so that the per-user redaction does not empty this notification's
        // set. linkData stays shared.
        getDto.recipients = new HashSet<>(this.recipients);
        getDto.recipientsType = this.recipientsType;
        getDto.originator = this.originator;
        getDto.icon = this.icon;
        getDto.type = this.type;
        getDto.linkData = this.linkData;
        // Without a user, no read state is known; toGetDto(String) sets the real flag.
        getDto.isRead = false;
        getDto.topic = this.topic;

        return getDto;
    }

    /**
     * Returns a notification as NotificationGetDto that is redacted for sending it to the given user. This means
     * recipients are removed if the recipient type is user. Also, the read flag is set depending on whether the given
     * user name is in {@link #readByUserIds}.
     * <p>
     * This function should be used to send notifications to users.
     * </p>
     *
     * @param getterUserName
     *         user name for which the getDto (notification redacted and with read flag) should be built.
     *
     * @return a dto object from this notification ready to be sent to the given user.
     */
    @JsonIgnore
    public NotificationGetDto toGetDto(String getterUserName)
    {
        NotificationGetDto getDto = toGetDto();
        // The flag is looked up by the given user name, so the ids stored in readByUserIds must
        // use the same form.
        getDto.isRead = this.readByUserIds.contains(getterUserName);

        // If the notification was sent to users only remove all users from getDto
        if (Objects.equals(getDto.recipientsType, RECIPIENTS_TYPE_USER))
            getDto.recipients = new HashSet<>();

        return getDto;
    }

    /**
     * Returns a notification redacted for broadcasting it to all recipients. This means recipients are removed if the
     * recipient type is user.
     * <p>
     * This function should be used to broadcast notifications.
     * </p>
     *
     * @return a redacted notification
     */
    @JsonIgnore
    public Notification getRedactedNotificationForBroadcasting()
    {
        // If not a user notification -> do nothing
        if (!RECIPIENTS_TYPE_USER.equals(recipientsType))
            return this;

        // If the notification was sent to users only remove all users from recipients
        Builder builder = new Builder(this);
        // The builder still shares readByUserIds with this notification, so read marks on the copy
        // reach the original.
        builder.recipients = new HashSet<>();

        // The id, version and date carry over. build() checks all fields again, and the
        // online-user filter stays off because the copy builder sets it to false.
        return builder.build();
    }

    // endregion
}
