/*
 * Finds the collaboration module instance that is of type "inbox" and flagged "isDefaultInstance",
 * returning either its module id or the instance itself.
 */
package de.solnotor.bpc.module.collaboration.utils;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.module.collaboration.CollaborationModule;
import de.solnotor.bpc.module.collaboration.CollaborationModuleInstance;

import java.util.Map;

public class CollaborationUtils {

    /**
     * This class is not meant to be instantiated.
     */
    private CollaborationUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * Returns the module id of the first matching instance in the map's iteration order, or null
     * when none matches. If several instances are flagged default, that order decides which one
     * wins.
     */
    public static String getDefaultInboxInstance() {

        Map<String, ModuleInstance> instances = CollaborationModule.getInstance().getModuleInstances();

        for (Map.Entry<String, ModuleInstance> entry : instances.entrySet()) {

            // Every registered instance is cast to CollaborationModuleInstance, so any other
            // instance type makes the cast throw ClassCastException.
            CollaborationModuleInstance mi = (CollaborationModuleInstance) entry.getValue();


            if(mi != null){
                if (mi.getInstanceType().equals("inbox") && mi.getAsBoolean( "isDefaultInstance") ) {

                    return mi.getModuleId();

                }
            }
        }

        return null;


    }

    /**
     * Runs the same search as getDefaultInboxInstance but returns the instance itself, or null
     * when there is none.
     */
    public static CollaborationModuleInstance getDefaultInboxModuleInstance() {

        Map<String, ModuleInstance> instances = CollaborationModule.getInstance().getModuleInstances();

        for (Map.Entry<String, ModuleInstance> entry : instances.entrySet()) {

            CollaborationModuleInstance mi = (CollaborationModuleInstance) entry.getValue();


            if(mi != null){
                if (mi.getInstanceType().equals("inbox") && mi.getAsBoolean("isDefaultInstance") ) {

                    return mi;

                }
            }
        }

        return null;


    }

}
