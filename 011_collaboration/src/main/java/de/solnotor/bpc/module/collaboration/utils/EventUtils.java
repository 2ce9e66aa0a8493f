/*
 * Builds the common event property map that names a user, an artefact and the artefact's type.
 */
package de.solnotor.bpc.module.collaboration.utils;

import java.util.HashMap;
import java.util.Map;

public class EventUtils {

    /**
     * This class is not meant to be instantiated.
     */
    private EventUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * Returns a new mutable map, so callers can add entries. For example, ("anna", "42", "task")
     * gives {user=anna, artefactId=42, artefactType=task}; null arguments are stored as null
     * values.
     */
    public static Map<String, Object> getEventPayload(String user, String artefactId, String artefactType){

        final String USER = "user";
        final String ARTEFACT_ID = "artefactId";
        final String ARTEFACT_TYPE = "artefactType";

        Map<String, Object> eventPayload = new HashMap<>();
        eventPayload.put(USER, user);
        eventPayload.put(ARTEFACT_ID, artefactId);
        eventPayload.put(ARTEFACT_TYPE, artefactType);

        return eventPayload;

    }

}
