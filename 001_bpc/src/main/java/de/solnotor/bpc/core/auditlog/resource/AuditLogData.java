/*
 * Carries one audit log entry from the request body to the code that records it, exposing each
 * field through a getter and offering no setters.
 */
package de.solnotor.bpc.core.auditlog.resource;

import java.util.Map;

/**
 * The JSON body of POST /auditlog/log: one audit log entry sent by an external caller.
 */
public class AuditLogData {

    private String level;
    private String originator;
    private String action;
    private String description;
    /**
     * Declared as Object, so the old and new values are not bound to one fixed structure and may
     * differ in shape between entries.
     */
    private Object oldValues;
    private Object newValues;
    /**
     * Keys are strings and values untyped, so one reference may mix plain and nested values.
     */
    private Map<String, Object> externalReference;

    public String getLevel() {
        return level;
    }

    public String getOriginator() {
        return originator;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }

    public Object getOldValues() {
        return oldValues;
    }

    public Object getNewValues() {
        return newValues;
    }

    public Map<String, Object> getExternalReference() {
        return externalReference;
    }
}
