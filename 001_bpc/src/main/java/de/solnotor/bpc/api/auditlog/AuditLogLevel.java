package de.solnotor.bpc.api.auditlog;

/**
 * The levels of audit log entries, lowest first. An audit logger writes an entry when its level is
 * at least the logger's level.
 */
public enum AuditLogLevel {

    DEBUG(100),
    INFO(200),
    WARNING(300),
    ERROR(400);

    private final int value;

    AuditLogLevel(int value) {
        this.value = value;
    }

    /**
     * The name stored in the "level" field of an audit log entry, e.g. "INFO".
     */
    public String getName() {
        return name();
    }

    public int intValue() {
        return value;
    }

    /**
     * Case-insensitive, e.g. "info" gives INFO. Returns null for null or an unknown name.
     */
    public static AuditLogLevel parse(String level) {
        if (level != null) {
            for (AuditLogLevel auditLogLevel : values()) {
                if (auditLogLevel.name().equalsIgnoreCase(level.trim())) {
                    return auditLogLevel;
                }
            }
        }
        return null;
    }
}
