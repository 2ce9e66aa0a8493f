/*
 * Splits a deployment's setting changes into delete operations and create-or-update entries. Only
 * these two lists are serialized. The Settings view, the two emptiness checks and the related
 * module IDs are @JsonIgnore, so they never appear in the JSON form.
 */
package de.solnotor.bpc.api.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;

import java.util.List;
import java.util.Set;

public interface SettingsToDeploy {

    @JsonProperty("delete")
    List<DeleteSettingOperation> getDeleteSettingOperations();

    @JsonProperty("updateOrCreate")
    List<Setting> getListOfSettingsToUpdateOrCreate();

    @JsonIgnore
    Settings getSettingsToUpdateOrCreate();

    @JsonIgnore
    boolean hasDeleteSettingOperations();

    @JsonIgnore
    boolean hasSettingsToUpdateOrCreate();

    @JsonIgnore
    Set<String> getRelatedModuleIDs();
}
