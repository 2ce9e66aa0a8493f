/*
 * Describes a deployment request read by Jackson: setting deletions and updates per module, bundle
 * IDs, index names and a block size for copying index data. Unknown JSON properties are ignored at
 * every nesting level, and the @JsonIgnore checks let callers skip each part that is absent or
 * empty.
 */
package de.solnotor.bpc.core.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentData {

    public Settings settings = null;
    public List<Number> bundleIDs = null;
    public Set<String> indices = null;
    /**
     * Stays 2500 when the JSON does not set it, because Jackson leaves the initializer's value in
     * place for missing properties.
     */
    public int copyIndexBlockSize = 2500;

    @JsonIgnore
    public boolean hasDeploymentDataOfModules() {
        // Without a settings block there is nothing to delete or update; otherwise either a
        // non-empty delete list or a non-empty updateOrCreate list is enough for true.
        if (settings == null) {
            return false;
        }
        if (settings.delete != null && !settings.delete.isEmpty())
            return true;
        if (settings.updateOrCreate != null && ! settings.updateOrCreate.isEmpty())
            return true;
        return false;
    }

    @JsonIgnore
    public boolean hasBundlesToDeploy() {
        return bundleIDs != null && ! bundleIDs.isEmpty();
    }

    @JsonIgnore
    public boolean hasIndicesToDeploy() {
        return indices != null && ! indices.isEmpty();
    }

    /**
     * Leaves out indices and copyIndexBlockSize.
     */
    @Override
    public String toString() {
        return "DeploymentData{" +
                "settings=" + settings +
                ", bundleIDs=" + bundleIDs +
                '}';
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {
        public List<DeleteOperation> delete;

        /**
         * Jackson builds each element as SimpleSettingImpl instead of the declared element type
         * Setting.
         */
        @JsonDeserialize(contentAs = SimpleSettingImpl.class)
        public List<Setting> updateOrCreate;

        @Override
        public String toString() {
            return "Settings{" +
                    "delete=" + delete +
                    ", updateOrCreate=" + updateOrCreate +
                    '}';
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class DeleteOperation {
            public String moduleId;
            public String instanceId;
            public String instanceType;
            public String settingName;

            @Override
            public String toString() {
                return "DeleteOperation{" +
                        "moduleId='" + moduleId + '\'' +
                        ", instanceId='" + instanceId + '\'' +
                        ", instanceType='" + instanceType + '\'' +
                        ", settingName='" + settingName + '\'' +
                        '}';
            }
        }
    }




}
