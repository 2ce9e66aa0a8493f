/*
 * Describes one setting to delete by module, instance, instance type and setting name. Jackson
 * exposes each part under its annotated JSON key.
 */
package de.solnotor.bpc.api.deployment.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface DeleteSettingOperation {

    @JsonProperty("moduleId")
    String getModuleId();

    @JsonProperty("instanceId")
    String getInstanceId();

    @JsonProperty("instanceType")
    String getInstanceType();

    @JsonProperty("settingName")
    String getSettingName();

}
