/*
 * Defines the artefact type names as plural strings, plus two lists of them.
 */
package de.solnotor.bpc.module.collaboration.application.types;

import java.util.Arrays;
import java.util.List;

public class ArtefactType {
    public static final String
        Task = "tasks",
        Comment = "comments",
        Message = "messages",
        Activity = "activities",
        Webhook = "webhooks";


    /**
     * Includes activities; getMainArtefactTypes returns the same types without it.
     */
    public static List<String> getMainTypes() {
        return Arrays.asList(ArtefactType.Comment, ArtefactType.Message, ArtefactType.Task, ArtefactType.Activity);
    }

    public static List<String> getMainArtefactTypes(){
        return Arrays.asList(ArtefactType.Comment, ArtefactType.Message, ArtefactType.Task);
    }

}
