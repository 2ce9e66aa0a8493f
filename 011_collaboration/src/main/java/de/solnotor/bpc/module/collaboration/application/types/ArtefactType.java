/*
 * Holds the artefact type name constants and reads the module setting
 * "module_supportedArtefactTypes", a list of maps with "id" and "enabled", to report which types
 * are switched on. The two main-type lists differ only in that one includes activities. Both come
 * from Arrays.asList and are fixed-size.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import de.solnotor.bpc.module.collaboration.CollaborationModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ArtefactType {

    public static final String TASKS = "tasks";
    public static final String COMMENTS = "comments";
    public static final String MESSAGES = "messages";
    public static final String ACTIVITY = "activities";
    public static final String FAVORITE = "favorite";
    public static final String WEBHOOKS = "webhooks";

    public static List<String> getMainTypes() {
        return Arrays.asList(COMMENTS, MESSAGES, TASKS, ACTIVITY, FAVORITE);
    }

    public static List<String> getMainArtefactTypes() {
        return Arrays.asList(COMMENTS, MESSAGES, TASKS, FAVORITE);
    }

    /**
     * Keeps the ids of entries whose "enabled" is exactly Boolean TRUE, in the order of the
     * setting, and skips null entries.
     */
    public static List<String> getConfiguredTypes() {
        List l = CollaborationModule.getInstance().getAsList("module_supportedArtefactTypes");

        List<String> configuredTypes = new ArrayList();

        for (Object entry : l) {
            if (entry != null) {
                Map<String, Object> mapEntry = (Map<String, Object>) entry;
                boolean isEnabled = Boolean.TRUE.equals(mapEntry.get("enabled"));
                if (isEnabled) {
                    configuredTypes.add((String) mapEntry.get("id"));
                }
            }
        }
        return configuredTypes;
    }

    /**
     * Scans every entry, so a later entry with the same id overrides an earlier one. An entry with
     * the id but no "enabled" key leaves the previous result unchanged. Example:
     * [{id:tasks,enabled:true},{id:tasks,enabled:false}] gives false.
     */
    public static boolean isTypeEnabled(String type) {
        if (type == null || type.isEmpty()) {
            return false;
        }

        List featureList = CollaborationModule.getInstance().getAsList("module_supportedArtefactTypes");
        // The cast requires the setting to be an ArrayList whose elements are maps.
        ArrayList < Map < String, Object >> list = (ArrayList) featureList;
        ListIterator<Map<String, Object>> iterator = list.listIterator();
        boolean enabled = false;
        while (iterator.hasNext()) {
            Map<String, Object> item = iterator.next();
            if (item.containsKey("id")) {
                String definedType = (String) item.getOrDefault("id", "");
                if (definedType.equals(type)) {
                    if (item.containsKey("enabled")) {
                        enabled = (Boolean) item.getOrDefault("enabled", false);
                    }
                }
            }
        }
        return enabled;
    }
}
