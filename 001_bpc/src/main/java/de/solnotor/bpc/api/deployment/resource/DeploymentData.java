/*
 * Payload of a deployment: settings, bundle IDs, index names and a block size for copying indices.
 * The has-checks are @JsonIgnore, so Jackson serializes only the four annotated properties.
 */
package de.solnotor.bpc.api.deployment.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

public interface DeploymentData {

    @JsonIgnore
    boolean hasSettingsToDeploy();

    @JsonIgnore
    boolean hasBundlesToDeploy();

    @JsonIgnore
    boolean hasIndicesToDeploy();

    @JsonProperty("settings")
    SettingsToDeploy getSettingsToDeploy();

    @JsonProperty("bundleIDs")
    List<Number> getBundleIDs();

    @JsonProperty("indices")
    Set<String> getIndices();

    @JsonProperty("copyIndexBlockSize")
    int getCopyIndexBlockSize();

}
